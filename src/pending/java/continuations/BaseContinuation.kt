package continuations

import java.io.Serializable

/**
 * Abstract serializable base that also acts as a [CoroutineStackFrame].
 */
internal abstract class BaseContinuation : d8.d_2<Any?>, CoroutineStackFrame, Serializable
