/*
 * Single-method function that turns a value of type T into a result of type R.
 */
package functional;

public interface Mapper<T, R> {
    R apply(T source);
}
