/*
 * Android application class that sets up app-wide services when the process starts and exposes a
 * few static results of that setup. onCreate runs in a fixed order: first the crash-reporting or
 * release-logging choice, then the startup log lines and the secure store. Next come the logger
 * level and tag and a thread pool with two configurations keyed by CommandType codes. Dependency
 * injection and the app loader follow, and a GL capability probe comes last. The static glVersion
 * and highPrecision hold 0 and false until that probe near the end of onCreate stores its result.
 */
package com.bravaren.manycam;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.multidex.MultiDex;
import app.di2.Injector;
import app.gl.EglContextHolder;
import app.logging.CrashlyticsLogger;
import app.logging.DeviceInfo;
import app.logging.LoggerFacade;
import app.media.SecureStore;
import app.notification.BaseNotificationManager;
import notification.NotificationHelper;
import app.session.AnalyticsEvents;
import app.session.AppLoader;

import threading.ThreadConfig;
import threading.ThreadConfigList;
import threading.ThreadPool;

import java.util.Locale;

import javax.inject.Inject;

public final class ManyCamApplication extends Application {

    public static final String TAG = ManyCamApplication.class.getSimpleName();

    private static int glVersion = 0;
    private static boolean highPrecision = false;

    /**
     * Filled by Injector.inject in onCreate, or through ApplicationFieldSetters, and null before
     * that.
     */
    @Inject BaseNotificationManager appComponent;
    @Inject NotificationHelper debugComponent;

    /**
     * Fixed to false, so onCreate takes the release branches for crash reporting and logger level.
     */
    public static boolean isDebugBuild() { return false; }
    
    public static int getGlVersion() {
        return glVersion;
    }

    public static boolean isHighPrecision() {
        return highPrecision;
    }

    /**
     * Version, build and device details, put at the head of an emailed log.
     */
    public static String getAppInfo() {
        // Locale.US keeps the build number in ASCII digits; the first line reads "Version: 2.5.1d,
        // build: 11110", then the device line follows after a newline.
        return String.format(Locale.US, "Version: %s, build: %d\nDevice info: %s", "2.5.1d", 11110,
                DeviceInfo.describeDevice());
    }

    protected void disableCrashReporting() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes from
        // secondary dex files can load during startup.
        MultiDex.install(this);
    }

    protected void initReleaseServices(){
        // Set before the startup log lines that follow in onCreate.
        LoggerFacade.setFactory(CrashlyticsLogger::new);
        AnalyticsEvents.initialize(getApplicationContext());
    }

    public final SharedPreferences getPreferences() {
        // Opens the preferences file named by the preferences string resource, in private mode;
        // each call looks it up again.
        return getSharedPreferences(
                getResources().getString(R.string.preferences),
                Context.MODE_PRIVATE
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (isDebugBuild()) {
            disableCrashReporting();
        } else {
            initReleaseServices();
        }

        final String tag = TAG;
        LoggerFacade.infoFormat(tag, "Starting ManyCam application in %s mode",
                isDebugBuild() ? "debug" : "release");
        LoggerFacade.infoFormat(tag, "Version: %s, build: %d", "2.5.1d", 11110);
        LoggerFacade.infoFormat(tag, "Default locale: %s", Locale.getDefault());
        LoggerFacade.infoFormat(tag, "Device info: %s", DeviceInfo.describeDevice());

        SecureStore.initialize(getApplicationContext());

        LoggerFacade.setLevel(isDebugBuild() ? 3 : 4);
        LoggerFacade.setTag("Manycam/APP");

        // Each ThreadConfig ties a CommandType code to a thread name, here 40 for the helper and
        // 45 for the video layer command handler.
        ThreadPool.init(new ThreadConfigList(new ThreadConfig[]{
                new ThreadConfig(CommandType.Helper.code,
                        "Helper"),
                new ThreadConfig(CommandType.VideoLayerCommand.code,
                        "Video layer command handler")
        }));

        Injector.initialize(this);
        // initialize must run first; inject then fills appComponent and debugComponent, and the
        // clearNotifications call below dereferences appComponent.
        Injector.inject(this);
        
        AppLoader.launch();

        appComponent.clearNotifications();
        // A temporary EGL context is created only to ask for highp float support and is released
        // right after; glVersion is set to 2 regardless of the query.
        EglContextHolder eglContextHolder = new EglContextHolder();
        highPrecision = eglContextHolder.hasHighpFloat();
        glVersion = 2;
        eglContextHolder.release();

        LoggerFacade.infoFormat(tag, "GL Version: %d, has high precision: %b", glVersion, highPrecision);
        LoggerFacade.info(tag, "Application load has been completed");
        LoggerFacade.info(tag, "=====================================");
    }

}
