/*
 * Callback that maps a single argument of type T1 to a result of type R.
 */
package app.function;

public interface Func1<T1, R> {
    R call(T1 args);
}
