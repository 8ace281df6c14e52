package continuations

/**
 * A frame that can report its calling frame and a stack trace element for debugging.
 */
public interface CoroutineStackFrame {
    /**
     * Returns the stack trace element of this frame.
     */
    public fun getStackTraceElement(): StackTraceElement?

    /**
     * The calling frame.
     */
    public val caller: CoroutineStackFrame?
}
