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

/**
 * Sets the manager's package-private fields one dependency at a time; each method just assigns the
 * given value to its field.
 */
public final class CallManagerInjector {

	public static void injectConnectivity(VideoCallManager instance, EncoderConfig connectivity) {
		instance.connectivity = connectivity;
	}

	public static void injectNotifier(VideoCallManager instance, ErrorHandler notifier) {
		instance.notifier = notifier;
	}

	public static void injectMessages(VideoCallManager instance, OutputManager messages) {
		instance.messageSource = messages;
	}

	public static void injectController(VideoCallManager instance, ContextHolder controller) {
		instance.callController = controller;
	}

	public static void injectResources(VideoCallManager instance, Resources resources) {
		instance.resources = resources;
	}

	public static void injectCallState(VideoCallManager instance, AppSettings callState) {
		instance.callState = callState;
	}

	public static void injectSignaling(VideoCallManager instance, RemoteClient signaling) {
		instance.signaling = signaling;
	}

	public static void injectUi(VideoCallManager instance, TextureBinding callView) {
		instance.callView = callView;
	}

	public static void injectSettings(VideoCallManager instance, CameraController settings) {
		instance.settings = settings;
	}

}
