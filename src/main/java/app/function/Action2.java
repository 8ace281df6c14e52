/*
 * Callback that takes two arguments of independent types and returns nothing.
 */
package app.function;

public interface Action2<T, T1> {
    void call(T t1, T1 t2);
}
