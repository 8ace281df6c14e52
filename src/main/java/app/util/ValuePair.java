/*
 * Immutable holder for two S values and one T value, with an equality check between the two S
 * values.
 */
package app.util;

public class ValuePair<S, T> {

    private final S first;
    private final S second;
    private final T diff;

    public ValuePair(S first, S second, T diff) {
        this.first = first;
        this.second = second;
        this.diff = diff;
    }

    public S getSecond() {
        return second;
    }

    public S getFirst() {
        return first;
    }

    public boolean hasEqualParts() {
        // Calls first.equals(second), so a null first throws NullPointerException.
        return getFirst().equals(getSecond());
    }
}
