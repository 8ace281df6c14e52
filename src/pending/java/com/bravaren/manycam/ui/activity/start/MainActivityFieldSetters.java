/*
 * Static setters, each assigning its argument to one field of the given MainActivity. That lets
 * code outside the activity fill its fields. The method names differ from the fields they write,
 * so the body of each method is the place to see its target.
 */
package com.bravaren.manycam.ui.activity.start;

import app.contacts.RemoteClient;
import app.gl.EglContextProvider;
import notification.PushTokenStore;
import app.output.OutputManager;
import app.preview.PreviewController;
import app.screen.ScreenHelper;
import app.session.AppSettings;
import app.session.ContextHolder;
import app.session.EncoderConfig;
import source.CameraSelector;
import app.stream.ListenerHub;
import app.call.VideoCallManager;
import devices.CameraController;
import ipcamera.IpCameraStore;

import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

public final class MainActivityFieldSetters {
    /**
     * No check is made: a null value is stored as is, and a null receiver throws
     * NullPointerException.
     */
    public static void setTaskHandler(MainActivity receiver, CameraSelector value) {
        receiver.cameraSelector = value;
    }

    /**
     * Stores the ScreenHelper in displayInfo.
     */
    public static void setSessionStore(MainActivity receiver, ScreenHelper value) {
        receiver.displayInfo = value;
    }

    public static void setNetworkClient(MainActivity receiver, EglContextProvider value) {
        receiver.rendererHost = value;
    }

    public static void setMediaController(MainActivity receiver, PushTokenStore value) {
        receiver.pushTokenStore = value;
    }

    /**
     * Stores the EncoderConfig in lifecycleHelper.
     */
    public static void setAccountManager(MainActivity receiver, EncoderConfig value) {
        receiver.lifecycleHelper = value;
    }

    public static void setDeviceMonitor(MainActivity receiver, IpCameraStore value) {
        receiver.ipCameraStore = value;
    }

    public static void setWidgetHost(MainActivity receiver, KeyboardHeightProvider value) {
        receiver.keyboardHeightProvider = value;
    }

    public static void setPreferenceStore(MainActivity receiver, OutputManager value) {
        receiver.outputManager = value;
    }

    public static void setFrameSource(MainActivity receiver, ContextHolder value) {
        receiver.contextHolder = value;
    }

    /**
     * Stores the ListenerHub in eventBus; setEventBus writes previewManager instead.
     */
    public static void setOverlayManager(MainActivity receiver, ListenerHub value) {
        receiver.eventBus = value;
    }

    public static void setLayoutController(MainActivity receiver, AppSettings value) {
        receiver.appSettings = value;
    }

    public static void setViewModelHolder(MainActivity receiver, RemoteClient value) {
        receiver.remoteClient = value;
    }

    /**
     * Stores the CameraController in sourceManager.
     */
    public static void setPermissionChecker(MainActivity receiver, CameraController value) {
        receiver.sourceManager = value;
    }

    public static void setFragmentRouter(MainActivity receiver, VideoCallManager value) {
        receiver.callController = value;
    }

    /**
     * Stores the PreviewController in previewManager.
     */
    public static void setEventBus(MainActivity receiver, PreviewController value) {
        receiver.previewManager = value;
    }
}
