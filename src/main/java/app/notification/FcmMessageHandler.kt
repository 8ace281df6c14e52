/*
 * Turns incoming push-message JSON into app events, switching on its type field. Social auth
 * payloads and new tokens go out on Rx subjects. Connect-as-source requests go to subscribers or,
 * when none listen, to a system notification. Video call invitations become notifications only
 * when background calls are allowed. The injected manager and settings must be set before any
 * message arrives.
 */
package app.notification

import app.contacts.Device
import app.di2.Injector
import app.functional.Optional
import app.logging.LoggerFacade
import app.media.StringUtils
import app.session.AppSettings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FcmMessageHandler @Inject constructor() {

    /**
     * This block runs before the property initializers below, so the subjects do not exist yet
     * when this instance is passed to the injector.
     */
    init{
        Injector.registerInputHandler(this)
    }

    /**
     * @property socialAuthResponses
     * Social auth messages
     */
    private val socialAuthSubject: PublishSubject<Optional<JSONObject>> = PublishSubject.create()
    /**
     * hide() lets callers subscribe but keeps them from pushing events or casting back to the
     * subject.
     */
    val socialAuthResponses: Observable<Optional<JSONObject>>
        get() {
            return this.socialAuthSubject.hide()
        }

    /**
     * @property notificationTokens
     * Notification tokens to subscribe current device for some notifications
     */
    private val notificationTokenSubject: BehaviorSubject<Optional<String>> = BehaviorSubject.create()
    /**
     * A BehaviorSubject replays the latest token to each new subscriber, so late subscribers still
     * receive the current token.
     */
    val notificationTokens: Observable<Optional<String>>
        get() {
            return this.notificationTokenSubject.hide()
        }

    /**
     * @property connectAsDeviceRequests
     * Remote device can send a request to use this device as Source
     */
    private val connectAsDeviceRequestSubject: PublishSubject<ConnectAsDeviceRequest> = PublishSubject.create()
    val connectAsDeviceRequests: Observable<ConnectAsDeviceRequest>
        get() {
            return this.connectAsDeviceRequestSubject.hide()
        }

    @Inject
    lateinit var notificationManager: BaseNotificationManager

    @Inject
    lateinit var settings: AppSettings

    /**
     * Live subscribers take priority; the request becomes a notification only when there are none,
     * so it is never both emitted and shown.
     */
    private fun dispatchConnectRequest(request: ConnectAsDeviceRequest) {
        if (this.connectAsDeviceRequestSubject.hasObservers()) {
            this.connectAsDeviceRequestSubject.onNext(request)
        } else {
            this.notificationManager.showDeviceRequest(request)
        }
    }

    private fun showPlainMessage(message: String) {
        this.notificationManager.showMessage(message)
    }

    private fun dispatchVideoCall(invitation: VideoCallInvitation) {
        // The call is shown only when nobody observes connect requests and the
        // receive-calls-in-background setting is on; with `and`, both sides are always evaluated.
        if (!this.connectAsDeviceRequestSubject.hasObservers() and this.settings.isReceiveCallsInBackground) {
            this.notificationManager.showIncomingCall(invitation)
        }
    }

    fun handleMessage(jsonObject: JSONObject) {
        LoggerFacade.debugFormat("FCMMessageHandler", "Handling %s", jsonObject)

        try {
            // A missing type makes getString throw, and the outer catch logs it; unknown types
            // fall through the when and are ignored.
            val type = jsonObject.getString("type")
            if (type != null) {
                when (type) {
                    "social_auth" -> this.socialAuthSubject.onNext(Optional.of(jsonObject))
                    "plain" -> {
                        // optString gives a blank result when text is absent, so only messages
                        // that have text are shown.
                        val message = jsonObject.optString("text")
                        if (StringUtils.isNotEmpty(message)) {
                            this.showPlainMessage(message)
                        }
                    }
                    "connect_as_source" -> {
                        // shared_device is optional: absent means 0, a device described by the
                        // fields below, and 1 means the payload is parsed as a Device.
                        val sharedDevice = jsonObject.optInt("shared_device", 0)
                        // The channel is read before branching, so a missing channel aborts the
                        // request for every shared_device value.
                        val channelId = jsonObject.getString("channel")
                        if (sharedDevice == 0) {
                            val deviceId = jsonObject.getString("device_id")
                            // Only device_id is required; the name, type and API version fall back
                            // to defaults.
                            val deviceName = jsonObject.optString("device_name", "Unknown")
                            val deviceType = jsonObject.optString("device_type", "android")
                            val apiVersion = jsonObject.optInt("api_version", 0)
                            this.dispatchConnectRequest(
                                ConnectAsDeviceRequest(
                                    deviceId,
                                    deviceName,
                                    deviceType,
                                    apiVersion,
                                    false,
                                    channelId
                                )
                            )
                        } else if (sharedDevice == 1) {
                            val device =
                                Device.fromJson(jsonObject, false)
                            this.dispatchConnectRequest(
                                ConnectAsDeviceRequest(
                                    device.id,
                                    device.name,
                                    device.type.toString(),
                                    device.apiVersion,
                                    device.isShared,
                                    channelId
                                )
                            )
                        } else {
                            // Any other shared_device value is logged and nothing is dispatched.
                            LoggerFacade.errorFormat(
                                "FCMMessageHandler",
                                "Unexpected value of the shared_device field: %d",
                                sharedDevice
                            )
                        }
                    }
                    "GUESTS_VIDEO_CALL" -> {
                        // user_id arrives as a string; a non-numeric value throws
                        // NumberFormatException, and the outer catch drops the invitation.
                        val userId = Integer.parseInt(jsonObject.getString("user_id"))
                        val channelName = jsonObject.getString("channel")
                        val contactName = jsonObject.getString("contact_name")
                        this.dispatchVideoCall(
                            VideoCallInvitation(
                                userId,
                                channelName,
                                contactName
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // JSON and number parsing failures are caught alike and logged, so a bad message never
            // reaches the caller; the message is dropped.
            LoggerFacade.error("FCMMessageHandler", "Failed to parse json", e)
        }
    }

    /**
     * Each new token is wrapped in Optional and pushed, and it replaces the value that later
     * subscribers receive.
     */
    fun onNewToken(newToken: String) {
        this.notificationTokenSubject.onNext(Optional.of(newToken))
    }
}
