/*
 * Wires the main screen in a single pass of onCreate: injection first, then the socket hold, the
 * layout, the app-wide holders, the orientation-aware controllers, the view model's observers and
 * the output panel, each step relying on the ones before it. A source reaches a preview box only
 * through setSource, which applies it at once or after the missing permissions are granted; the
 * box menus, both pickers, the IP-camera dialogs and the first back camera all end there. The call
 * manager's state swaps a single tagged call screen. Device requests arrive either as pushes while
 * the activity lives or as the intent that launched it. Everything acquired or subscribed in
 * onCreate is released in onDestroy, and configuration changes are handled in place by
 * republishing display data and laying out each controller again.
 */
package com.bravaren.manycam.ui.activity.start;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bravaren.manycam.R;
import com.bravaren.manycam.data.audio.MuteState;
import com.bravaren.manycam.output.rtmp.PlatformType;
import com.bravaren.manycam.ui.controls.DrawerLayout;
import com.bravaren.manycam.ui.controls.ImagePickerDialog;
import com.bravaren.manycam.ui.controls.MediaPickerDialog;
import com.bravaren.manycam.ui.controls.PanelCallback;
import com.bravaren.manycam.ui.controls.VideoPickerDialog;
import com.bravaren.manycam.ui.widgets.PopupMenu;

import app.contacts.RemoteClient;
import contacts.ContactListFragment;
import app.di2.Injector;
import app.effects.EffectsPanelFragment;
import app.facebook.FacebookLiveManager;
import app.functional.Optional;
import app.call.CallEvent;
import app.call.IncomingCallInitiatedEvent;
import app.call.OutgoingCallInitiatedEvent;
import com.bravaren.manycam.ui.activity.start.call.IncomingCallFragment;
import com.bravaren.manycam.ui.activity.start.call.OutgoingCallFragment;
import io.reactivex.disposables.Disposable;
import app.gl.EglContextProvider;
import app.login.LoginSelectionFragment;
import app.media.Corner;
import app.media.FragmentHelper;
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
import app.rtmp.target.RtmpTargetFragment;
import app.scene.RemoteControlMenu;
import app.topbar.CallControlsLayout;
import app.topbar.LicenseDialog;
import app.topbar.ChildAwareFragment;
import app.topbar.MainViewModel;
import app.topbar.TopButtonsController;
import app.screen.Orientation;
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
import facebook.FacebookStreamFragment;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.contacts.Device;
import app.notification.FcmMessageHandler;
import app.notification.ConnectAsDeviceRequest;
import com.bravaren.manycam.remote.fcm.IncomingCallHeadsUpService;
import com.bravaren.manycam.remote.fcm.NotificationRequestReceiver;
import app.notification.AndroidNotifier;
import android.app.NotificationManager;
import app.call.VideoCallManager;
import io.reactivex.schedulers.Schedulers;
import ipcamera.CameraEditDialog;
import ipcamera.IpCameraStore;
import ipcamera.IpCameraStoreStarter;
import output.OutputControlPanel;
import sources.CameraSource;
import sources.ImageSource;
import sources.IpCameraSource;
import sources.MediaSource;
import sources.MovieSource;
import sources.RemoteDeviceSource;
import storage.RtmpHostStore;
import youtube.YoutubeAccountController;
import youtube.YoutubeFragment;
import ui.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.inject.Inject;

