package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import android.os.PowerManager
import app.logging.LoggerFacade
import app.output.OutputManager
import com.bravaren.manycam.R
import com.bravaren.manycam.remote.fcm.IncomingCallBroadcastReceiver
import com.bravaren.manycam.remote.fcm.IncomingCallHeadsUpService
import com.bravaren.manycam.remote.fcm.NotificationRequestReceiver
import com.bravaren.manycam.ui.activity.start.MainActivity
import devices.DeviceListProvider

/**
 * System notifications of the app: device requests, plain push messages and incoming calls.
 * Subclasses post the first two in their own channels; the helpers here fill in the content and
 * the actions, which `com.bravaren.manycam.remote.fcm` takes.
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
        // Tapping opens the app on the incoming call screen; answer also accepts the call there.
        builder.setContentIntent(openApp(Intent.ACTION_MAIN))
        builder.addAction(action(R.string.call_answer, openApp(IncomingCallHeadsUpService.ACTION_ANSWER)))
        builder.addAction(action(R.string.call_decline, broadcast(Intent(context, IncomingCallBroadcastReceiver::class.java))))
        // One call notification at a time: a newer invitation replaces the shown one.
        manager.notify(CALL_ID, builder.build())
        // The service hands the call to the call manager and holds it while it rings.
        context.startService(Intent(context, IncomingCallHeadsUpService::class.java)
            .putExtra(IncomingCallHeadsUpService.EXTRA_USER_ID, invitation.userId)
            .putExtra(IncomingCallHeadsUpService.EXTRA_CHANNEL, invitation.channelName))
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
        builder.setContentTitle(context.getString(R.string.device_request_title))
        // Accept opens the app, whose renderer the output draws from.
        builder.addAction(action(R.string.device_request_accept, openApp(NotificationRequestReceiver.ACTION_ACCEPT) {
            it.putExtra(NotificationRequestReceiver.EXTRA_REQUEST, request)
        }))
        builder.addAction(action(R.string.device_request_decline, broadcast(Intent(context, NotificationRequestReceiver::class.java))))
    }

    private fun openApp(verb: String, extras: (Intent) -> Unit = {}): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).setAction(verb).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        extras(intent)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun broadcast(intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun action(label: Int, intent: PendingIntent): Notification.Action =
        Notification.Action.Builder(null as Icon?, context.getString(label), intent).build()

    protected fun applyDefaultContent(builder: Notification.Builder, text: String) {
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
    }

    companion object {
        private const val TAG = "NotificationManager"
        private const val CHANNEL_CALLS = "com.bravaren.manycam.CALLS"
        const val CALL_ID = 922112288
        private const val WAKE_LOCK_TAG = "manycam:notification"
        private const val WAKE_LOCK_TIMEOUT_MS = 10000L
    }
}
