/*
 * Null-safe string emptiness checks: null and zero-length strings count as empty, whitespace does
 * not.
 */
package app.media;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return StringUtils.isEmpty(str) == false;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
