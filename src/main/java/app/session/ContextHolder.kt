/*
 * Checks and requests Android runtime permissions using an injected context and an attached
 * activity, and publishes the record-audio grant state to subscribers. A request stores its
 * callback under the current shared request code. onRequestPermissionsResult later looks the
 * callback up by that code and runs it only when every permission was granted, then drops it and
 * advances the code. attachActivity must run before requestRecordAudioPermission, which otherwise
 * does nothing.
 */
package app.session

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.di2.Injector
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference
import javax.inject.Inject

class ContextHolder {
    @Inject lateinit var mContext: WeakReference<Context>
    private var activity: Activity? = null

    /**
     * As a BehaviorSubject it gives new subscribers the latest grant state first; nothing is
     * emitted until a check or a grant happens.
     */
    private val mHasRecordAudioPermission = BehaviorSubject.create<Boolean>()
    
    private val callbacks = SparseArray<PermissionCallback>()

    init {
        Injector.inject(this)
    }

    private fun requestSystemPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun hasPermission(permission: String): Boolean = run {
        // Throws if the weak reference has been cleared.
        val context = mContext.get()!!
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun getDeniedPermissions(requestedPermissions: Array<String>): Array<String> =
        requestedPermissions
            .filter { !hasPermission(it) }
            .toTypedArray()

    fun updateRecordAudioPermission(): Boolean {
        val granted = hasPermission(Manifest.permission.RECORD_AUDIO)
        mHasRecordAudioPermission.onNext(granted)
        return granted
    }

    fun hasStoragePermission(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else
            true

    fun clearActivity() {
        activity = null
    }

    fun observeRecordAudioPermission(): Observable<Boolean> {
        return mHasRecordAudioPermission.hide()
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Codes with no stored callback are reported as handled.
        val callback = callbacks.get(requestCode) ?: return true
        try {
            if (grantResults.isEmpty()) {
                return false
            }
            // Every result must be granted: for [GRANTED, DENIED] the fold yields false and the
            // callback never runs.
            val granted = grantResults.fold(true) { acc, next -> acc and (next == PackageManager.PERMISSION_GRANTED) }
            if (!granted) {
                return false
            }
            callback.onGranted()
        }
        finally {
            callbacks.remove(requestCode)
            ContextHolder.requestCode++
        }
        return true
    }

    fun requestPermission(activity: Activity, permission: String, callback: PermissionCallback) {
        // Only one request may be pending; further calls are dropped without calling their
        // callback until the pending result arrives.
        if (callbacks.size() > 0) return
        requestPermissions(activity, arrayOf(permission), callback)
    }

    fun requestPermissions(activity: Activity, permissions: Array<String>, callback: PermissionCallback) {
        if (callbacks.size() > 0) return
        val requestCode = ContextHolder.requestCode
        requestSystemPermissions(activity, permissions, requestCode)
        callbacks.put(requestCode, callback)
    }

    fun requestRecordAudioPermission() {
        val activity: Activity? = this.activity
        if (activity != null) {
            requestPermission(activity, Manifest.permission.RECORD_AUDIO, object : PermissionCallback {
                override fun onGranted() {
                    mHasRecordAudioPermission.onNext(true)
                }
            })
        }
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    interface PermissionCallback {
        fun onGranted()
    }

    companion object {
        /**
         * Shared by all instances and starts at 0; it advances once per handled result.
         */
        private var requestCode = 0
    }
}
