/*
 * Serializable two-value data class whose toString prints both values in parentheses.
 */
package app.util4

import java.io.Serializable

public data class DisposablePair<A, B> (
    public val first: A,
    public val second: B
) : Serializable {
    override fun toString(): String = "($first, $second)"
}
