/*
 * Callback with no arguments that returns a primitive boolean, so no Boolean is boxed.
 */
package app.function;

public interface BooleanFunc0 {
    boolean call();
}
