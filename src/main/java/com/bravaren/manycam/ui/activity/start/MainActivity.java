package com.bravaren.manycam.ui.activity.start;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bravaren.manycam.R;

import app.contacts.RemoteClient;
import app.di2.Injector;
import app.functional.Optional;
import app.gl.EglContextProvider;
import app.media.Corner;
import app.media.OrientedRect;
import app.media.TextureBinding;
import app.output.OutputManager;
import app.output.OutputType;
import app.output.PhotoCapture;
import app.media.Rotation;
import app.preview.Item;
import app.preview.PaneState;
import app.preview.PreviewController;
import app.preview.PreviewPaneView;
import app.topbar.CallControlsLayout;
import app.screen.ScreenHelper;
import app.session.AppSettings;
import app.session.ContextHolder;
import app.session.EncoderConfig;
import app.source.ActiveSource;
import app.source.CameraIdSelector;
import app.source.CameraType;
import app.source.SourceControl;
import app.stream.ListenerHub;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;
import devices.CameraController;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ipcamera.IpCameraStore;
import ipcamera.IpCameraStoreStarter;
import output.OutputControlPanel;
import sources.CameraSource;
import sources.MediaSource;

import javax.inject.Inject;

/**
 * The main screen. Hosts the preview, the button panes and the output panel (its central button
 * starts a recording or takes a snapshot here), and passes what only an activity knows
 * to the app-wide holders: its lifecycle to EncoderConfig (outputs stop themselves on Destroyed),
 * permission results to ContextHolder, display metrics and orientation to ScreenHelper, itself to
 * ListenerHub and to the keyboard-height popup, and it starts the IP-camera store. Once the preview
 * has its GL context, the first box gets the back camera; the preview's pane events come back here.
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
    @Inject CameraController sourceManager;
    @Inject PreviewController previewManager;
    @Inject OutputManager outputManager;
    @Inject PhotoCapture photoCapture;
    @Inject TextureBinding soundPlayer;

    private ExpandButtonController expandButtonController;
    private CallControlsLayout callControls;
    private OutputControlPanel outputPanel;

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
        ViewGroup root = (ViewGroup) findViewById(R.id.activity_start_main_content_view).getParent();
        outputPanel = new OutputControlPanel(savedInstanceState, new ViewModelProvider(this), this, root, this::onOutputAction);
        findViewById(R.id.switch_camera_button).setOnClickListener(view -> switchCamera());
        previewManager.setCallback(new PreviewListener());
        rendererHost.observe().filter(Optional::isPresent).firstElement()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(context -> startCamera());
    }

    private void startCamera() {
        MediaSource camera = CameraSource.create(cameraSelector.getBackCameraId(), CameraType.BackCamera);
        String[] denied = contextHolder.getDeniedPermissions(camera.getPermissions());
        if (denied.length == 0) {
            sourceManager.applyConfig(camera, previewManager.getCurrent());
        } else {
            contextHolder.requestPermissions(this, denied,
                    () -> sourceManager.applyConfig(camera, previewManager.getCurrent()));
        }
    }

    /**
     * The output panel's central button, pressed while no output of that type runs.
     */
    private void onOutputAction(OutputType type) {
        if (type == OutputType.Video) {
            outputManager.startDefaultOutput();
        } else if (type == OutputType.Photo) {
            photoCapture.takePhoto();
            soundPlayer.playShutter();
        }
    }

    /**
     * The control of the live box's source, when it has one: a camera switches and zooms.
     */
    private SourceControl liveSourceControl() {
        ActiveSource source = previewManager.getCurrent().currentSource();
        return source instanceof SourceControl ? (SourceControl) source : null;
    }

    private void switchCamera() {
        SourceControl control = liveSourceControl();
        // Switching waits for the camera to let go of its surface, so it runs off the main thread.
        if (control != null) {
            Schedulers.io().scheduleDirect(control::switchCamera);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
        onOrientationChanged();
        outputPanel.setLayout(displayInfo.getOrientation());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outputPanel.saveState(outState);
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

    /**
     * Pane events of the preview: a tapped box goes live unless the licence keeps it locked, and a
     * pinch that no box takes zooms the live source.
     */
    private class PreviewListener implements PreviewPaneView {
        @Override
        public boolean canDrop(Item item) {
            if (!item.isEnabled()) {
                return false;
            }
            previewManager.setSelected(item);
            return true;
        }

        @Override
        public void setOpenFraction(float scale) {
            SourceControl control = liveSourceControl();
            if (control != null) {
                control.setVolume(scale);
            }
        }

        @Override public boolean canAccept(Item item) { return false; }
        @Override public void open() {}
        @Override public void refresh() {}
        @Override public void toggle() {}
        @Override public void reset() {}
        @Override public void pause() {}
        @Override public void onClose() {}
        @Override public void onSwipe(Rotation rotation, Corner corner) {}
        @Override public boolean isInHideZone(float x, float y) { return false; }
        @Override public void onStateChanged(Item item) {}
        @Override
        public void onStateChange(PaneState paneState) {
            runOnUiThread(() -> outputPanel.updatePresetsIcon(paneState));
        }

        /**
         * The output panel rides on the edge of the preview pane.
         */
        @Override
        public void onBoundsChange(OrientedRect rect) {
            runOnUiThread(() -> outputPanel.setScrollOffset((int) rect.getPrimaryEdge()));
        }
    }
}
