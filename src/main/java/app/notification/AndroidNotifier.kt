/*
 * Posts Android system notifications. Connect requests go to a default-importance channel with the
 * notification sound and expire after a minute, and plain messages go to a high-importance
 * channel. Each show method creates its channel before notifying, because a post needs that
 * channel to exist. Clearing deletes the request channel, which also removes the notifications
 * posted to it.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import devices.DeviceListProvider
import app.output.OutputManager
import com.bravaren.manycam.R

class AndroidNotifier(
    context: Context,
    outputManager: OutputManager,
    sourceManager: DeviceListProvider,
    storage: SharedPreferences
) :
    BaseNotificationManager(context, outputManager, sourceManager, storage) {

    private val context: Context = context

    /**
     * The wake lock may be null and is held only while the notification is built and posted; the
     * finally block releases it even if posting throws.
     */
    override fun showDeviceRequest(request: ConnectAsDeviceRequest) {
        val wakeLock = acquireWakeLock()

        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder = Notification.Builder(context, CHANNEL_DEVICE_INCOMING_REQUEST)

            decorateRequestBuilder(builder, request)

            // Creating a channel with an existing id is allowed, but its sound is applied only
            // when the channel is first created, because Android keeps most channel settings fixed
            // after that.
            var channel =
                NotificationChannel(
                    CHANNEL_DEVICE_INCOMING_REQUEST,
                    context.getString(R.string.remote_device_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            val attributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes)
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId(CHANNEL_DEVICE_INCOMING_REQUEST)
            // The timeout is in milliseconds: 60000 removes an unanswered request after one
            // minute.
            builder.setTimeoutAfter(60000)
            notificationManager.notify(REQUEST_ID, builder.build())
        } finally {
            wakeLock?.release()
        }
    }

    override fun showMessage(message: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = Notification.Builder(context, CHANNEL_MESSAGES)
        applyDefaultContent(builder, message)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_MESSAGES,
                context.getString(R.string.messages_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        builder.setChannelId(CHANNEL_MESSAGES)
        // Id 0 is reused, so each new message replaces the previous one instead of stacking.
        manager.notify(0, builder.build())
    }

    /**
     * Deleting the channel cancels any pending connect request notification and leaves the
     * messages channel in place.
     */
    override fun clearNotifications() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.deleteNotificationChannel(CHANNEL_DEVICE_INCOMING_REQUEST)
    }

    companion object {
        private const val CHANNEL_DEVICE_INCOMING_REQUEST = "com.bravaren.manycam.REMOTE_DEVICE_INCOMING_REQUESTS"
        private const val CHANNEL_INCOMING_DEVICE_REQUEST = "com.bravaren.manycam.INCOMING_DEVICE_REQUEST"
        private const val CHANNEL_MESSAGES = "com.bravaren.manycam.MESSAGES"
        const val REQUEST_ID = 922112287
    }

}
