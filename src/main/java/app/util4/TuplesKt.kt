/*
 * Infix builder: here `a to b` yields a DisposablePair, not kotlin.Pair.
 */
package app.util4

public infix fun <A, B> A.to(that : B) : DisposablePair<A, B> = DisposablePair(this, that)
