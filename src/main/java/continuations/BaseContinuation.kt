package continuations

import java.io.Serializable

/**
 * Abstract serializable base that also acts as a [CoroutineStackFrame].
 */
internal abstract class BaseContinuation : kotlin.coroutines.Continuation<Any?>, CoroutineStackFrame, Serializable
