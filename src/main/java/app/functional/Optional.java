/*
 * Holds either one non-null value or nothing. Every empty instance is the shared EMPTY object. of
 * rejects null through requireNonNull, while ofNullable maps null to EMPTY. Two Optionals are
 * equal when their values are equal or both are empty.
 */
package app.functional;

import java.util.NoSuchElementException;

public class Optional<T> {
    public static <T> Optional<T> empty() {
        // The unchecked cast is harmless because EMPTY holds no value of any type.
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T t) {
        return new Optional<>(t);
    }

    public T get() {
        return orElseThrow();
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isPresent() {
        return !isEmpty();
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseThrow() {
        if (value == null)
            throw new NoSuchElementException("No value present");
        return value;
    }

    public static <T> Optional<T> ofNullable(T t) {
        return t == null ? (Optional<T>) EMPTY : of(t);
    }

    private final T value;

    private Optional() {
        this.value = null;
    }

    private Optional(T value) {
        this.value = ObjectUtils.requireNonNull(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Optional))
            return false;
        Optional<?> other = (Optional<?>) o;
        return ObjectUtils.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCodeOf(value);
    }

    @Override
    public String toString() {
        return value != null
            ? String.format("Optional[%s]", value)
            : "Optional.empty";
    }

    private static final Optional<?> EMPTY = new Optional<>();
}
