// Stand-in for the host platform (kd.bos): string checks.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