/**
 * The main screen. Hosts the preview, the button panes and the output panel (its central button
 * starts a recording, takes a snapshot or opens the broadcast targets here), and passes what only
 * an activity knows to the app-wide holders: its lifecycle to EncoderConfig (outputs stop themselves on Destroyed),
 * permission results to ContextHolder, display metrics and orientation to ScreenHelper, itself to
 * ListenerHub and to the keyboard-height popup, and it starts the IP-camera store. Once the preview
 * has its GL context, the first box gets the back camera; the preview's pane events come back here:
 * a box's menu opens on its menu icon or on an empty box, a swipe up opens the effects panel in the
 * drawer. The settings button opens the settings in the drawer; Back goes to the drawer's panel
 * first. The "+" button shows the picture-in-picture box; the play/pause button beside the top
 * pane plays or pauses the live source.
 * Fields are package-private so that MainActivityFieldSetters can set them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Subscription that swaps the call screen fragment as the call manager's state changes;
     * disposed in onDestroy.
     */
    private Disposable callScreens;
    @Inject CameraIdSelector cameraSelector;
    @Inject ScreenHelper displayInfo;
    @Inject EglContextProvider rendererHost;
    @Inject EncoderConfig lifecycleHelper;
    @Inject ContextHolder contextHolder;
    @Inject AppSettings appSettings;
    @Inject IpCameraStore ipCameraStore;
    @Inject KeyboardHeightProvider keyboardHeightProvider;
    @Inject ListenerHub eventBus;
    @Inject RemoteClient remoteClient;
    @Inject CameraController sourceManager;
    @Inject PreviewController previewManager;
    @Inject OutputManager outputManager;
    @Inject PhotoCapture photoCapture;
    /**
     * Used here only to play the shutter sound after a photo request.
     */
    @Inject TextureBinding soundPlayer;
    @Inject FacebookLiveManager facebookLiveManager;
    @Inject YoutubeAccountController youtubeAccountController;
    @Inject FcmMessageHandler pushHandler;
    /** A "connect as source" push while this activity lives: confirmed by the user or started, as the settings say. */
    private Disposable deviceRequests;

    private ExpandButtonController expandButtonController;
    private CallControlsLayout callControls;
    private DrawerLayout drawer;
    /**
     * Built with the activity and added once in onCreate with commitNow, so openPanel can give it
     * content right away.
     */
    private final CustomDialogPanel customPanel = new CustomDialogPanel();
    private PopupMenu popupMenu;
    private TopButtonsController topButtons;
    private RemoteControlMenu remoteMenu;
    /** What the system picker's Uri becomes, in which box. */
    private Function<Uri, MediaSource> pickedSource;
    /**
     * The box that receives the system picker's result; it is set together with pickedSource just
     * before the picker launches.
     */
    private Item pickTarget;
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity starts. A cancelled pick returns a null Uri and changes
     * nothing.
     */
    private final ActivityResultLauncher<String> systemPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> { if (uri != null) setSource(pickedSource.apply(uri), pickTarget); });
    private OutputControlPanel outputPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because every injected field used below is null until this call.
        Injector.registerMainActivity(this);
        // The socket is held while the activity lives, so a call's invitation reaches it at any time.
        remoteClient.acquire();
        setContentView(R.layout.activity_start_main);
        eventBus.bindContext(this);
        IpCameraStoreStarter.startStore(ipCameraStore, getApplicationContext());
        // Detached in onDestroy.
        keyboardHeightProvider.attach(this);

        // Metrics and orientation are published here, before the controllers below read
        // displayInfo.getOrientation().
        updateDisplay();
        LinearLayout rightPane = findViewById(R.id.right_buttons_pane);
        expandButtonController = new ExpandButtonController(rightPane, displayInfo.getOrientation());
        ConstraintLayout leftPane = findViewById(R.id.left_buttons_pane);
        callControls = new CallControlsLayout(leftPane, displayInfo.getOrientation());
        callControls.getSettingsButton().setOnClickListener(view -> openPanel(SettingsFragment.getSettingsId(), SettingsFragment::new));
        callControls.getContactsButton().setOnClickListener(view -> openContacts());
        drawer = findViewById(R.id.drawer);
        drawer.setListener(new PanelListener());
        // commitNow attaches customPanel synchronously, before any button click can reach
        // openPanel.
        getSupportFragmentManager().beginTransaction().add(R.id.custom_panel, customPanel).commitNow();
        popupMenu = new PopupMenu(findViewById(R.id.activity_start_main_content_view));
        topButtons = new TopButtonsController(this, findViewById(R.id.activity_start_main_content_view), displayInfo.getOrientation());
        topButtons.refresh();
        remoteMenu = new RemoteControlMenu(new ViewModelProvider(this), this, findViewById(R.id.activity_start_main_content_view));
        // The anchor is read again on every tap, so the menu follows the button wherever the
        // current orientation has put it.
        topButtons.getRemoteButton().setOnClickListener(view -> {
            remoteMenu.setAnchor(topButtons.getRemoteButtonBounds());
            remoteMenu.toggle();
        });
        // Comes from the same activity-scoped store as the providers handed to remoteMenu and
        // outputPanel.
        MainViewModel mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        mainViewModel.bindPreviewBoxes();
        Button microphone = findViewById(R.id.microphone_button);
        microphone.setOnClickListener(view -> mainViewModel.toggleMicrophone());
        // Muted shows the "off" label, and any other state shows the "on" label.
        mainViewModel.getMicLiveData().observe(this, state -> microphone.setText(
                state == MuteState.Muted ? R.string.main_microphone_off : R.string.main_microphone_on));
        // Each error the app counts reaches the user: the latest one's message.
        mainViewModel.getErrorCountLiveData().observe(this, count -> {
            // A count of zero, such as an initial value, shows nothing. Each change that LiveData
            // delivers shows only the newest message.
            if (count > 0) {
                Toast.makeText(this, mainViewModel.errorHandler.getLastMessage(this), Toast.LENGTH_LONG).show();
            }
        });
        // Delivered on the main thread because showCallScreen runs fragment transactions.
        callScreens = mainViewModel.videoCallManager.stateStream()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::showCallScreen);
        // Calls every controller created above, so it has to come after them. outputPanel is laid
        // out separately, in onConfigurationChanged.
        onOrientationChanged();
        // The panel's root is the content view's parent, not the constraint layout itself.
        ViewGroup root = (ViewGroup) findViewById(R.id.activity_start_main_content_view).getParent();
        // The panel restores what it saved in onSaveInstanceState; savedInstanceState is null on a
        // fresh start.
        outputPanel = new OutputControlPanel(savedInstanceState, new ViewModelProvider(this), this, root, this::onOutputAction);
        findViewById(R.id.switch_camera_button).setOnClickListener(view -> switchCamera());
        findViewById(R.id.open_pip_button).setOnClickListener(view -> previewManager.refreshLayers());
        Button playPause = findViewById(R.id.play_pause_button);
        playPause.setOnClickListener(view -> {
            // Nothing happens when no video source is active.
            if (mainViewModel.getActiveVideoSource().isPresent()) {
                mainViewModel.getActiveVideoSource().get().toggle();
            }
        });
        // Hide removes the button from the layout. Otherwise Play shows the play label, and any
        // other action shows the pause label.
        mainViewModel.getPipSourceState().observe(this, state -> {
            playPause.setVisibility(state.first == PlaybackAction.Hide ? View.GONE : View.VISIBLE);
            playPause.setText(state.first == PlaybackAction.Play ? R.string.main_play : R.string.main_pause);
        });
        previewManager.setCallback(new PreviewListener());
        // Only the first non-empty GL context counts, and firstElement ends the stream after it.
        // The back camera and any notification action therefore run once per activity instance,
        // and only after the renderer exists.
        rendererHost.observe().filter(Optional::isPresent).firstElement()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(context -> {
                    startCamera();
                    onNotificationAction(mainViewModel.videoCallManager);
                });
        // Pushes that arrive while the activity lives reach onDeviceRequest on the main thread,
        // which it needs because it may show a dialog.
        deviceRequests = pushHandler.getConnectAsDeviceRequests().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDeviceRequest);
    }

    /** The user confirms a device's request while the settings ask for it; otherwise it is accepted at once. */
    private void onDeviceRequest(ConnectAsDeviceRequest request) {
        // Declining only closes the dialog, and nothing is sent.
        if (appSettings.isRequireConfirmRequests()) {
            new AlertDialog.Builder(this).setTitle(R.string.device_request_title).setMessage(request.getDeviceName())
                    .setPositiveButton(R.string.device_request_accept, (dialog, which) -> acceptDeviceRequest(request))
                    .setNegativeButton(R.string.device_request_decline, null)
                    .show();
        } else {
            acceptDeviceRequest(request);
        }
    }

    /** Sends this device's video to the asking device, in the channel it named. */
    private void acceptDeviceRequest(ConnectAsDeviceRequest request) {
        // The Device is built from the request, and the channel the request named goes along as
        // the second argument.
        outputManager.startNewOutput(new Device(request), request.getChannelId());
    }

    /** A push notification's answer or accept opened this activity: it is done once the renderer the call and output draw from is up. */
    private void onNotificationAction(VideoCallManager calls) {
        // getIntent is the intent that created this activity; it is read once, when the renderer
        // first comes up.
        if (IncomingCallHeadsUpService.ACTION_ANSWER.equals(getIntent().getAction())) {
            calls.acceptCall();
        } else if (NotificationRequestReceiver.ACTION_ACCEPT.equals(getIntent().getAction())) {
            // The user's tap on accept is itself the confirmation, so isRequireConfirmRequests is
            // not consulted. The notification is cleared as the decline receiver would clear it.
            getSystemService(NotificationManager.class).cancel(AndroidNotifier.REQUEST_ID);
            acceptDeviceRequest(getIntent().getParcelableExtra(NotificationRequestReceiver.EXTRA_REQUEST));
        }
    }

    /** The incoming or outgoing call screen over everything while the call manager's event asks for it. */
    private void showCallScreen(Optional<CallEvent> event) {
        // At most one call screen exists. Any screen under the tag is removed first, then one is
        // added for an incoming or an outgoing initiation; any other event, or an empty one,
        // leaves no screen.
        androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentByTag("call_screen");
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (shown != null) {
            transaction.remove(shown);
        }
        if (event.isPresent() && event.get() instanceof IncomingCallInitiatedEvent) {
            transaction.add(android.R.id.content, new IncomingCallFragment(), "call_screen");
        } else if (event.isPresent() && event.get() instanceof OutgoingCallInitiatedEvent) {
            transaction.add(android.R.id.content, new OutgoingCallFragment(), "call_screen");
        }
        // Allowing state loss lets an event that arrives after onSaveInstanceState still change
        // the screen instead of throwing, though that change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private void startCamera() {
        // The preview's current box gets the back camera, through the same permission gate as any
        // other source.
        setSource(CameraSource.create(cameraSelector.getBackCameraId(), CameraType.BackCamera), previewManager.getCurrent());
    }

    private void setSource(MediaSource source, Item box) {
        // Only the permissions still denied are requested. A camera source whose permission is
        // already granted applies at once; otherwise the same source and box wait in a callback
        // until contextHolder hears the result through onRequestPermissionsResult.
        String[] denied = contextHolder.getDeniedPermissions(source.getPermissions());
        if (denied.length == 0) {
            sourceManager.applyConfig(source, box);
        } else {
            contextHolder.requestPermissions(this, denied, () -> sourceManager.applyConfig(source, box));
        }
    }

    /**
     * Opens a root screen in the drawer's custom panel.
     */
    private void openPanel(String tag, Callable<? extends ChildAwareFragment> root) {
        // The tag names the fragment in the support manager, and the Callable supplies the panel's
        // root screen.
        customPanel.setContentFragment(FragmentHelper.attachFragment(tag, getSupportFragmentManager(), drawer, root));
        drawer.openPanel(customPanel);
    }

    /**
     * The contact list, after the one-time notice that video calls are in beta.
     */
    private void openContacts() {
        if (appSettings.isVideoCallsNoticeShown()) {
            openPanel("contact_list_fragment", ContactListFragment::new);
        } else {
            // The notice is marked as seen before the dialog shows, so closing it without Continue
            // still counts, and the next tap goes straight to the list.
            appSettings.markVideoCallsNoticeShown();
            new AlertDialog.Builder(this).setMessage(R.string.video_calls_beta_notification)
                    .setPositiveButton(R.string.title_continue,
                            (dialog, which) -> openPanel("contact_list_fragment", ContactListFragment::new))
                    .show();
        }
    }

    /**
     * The licence dialog's "have a licence": a licence comes with a signed-in account, so the
     * login screen opens in the drawer.
     */
    public void openRemotePanelIfAdded() {
        openPanel("login_fragment_selection_fragment_id", LoginSelectionFragment::new);
    }

    private void toggleMenu(Item box) {
        // The same call shows and hides the menu, so a second tap on an empty box closes it.
        if (popupMenu.isShowing()) {
            popupMenu.dismiss();
        } else {
            popupMenu.show(box, menuItems(box));
        }
    }

    /**
     * A box's menu: a source from an image, a video file, a new IP camera, another device or the
     * back camera, editing the box's IP camera, and removing the box's source.
     */
    private List<PopupMenu.MenuItem> menuItems(Item box) {
        // The list is built anew each time the menu shows, so the edit and remove entries match
        // the box's source at that moment.
        List<PopupMenu.MenuItem> items = new ArrayList<>();
        items.add(menuItem(R.string.menu_image, R.drawable.ic_snapshot,
                () -> pickMedia(box, "image/*", ImagePickerDialog::new, ImageSource::new)));
        items.add(menuItem(R.string.menu_video, R.drawable.ic_record_video_small,
                () -> pickMedia(box, "video/*", VideoPickerDialog::new, MovieSource::new)));
        items.add(menuItem(R.string.menu_ip_camera, R.drawable.ic_remote_ip_camera_normal,
                () -> new CameraEditDialog(this, ipCameraStore, null, () -> setSource(new IpCameraSource(
                        ipCameraStore.getCameras().get(ipCameraStore.getCameras().size() - 1)), box)) {}.show()));
        items.add(menuItem(R.string.menu_device, R.drawable.ic_remote_mobile_normal,
                () -> new SelectTargetDeviceDialog(this, device -> {
                    // A null device is ignored.
                    if (device != null) setSource(new RemoteDeviceSource(device), box);
                },
                        R.string.menu_device, R.string.sd_no_devices, R.string.sd_connect).show()));
        items.add(menuItem(R.string.menu_camera, R.drawable.ic_remote_webcam_normal, () -> setSource(
                CameraSource.create(cameraSelector.getBackCameraId(), CameraType.BackCamera), box)));
        ActiveSource shown = box.currentSource();
        // The edit entry appears only when the box's current source context is an IpCameraSource.
        if (shown != null && shown.getContext() instanceof IpCameraSource) {
            IpCameraStore.IpCamera camera = ((IpCameraSource) shown.getContext()).getIpCameraDescriptor();
            items.add(menuItem(R.string.menu_edit_ip_camera, R.drawable.ic_remote_ip_camera_normal,
                    () -> editCamera(camera, box)));
        }
        if (box.hasSource()) {
            // Removal goes through setOptions(box), the same call editCamera uses to empty the
            // box.
            items.add(menuItem(R.string.menu_remove_source, R.drawable.ic_delete, () -> sourceManager.setOptions(box)));
        }
        return items;
    }

    /**
     * The box lets the camera go while its dialog is open (a source is keyed by its camera, whose
     * URL an edit changes), and shows it again, as edited, unless it was removed.
     */
    private void editCamera(IpCameraStore.IpCamera camera, Item box) {
        sourceManager.setOptions(box);
        // The save callback is empty, which leaves re-adding to the dismiss listener; that
        // listener runs however the dialog closes.
        new CameraEditDialog(this, ipCameraStore, camera, () -> {}) {}.setOnDismissListener(dialog -> {
            // A camera deleted in the dialog is no longer in the store, so the box stays empty.
            if (ipCameraStore.getCameras().contains(camera)) {
                setSource(new IpCameraSource(camera), box);
            }
        }).show();
    }

    private PopupMenu.MenuItem menuItem(int title, int icon, Runnable action) {
        // Every entry dismisses the menu before its action runs, so any dialog the action opens
        // does not appear under the menu.
        return new PopupMenu.MenuItem(title, icon, view -> {
            popupMenu.dismiss();
            action.run();
        });
    }

    /**
     * The app's own picker, or the system's when the simplified picker is set.
     */
    private void pickMedia(Item box, String type, Function<MainActivity, MediaPickerDialog> dialog,
                           Function<Uri, MediaSource> source) {
        if (appSettings.isUseSimplifiedMediaPicker()) {
            // The source maker and the box are parked in fields because the launcher's callback
            // was registered at construction and cannot capture them.
            pickedSource = source;
            pickTarget = box;
            systemPicker.launch(type);
        } else {
            MediaPickerDialog picker = dialog.apply(this);
            // This picker's listener captures the box and source maker directly, so it needs no
            // fields.
            picker.setListener(uri -> setSource(source.apply(uri), box));
            picker.show();
        }
    }

    /**
     * The output panel's central button, pressed while no output of that type runs.
     */
    private void onOutputAction(OutputType type) {
        // Only Video, Photo and LiveStream act; any other type does nothing.
        if (type == OutputType.Video) {
            outputManager.startDefaultOutput();
        } else if (type == OutputType.Photo) {
            photoCapture.takePhoto();
            // The shutter sound plays right after the capture request.
            soundPlayer.playShutter();
        } else if (type == OutputType.LiveStream) {
            new SelectBroadcastTargetDialog(this, new BroadcastTargetListener()).show();
        }
    }

    /**
     * The control of the live box's source, when it has one: a camera switches and zooms.
     */
    private SourceControl liveSourceControl() {
        // The current box is read each time, so the control follows the live box as it changes. A
        // source that is not a SourceControl yields null, and callers then do nothing.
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

    /**
     * Back goes to the panel open in the drawer first: the panel's own back (cancel a sign-in, close
     * a child screen) or, when it has none left, closing the drawer. With no panel open the
     * activity's default applies.
     */
    @Override
    public void onBackPressed() {
        // True means the open panel handled Back itself, so nothing else runs.
        if (drawer.onBackPressed()) {
            return;
        }
        if (drawer.getOpenedPanel() != null) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display data is republished first because onOrientationChanged and setLayout read
        // displayInfo.getOrientation().
        updateDisplay();
        onOrientationChanged();
        outputPanel.setLayout(displayInfo.getOrientation());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState handed to OutputControlPanel in onCreate.
        outputPanel.saveState(outState);
    }

    private void onOrientationChanged() {
        expandButtonController.onOrientationChanged(displayInfo.getOrientation());
        callControls.setOrientation(displayInfo.getOrientation());
        drawer.onOrientationChanged(displayInfo.getOrientation());
        popupMenu.updateOrientation(displayInfo.getOrientation());
        topButtons.setOrientation(displayInfo.getOrientation());
        placePlayPause(displayInfo.getOrientation());
        // The remote menu is rebuilt for the new layout and then closed, since the button it hangs
        // from has moved.
        remoteMenu.rebuild(displayInfo.getOrientation());
        remoteMenu.hide();
    }

    /**
     * The play/pause button is the top buttons pane's neighbour wherever TopButtonsController puts
     * the pane: before its row at the top in portrait, above its column at the start edge in
     * landscape.
     */
    private void placePlayPause(Orientation orientation) {
        ConstraintLayout content = findViewById(R.id.activity_start_main_content_view);
        ConstraintSet constraints = new ConstraintSet();
        // Cloning keeps every other view's constraints, so only the play/pause button's edges
        // change.
        constraints.clone(content);
        int spacing = getResources().getDimensionPixelSize(R.dimen.lb_button_spacing);
        switch (orientation) {
            case PORTRAIT:
                // Edges used by the other orientation are cleared first, so switching back and
                // forth never leaves both sets; portrait drops the START and BOTTOM that landscape
                // connected.
                constraints.clear(R.id.play_pause_button, ConstraintSet.START);
                constraints.clear(R.id.play_pause_button, ConstraintSet.BOTTOM);
                constraints.connect(R.id.play_pause_button, ConstraintSet.END, R.id.top_buttons_pane, ConstraintSet.START, spacing);
                constraints.connect(R.id.play_pause_button, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                        getResources().getDimensionPixelSize(R.dimen.lb_panel_margin));
                break;
            case LANDSCAPE:
                constraints.clear(R.id.play_pause_button, ConstraintSet.END);
                constraints.clear(R.id.play_pause_button, ConstraintSet.TOP);
                constraints.connect(R.id.play_pause_button, ConstraintSet.START, R.id.top_buttons_pane, ConstraintSet.START);
                constraints.connect(R.id.play_pause_button, ConstraintSet.BOTTOM, R.id.top_buttons_pane, ConstraintSet.TOP, spacing);
                break;
            // Any other orientation applies nothing and keeps the current layout.
            default:
                return;
        }
        constraints.applyTo(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes after super and pauses before super, so lifecycleHelper's active span sits
        // inside the activity's.
        lifecycleHelper.onResume();
    }

    @Override
    protected void onPause() {
        lifecycleHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions go first, so no call event or device request reaches the activity while it
        // is being torn down.
        deviceRequests.dispose();
        callScreens.dispose();
        // Per the class comment, outputs stop themselves once EncoderConfig sees Destroyed.
        lifecycleHelper.onDestroy();
        keyboardHeightProvider.detach();
        contextHolder.clearActivity();
        // Balances the acquire in onCreate. The heads-up service keeps its own hold, so a call's
        // socket can outlive this activity.
        remoteClient.release();
        super.onDestroy();
    }

    /**
     * The Facebook login and Google sign-in screens answer the activity they were started from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both controllers receive every result; nothing here chooses between them by request
        // code.
        facebookLiveManager.onActivityResult(requestCode, resultCode, data);
        youtubeAccountController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and the grant results go on, which is what decides the callbacks
        // queued by setSource.
        contextHolder.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void updateDisplay() {
        // Metrics are set before the orientation is published, so the published orientation comes
        // from the new metrics.
        displayInfo.updateMetrics(getResources().getDisplayMetrics());
        displayInfo.publishOrientation();
    }

    /**
     * Pane events of the preview: a tapped box goes live unless the licence keeps it locked (the
     * licence dialog opens then) or it is empty (its menu opens then, as on its menu icon), a pinch
     * that no box takes zooms the live source, a tap on the live picture goes to the live source,
     * and a swipe up opens the effects.
     */
    private class PreviewListener implements PreviewPaneView {
        @Override
        public boolean canDrop(Item item) {
            // A locked box is refused before anything else, even if it is empty.
            if (!item.isEnabled()) {
                new LicenseDialog(MainActivity.this).show();
                return false;
            }
            if (item.isEmpty()) {
                // An empty box still returns true, but nothing goes live; its menu opens instead.
                toggleMenu(item);
            } else if (item != previewManager.getSelected()) {
                // Only the pane's boxes go live; the picture-in-picture box stays where it is.
                previewManager.setSelected(item);
            }
            return true;
        }

        @Override
        public boolean canAccept(Item item) {
            toggleMenu(item);
            return true;
        }

        @Override
        public void onSwipe(Rotation rotation, Corner corner) {
            // Only UP acts, and the corner is ignored.
            if (rotation == Rotation.UP) {
                openPanel("effects_panel_fragment", EffectsPanelFragment::new);
            }
        }

        @Override
        public void setOpenFraction(float scale) {
            // The scale goes to the live source's setVolume; without a SourceControl it is
            // dropped.
            SourceControl control = liveSourceControl();
            if (control != null) {
                control.setVolume(scale);
            }
        }

        /**
         * These pane callbacks need no action on this screen.
         */
        @Override public void open() {}
        @Override public void refresh() {}
        @Override public void toggle() {}
        @Override public void reset() {}
        @Override public void pause() {}
        @Override public void onClose() {}

        /**
         * A tap on the live picture goes to the live source (a playing video offers its pause
         * button then).
         */
        @Override
        public boolean isInHideZone(float x, float y) {
            // The live source decides whether the touch is taken; with no source the answer is
            // false.
            ActiveSource source = previewManager.getCurrent().currentSource();
            return source != null && source.onTouch(x, y);
        }

        @Override public void onStateChanged(Item item) {}
        @Override
        public void onStateChange(PaneState paneState) {
            // runOnUiThread runs the update at once on the main thread and posts it from any other
            // thread.
            runOnUiThread(() -> outputPanel.updatePresetsIcon(paneState));
        }

        /**
         * The output panel rides on the edge of the preview pane.
         */
        @Override
        public void onBoundsChange(OrientedRect rect) {
            // The primary edge is truncated to whole pixels, so 412.7 becomes 412.
            runOnUiThread(() -> outputPanel.setScrollOffset((int) rect.getPrimaryEdge()));
        }
    }

    /**
     * The broadcast-target dialog's choice: NDI starts at once; YouTube and Facebook open their
     * screens, and a saved host, or none for a new one, the RTMP target screen in the drawer's
     * custom panel.
     */
    private class BroadcastTargetListener implements SelectBroadcastTargetDialog.TargetSelectionListener {
        @Override
        public void onPlatformSelected(PlatformType platform) {
            // Any other platform does nothing here.
            if (platform == PlatformType.ndi) {
                outputManager.startAltOutput();
            } else if (platform == PlatformType.youtube) {
                openPanel("youtube_fragment", YoutubeFragment::new);
            } else if (platform == PlatformType.facebook) {
                openPanel("facebook_fragment", FacebookStreamFragment::new);
            }
        }

        @Override
        public void onHostSelected(RtmpHostStore.RtmpHost host) {
            // The host is captured by the lambda, so the screen is built for that host; a null
            // host opens it for a new one.
            openPanel("custom_rtmp_target_fragment", () -> {
                RtmpTargetFragment fragment = new RtmpTargetFragment();
                fragment.setTarget(host);
                return fragment;
            });
        }
    }

    /**
     * Receives the drawer's slide and open/close events and ignores all of them.
     */
    private static class PanelListener implements PanelCallback {
        @Override public void onSlide(View panel, float slideOffset) {}
        @Override public void onPanelOpened(View panel) {}
        @Override public void onPanelClosed(View panel) {}
    }
}
