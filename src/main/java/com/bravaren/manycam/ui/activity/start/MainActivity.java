package com.bravaren.manycam.ui.activity.start;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bravaren.manycam.R;

import app.contacts.RemoteClient;
import app.di2.Injector;
import app.gl.EglContextProvider;
import app.topbar.CallControlsLayout;
import app.screen.ScreenHelper;
import app.session.AppSettings;
import app.session.ContextHolder;
import app.session.EncoderConfig;
import app.source.CameraIdSelector;
import app.stream.ListenerHub;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;
import ipcamera.IpCameraStore;
import ipcamera.IpCameraStoreStarter;

import javax.inject.Inject;

/**
 * The main screen. Hosts the preview and the button panes, and passes what only an activity knows
 * to the app-wide holders: its lifecycle to EncoderConfig (outputs stop themselves on Destroyed),
 * permission results to ContextHolder, display metrics and orientation to ScreenHelper, itself to
 * ListenerHub and to the keyboard-height popup, and it starts the IP-camera store.
 * Fields are package-private so that MainActivityFieldSetters can set them.
 */
public class MainActivity extends AppCompatActivity {

    @Inject CameraIdSelector cameraSelector;
    @Inject ScreenHelper displayInfo;
    @Inject EglContextProvider rendererHost;
    @Inject EncoderConfig lifecycleHelper;
    @Inject ContextHolder contextHolder;
    @Inject AppSettings callSession;
    @Inject IpCameraStore contactProvider;
    @Inject KeyboardHeightProvider windowHelper;
    @Inject ListenerHub eventBus;
    @Inject RemoteClient remoteClient;

    private ExpandButtonController expandButtonController;
    private CallControlsLayout callControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.registerMainActivity(this);
        setContentView(R.layout.activity_start_main);
        eventBus.bindContext(this);
        IpCameraStoreStarter.startStore(contactProvider, getApplicationContext());
        windowHelper.attach(this);

        updateDisplay();
        LinearLayout rightPane = findViewById(R.id.right_buttons_pane);
        expandButtonController = new ExpandButtonController(rightPane, displayInfo.getOrientation());
        ConstraintLayout leftPane = findViewById(R.id.left_buttons_pane);
        callControls = new CallControlsLayout(leftPane, displayInfo.getOrientation());
        onOrientationChanged();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
        onOrientationChanged();
    }

    private void onOrientationChanged() {
        expandButtonController.onOrientationChanged(displayInfo.getOrientation());
        callControls.setOrientation(displayInfo.getOrientation());
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.onResume();
    }

    @Override
    protected void onPause() {
        lifecycleHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.onDestroy();
        windowHelper.detach();
        contextHolder.clearActivity();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        contextHolder.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void updateDisplay() {
        displayInfo.updateMetrics(getResources().getDisplayMetrics());
        displayInfo.publishOrientation();
    }
}
