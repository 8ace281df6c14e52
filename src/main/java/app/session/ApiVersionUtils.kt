/*
 * Caps API levels at 11; a level is supported when it is 11 or higher, except exactly 12.
 */
package app.session

import kotlin.math.min

internal object ApiVersionUtils {
    private const val maxApiVersion = 11

    @JvmStatic
    fun clampApiLevel(i: Int): Int {
        return min(maxApiVersion, i)
    }

    @JvmStatic
    fun isSupportedApiLevel(i: Int) : Boolean{
          val ver = min(maxApiVersion, i)
          return  ver >= 11 && i != 12
    }
}
