/*
 * Supplies the Version that Version.defaultVersion is initialized with.
 */
package app.util4

object DefaultVersions {
    @JvmStatic
    fun create() : Version = Version(1, 5, 30)
}
