/*
 * Callback with no arguments that produces one value of type R.
 */
package app.function;

public interface Func0<R> {
    R call();
}
