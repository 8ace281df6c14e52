/*
 * A single-method callback that receives one value of type T.
 */
package app.media;

public interface Callback<T> {
    void call(T data);
}
