package n7;

import java.util.Objects;

import io.reactivex.functions.BiPredicate;

/**
 * Utility methods to work with objects.
 */
public final class b_2 {

    // Shared predicate that compares two objects with c(Object, Object).
    static final BiPredicate<Object, Object> a = new a_2();

    /**
     * A single shared instance serves every T. The cast is sound because c accepts any Object
     * pair.
     */
    @SuppressWarnings("unchecked")
    public static <T> BiPredicate<T, T> d() {
        return (BiPredicate<T, T>) a;
    }

    /**
     * Returns true if the two objects are both null or equal otherwise.
     *
     * @param lhs the first object
     * @param rhs the second object
     * @return true if the two objects are both null or equal otherwise.
     */
    public static boolean c(Object lhs, Object rhs) {
        // Reference identity covers the null-null case, so equals is called only on a non-null
        // lhs.
        return lhs == rhs || (lhs != null && lhs.equals(rhs));
    }

    /**
     * Requires a reference value to be non-null.
     *
     * @param <T>     the value type
     * @param value   the value to test
     * @param message the message to use with the NullPointerException
     * @return the value itself if it is not null
     * @throws NullPointerException if {@code value} is {@code null}
     */
    public static <T> T e(T value, String message) {
        // Delegates to Objects.requireNonNull, so the exception message is exactly the given
        // message.
        return Objects.requireNonNull(value, message);
    }

    /**
     * Verifies if the int value is positive (greater than zero) and returns this value.
     *
     * @param value               the value to verify
     * @param paramNameToValidate the name of the property being validated. This value is used in the exception
     *                            message if validation fails.
     * @return the same value if it's greater than zero.
     * @throws IllegalArgumentException when the value is not greater than zero
     */
    public static int f(int value,
                        String paramNameToValidate) {
        // Zero is rejected too. For example, f(0, "count") throws with "count > 0 required but it
        // was 0".
        if (value <= 0) {
            throw new IllegalArgumentException(paramNameToValidate + " > 0 required but it was " + value);
        }
        return value;
    }

    /**
     * Compares two int values and returns the standard int compare result.
     *
     * @param a the first value
     * @param b the second value
     * @return -1 if a less than b, 1 if a is greater b and zero otherwise.
     */
    public static int a(int a, int b) {
        // Uses comparisons rather than a - b, which could overflow. For example, a =
        // Integer.MIN_VALUE, b = 1 still gives -1.
        return a < b ? -1 : a > b ? 1 : 0;
    }

    /**
     * Compares two long values and returns the standard int compare result.
     *
     * @param a the first value
     * @param b the second value
     * @return -1 if a less than b, 1 if a is greater b and zero otherwise.
     */
    public static int b(long a, long b) {
        // Returns only -1, 0 or 1, never the raw difference of the two longs.
        return a < b ? -1 : a > b ? 1 : 0;
    }

    // Predicate form of c(Object, Object).
    static final class a_2 implements BiPredicate<Object, Object> {
        @Override
        public boolean test(Object t1, Object t2) {
            return b_2.c(t1, t2);
        }
    }
}
