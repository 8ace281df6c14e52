/*
 * Predicate that accepts or rejects a single primitive int value.
 */
package app.callback;

public interface IntFilter {
    boolean test(int value);
}
