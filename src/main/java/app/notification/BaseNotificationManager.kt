package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import app.logging.LoggerFacade
import app.output.OutputManager
import com.bravaren.manycam.R
import devices.DeviceListProvider

/**
 * System notifications of the app: device requests, plain push messages and incoming calls.
 * Subclasses post the first two in their own channels; the helpers here fill in the content.
 */
abstract class BaseNotificationManager(
    private val context: Context,
    protected val outputManager: OutputManager,
    protected val deviceListProvider: DeviceListProvider,
    protected val storage: SharedPreferences
) {

    abstract fun showDeviceRequest(request: ConnectAsDeviceRequest)

    abstract fun showMessage(message: String)

    abstract fun clearNotifications()

    open fun showIncomingCall(invitation: VideoCallInvitation) {
        LoggerFacade.debugFormat(TAG, "Incoming call from %s on %s", invitation.contactName, invitation.channelName)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_CALLS, context.getString(R.string.incoming_call), NotificationManager.IMPORTANCE_HIGH)
        )
        val builder = Notification.Builder(context, CHANNEL_CALLS)
        applyDefaultContent(builder, invitation.contactName)
        builder.setContentTitle(context.getString(R.string.incoming_call))
        builder.setCategory(Notification.CATEGORY_CALL)
        // One call notification at a time: a newer invitation replaces the shown one.
        manager.notify(CALL_ID, builder.build())
    }

    /**
     * A short partial wake lock so the device wakes to post the notification; null when the
     * power service refuses it.
     */
    protected fun acquireWakeLock(): PowerManager.WakeLock? {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
            lock.acquire(WAKE_LOCK_TIMEOUT_MS)
            lock
        } catch (e: RuntimeException) {
            LoggerFacade.error(TAG, "Failed to acquire wake lock", e)
            null
        }
    }

    protected fun decorateRequestBuilder(builder: Notification.Builder, request: ConnectAsDeviceRequest) {
        applyDefaultContent(builder, request.deviceName)
        builder.setContentTitle(context.getString(R.string.remote_device_channel_name))
    }

    protected fun applyDefaultContent(builder: Notification.Builder, text: String) {
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
    }

    companion object {
        private const val TAG = "NotificationManager"
        private const val CHANNEL_CALLS = "com.bravaren.manycam.CALLS"
        private const val CALL_ID = 922112288
        private const val WAKE_LOCK_TAG = "manycam:notification"
        private const val WAKE_LOCK_TIMEOUT_MS = 10000L
    }
}
