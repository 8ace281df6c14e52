/*
 * A single callback; data is nullable because a result may arrive without an intent.
 */
package f7

import android.content.Intent

/**
 * Something that waits for an activity result it asked for; the hosting activity forwards its
 * onActivityResult here.
 */
interface ActivityResultHandler {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
