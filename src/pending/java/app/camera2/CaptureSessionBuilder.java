/*
 * Fluent wrapper around a ConfigBuilder. setStateCallback puts a capture-session state callback
 * into the builder's mutable config under CaptureConfig.SESSION_STATE_CALLBACK_OPTION and returns
 * this for chaining.
 */
package app.camera2;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraCaptureSession;

import capture.CaptureConfig;

import builder.ConfigBuilder;

public final class CaptureSessionBuilder<T> {
    ConfigBuilder<T> config;

    public CaptureSessionBuilder(ConfigBuilder<T> config) {
        this.config = config;
    }

    @SuppressLint({"ExecutorRegistration"})
    public CaptureSessionBuilder<T> setStateCallback(CameraCaptureSession.StateCallback stateCallback) {
        this.config.getMutableConfig().insertOption(CaptureConfig.SESSION_STATE_CALLBACK_OPTION, stateCallback);
        return this;
    }
}
