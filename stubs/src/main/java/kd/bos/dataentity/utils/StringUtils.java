// Stand-in for the host platform (not the real one): string checks.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return o != null && !isBlank(o.toString());
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
