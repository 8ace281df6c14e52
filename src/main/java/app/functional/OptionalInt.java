/*
 * Holds an int or nothing. A separate present flag is needed because an int cannot be null, and
 * the empty instance's value of 0 is never returned. Two instances are equal when both hold the
 * same value or both are empty. hashCode gives 0 for both empty and of(0), which stays consistent
 * with equals.
 */
package app.functional;

import java.util.NoSuchElementException;

public final class OptionalInt {
    public static OptionalInt empty() {
        return EMPTY;
    }

    public static OptionalInt of(final int value) {
        return new OptionalInt(value);
    }

    public boolean isPresent() {
        return present;
    }

    public int getAsInt() {
        return orElseThrow();
    }

    public int orElse(final int other) {
        return present ? value : other;
    }


    public int orElseThrow() {
        if (!present)
            throw new NoSuchElementException("No value present");
        return value;
    }

    private final boolean present;
    private final int value;

    private OptionalInt() {
        this.present = false;
        this.value = 0;
    }

    private OptionalInt(final int value) {
        this.present = true;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof OptionalInt))
            return false;
        OptionalInt other = (OptionalInt) o;
        return present && other.present
            ? value == other.value
            : present == other.present;
    }

    @Override
    public int hashCode() {
        return present ? value : 0;
    }

    @Override
    public String toString() {
        return present
            ? String.format("OptionalInt[%s]", value)
            : "OptionalInt.empty";
    }

    private static final OptionalInt EMPTY = new OptionalInt();
}
