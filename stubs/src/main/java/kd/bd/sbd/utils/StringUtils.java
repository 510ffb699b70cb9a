// Stand-in for the base-data app (not the real one): string checks.
package kd.bd.sbd.utils;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
