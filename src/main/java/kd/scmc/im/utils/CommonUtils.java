/*
 * Static helpers: an emptiness test over strings, collections, maps and arrays, and formatting of
 * an error code's message with arguments.
 */
package kd.scmc.im.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * 通用工具类
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 对象是否为空：null、空字符串、空集合、空Map或空数组
     *
     * @param obj 对象
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty: "  " gives true.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Reflection also covers primitive arrays. Any other object type is never treated as
        // empty.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * 错误码的提示信息，按顺序填入参数（%s 占位）
     *
     * @param errorCode 错误码
     * @param args      参数
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        String message = errorCode.getMessage();
        // With no arguments the message is returned as is, so a literal % in it is not parsed.
        if (args == null || args.length == 0) {
            return message;
        }
        // Too few arguments for the placeholders throws MissingFormatArgumentException; extra
        // arguments are ignored.
        return String.format(message, args);
    }
}
