/*
 * Singleton whose toString matches the text of Kotlin's own Unit.
 */
package app.util4

object Unit {
    override fun toString() : String = "kotlin.Unit"
}
