/*
 * Sends named Firebase Analytics events with small parameter bundles. initialize must run first.
 * Until it succeeds, every report method returns without doing anything. Each method builds its
 * Bundle and logs inside a try that swallows any Throwable, so no reporting error reaches the
 * caller. Resolutions are passed through toLandscape and formatted with 'x' before they are sent.
 */
package app.session;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.call.CallEndReason;
import app.contacts.DeviceType;
import app.logging.LoggerFacade;
import app.media.Size2;

/**
 * Wrapper class for logging analytics events
 */
public class AnalyticsEvents {
    /**
     * This tag is used only for the initialization error.
     */
    private static final String tag = "d";

    /**
     * Shared by every report method and null until initialize succeeds.
     */
    private static FirebaseAnalytics analytics;
    
    public static void initialize(Context context) {
        try {
            // If getInstance throws, analytics stays null and all reports are skipped.
            analytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            LoggerFacade.error(tag, "Failed to instantiate firebase analytics", e);
        }
    }

    /**
     * Report webRTC api version
     * @param apiVersion - version
     */
    public static void reportApiVersion(int apiVersion) {
        // Without a successful initialize, the event is dropped.
        if (analytics == null) return;
        
        try {

            Bundle bundle = new Bundle();
            bundle.putInt("version", apiVersion);

            analytics.logEvent("webrtc_other_api_version", bundle);

        } catch (Throwable e) {}
    }

    /**
     * Event when user add any video effect
     * @param effectCode - effect category
     */
    public static void reportEffectAdded(String effectCode) {
        if (analytics == null) return;
        
        try {

            Bundle bundle = new Bundle();
            bundle.putString("category", effectCode);

            analytics.logEvent("effects_effect_added", bundle);

        } catch (Throwable e) {}
    }

    /**
     * Event when user removes a video effect
     * @param effectCode - effect category
     */
    public static void reportEffectRemoved(String effectCode) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            bundle.putString("category", effectCode);

            analytics.logEvent("effects_effect_removed", bundle);

        } catch (Throwable e) {}
    }

    /**
     * name() sends the constant's declared name. A null reason throws inside the try, so the event
     * is dropped silently.
     */
    public static void reportCallEnd(CallEndReason reason) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            bundle.putString("status", reason.name());

            analytics.logEvent("video_call_end", bundle);

        } catch (Throwable e) {}
    }

    /**
     * This event has no parameters, so null is passed instead of a bundle.
     */
    public static void reportCreateCall() {
        if (analytics == null) return;

        try {
            analytics.logEvent("contacts_create_video_call", null);
        } catch (Throwable e) {}
    }

    public static void reportSourceSize(int size) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            // Buckets the size into ranges whose upper bounds are inclusive. For example, 360
            // gives "< 360", 361 gives "360 - 720", 1920 gives "1280 - 1920" and 5000 gives ">
            // 4096". Zero and negative sizes fall into "< 360".
            bundle.putString("size",
                    size <= 360  ? "< 360" : (
                    size <= 720  ? "360 - 720" : (
                    size <= 1280 ? "720 - 1280" : (
                    size <= 1920 ? "1280 - 1920" : (
                    size <= 4096 ? "1920 - 4096" : "> 4096"
            )))));

            analytics.logEvent("source_movie", bundle);

        } catch (Throwable e) {}
    }

    public static void reportNdiOutput() {
        if (analytics == null) return;

        try {
            // Sends an empty bundle, unlike the other parameterless events, which pass null.
            Bundle bundle = new Bundle();
            analytics.logEvent("output_ndi_output", bundle);
        } catch (Throwable e) {}
    }

    public static void reportOpenContacts() {
        if (analytics == null) return;

        try {
            analytics.logEvent("contacts_open_contacts", null);
        } catch (Throwable e) {}
    }

    public static void reportOpenMessageList() {
        if (analytics == null) return;

        try {
            analytics.logEvent("contacts_open_message_list", null);
        } catch (Throwable e) {}
    }

    public static void reportPhotoResolution(Size2 size) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            // A null size throws inside the try, so the photo event is dropped silently.
            bundle.putString("resolution", size.toLandscape().format('x'));

            analytics.logEvent("output_make_photo", bundle);

        } catch (Throwable e) {}
    }

    public static void reportStreamVideo(int w, int h, String site) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            // The width and height are wrapped in a Size2 so streams report resolution in the same
            // format as photos.
            bundle.putString("resolution", new Size2(w, h).toLandscape().format('x'));
            bundle.putString("streaming_target", site);

            analytics.logEvent("output_stream_video", bundle);

        } catch (Throwable e) {}
    }

    public static void reportRemoteDevice(DeviceType deviceType) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            // toString gives the text sent. A null deviceType makes the event drop silently.
            bundle.putString("device_type", deviceType.toString());

            analytics.logEvent("output_remote_device", bundle);

        } catch (Throwable e) {}
    }

    public static void reportSendMessage() {
        if (analytics == null) return;

        try {

            analytics.logEvent("contacts_send_message", null);

        } catch (Throwable e) {}
    }

    public static void reportVideoOutput(int w, int h) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            // Formatted like reportStreamVideo, so video and stream resolutions can be compared.
            bundle.putString("resolution", new Size2(w, h).toLandscape().format('x'));

            analytics.logEvent("output_make_video", bundle);

        } catch (Throwable e) {}
    }

    /**
     * Reports why a WebRTC connection stopped
     * @param reason stop reason
    */
    public static void reportConnStopped(String reason) {

        if (analytics == null) return;

        try {
            Bundle bundle = new Bundle();
            bundle.putString("reason", reason);

            // The reason string is sent unchanged.
            analytics.logEvent("webrtc_conn_stopped", bundle);

        } catch (Throwable e) {}
    }

    /**
     * Reports the name of the WebRTC encoder
     * @param name - name of the encoder
     */
    public static void reportEncoderType(String name) {
        if (analytics == null) return;

        try {

            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            
            // The encoder name is sent unchanged under "name".
            analytics.logEvent("webrtc_encoder_type", bundle);

        } catch (Throwable e) {}
    }
}
