/*
 * Declares a functional interface, covariant in T, whose one method returns a String.
 */
package q8

public fun interface a_2<out T> {
  public fun a(): String
}
