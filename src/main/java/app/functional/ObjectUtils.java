/*
 * Compares and hashes objects while allowing null: equal(null, null) is true through ==, and
 * hashCodeOf(null) is 0.
 */
package app.functional;

import java.util.Objects;

public final class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
    public static int hashCodeOf(Object o) { return o != null ? o.hashCode() : 0; }
    public static <T> T requireNonNull(T obj) {
        return Objects.requireNonNull(obj);
    }
}
