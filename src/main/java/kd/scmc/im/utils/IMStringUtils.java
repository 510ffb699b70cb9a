/*
 * Joins a first string and any number of further values into one string, skipping nulls.
 */
package kd.scmc.im.utils;

/**
 * 字符串工具类
 */
public class IMStringUtils {

    private IMStringUtils() {
    }

    /**
     * 依次拼接字符串，空值不拼接
     *
     * @param first 首段
     * @param args  其余各段
     */
    public static String append(String first, Object... args) {
        StringBuilder sb = new StringBuilder();
        if (first != null) {
            sb.append(first);
        }
        if (args != null) {
            for (Object arg : args) {
                if (arg != null) {
                    // Non-null values are appended through their string form. For example,
                    // append("A", null, 1) gives "A1", and all-null input gives an empty string.
                    sb.append(arg);
                }
            }
        }
        return sb.toString();
    }
}
