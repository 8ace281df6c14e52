/*
 * Static setters that write each collaborator into a VideoCallManager's package-private fields,
 * which is why they must sit in the same package. Each method overwrites its field with no null
 * check. The VideoCallManager constructor dereferences signaling and outputManager right after
 * Injector.inject returns, so those two fields must already be non-null at that point. The
 * remaining fields are read only later, by calls, callbacks and mode changes.
 */
package app.call;

import android.content.res.Resources;

import app.media.ErrorHandler;
import app.media.TextureBinding;
import app.contacts.RemoteClient;
import devices.CameraController;
import app.output.OutputManager;
import app.session.AppSettings;
import app.session.ContextHolder;
import app.session.EncoderConfig;

public final class CallManagerInjector {

	public static void injectAppState(VideoCallManager instance, EncoderConfig appState) {
		instance.appState = appState;
	}

	public static void injectNotifier(VideoCallManager instance, ErrorHandler notifier) {
		instance.notifier = notifier;
	}

	public static void injectOutputManager(VideoCallManager instance, OutputManager outputManager) {
		instance.outputManager = outputManager;
	}

	public static void injectContextHolder(VideoCallManager instance, ContextHolder contextHolder) {
		instance.contextHolder = contextHolder;
	}

	public static void injectResources(VideoCallManager instance, Resources resources) {
		instance.resources = resources;
	}

	public static void injectAppSettings(VideoCallManager instance, AppSettings appSettings) {
		instance.appSettings = appSettings;
	}

	public static void injectSignaling(VideoCallManager instance, RemoteClient signaling) {
		instance.signaling = signaling;
	}

	public static void injectRingTone(VideoCallManager instance, TextureBinding ringTone) {
		instance.ringTone = ringTone;
	}

	public static void injectCameraController(VideoCallManager instance, CameraController cameraController) {
		instance.cameraController = cameraController;
	}

}
