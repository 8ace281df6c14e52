/*
 * Orders and compares versions through one packed Int. Each of major, minor and patch must be in
 * 0..255, otherwise require throws IllegalArgumentException, and each takes eight bits. Example:
 * 2.3.4 packs to 131072 + 768 + 4 = 131844. Equality and hashCode use only the packed value.
 */
package app.util4

class Version(private val major : Int, private val minor : Int, private val patch : Int) : Comparable<Version> {
    private val packed : Int = packComponents(major, minor, patch)

    private fun packComponents(major : Int, minor : Int, patch : Int) : Int {
        require(!(major < 0 || 255 < major || minor < 0 || 255 < minor || patch < 0 || 255 < patch)) { "Version components are out of range: $major.$minor.$patch" }

        return (major shl 16) + (minor shl 8) + patch
    }

    /**
     * Packed values stay below 2^24, so the subtraction cannot overflow.
     */
    override fun compareTo(other : Version) : Int = this.packed - other.packed

    override fun equals(other : Any?) : Boolean {
        if (this === other) return true
        return if (other !is Version) false
        else if (this.packed != other.packed) false
        else true
    }

    override fun hashCode() : Int = packed

    override fun toString() : String = "$major.$minor.$patch"

    companion object {
        @JvmField
        val defaultVersion : Version = DefaultVersions.create()
    }
}
