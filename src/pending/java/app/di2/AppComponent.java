package app.di2;

import app.call.VideoCallInput;
import app.call.VideoCallManager;

import capture.CameraSession;
import capture.Encoder;

import channels.Channel;

import codec.CodecHolder;

import com.bravaren.manycam.ManyCamApplication;
import com.bravaren.manycam.remote.fcm.FCMReceiverService;
import com.bravaren.manycam.remote.fcm.IncomingCallBroadcastReceiver;
import com.bravaren.manycam.remote.fcm.IncomingCallHeadsUpService;
import com.bravaren.manycam.remote.fcm.NotificationRequestReceiver;
import com.bravaren.manycam.ui.activity.start.MainActivity;
import com.bravaren.manycam.ui.activity.start.SelectBroadcastTargetDialog;
import com.bravaren.manycam.ui.activity.start.SelectTargetDeviceDialog;
import com.bravaren.manycam.ui.widgets.OpenGLView;
import com.bravaren.manycam.ui.widgets.PopupMenu;

import app.webrtc.RemoteConnector;
import app.webrtc.WebRtcConnector;

import contacts.ContactDetailFragment;
import contacts.ContactDetailViewModel;
import contacts.ContactEditViewModel;
import contacts.ContactListViewModel;
import contacts.MessageListFragment;
import contacts.RenderTarget;
import contacts.VerifyEmailDialog;
import contacts.VerifyEmailViewModel;

import core.AuthHolder;
import core.ChannelHolder;
import core.CompressionHolder;
import core.DeepLinkHolder;
import core.Downloader;
import core.FeatureRegistry;
import core.GraphCollector;
import core.PrefsHolder;
import core.SessionHolder;
import core.SyncHolder;
import core.TelemetryHolder;
import core.Tracker;
import core.UpdateScheduler;

import app.db.ChatDatabase;

import app.effects.EffectSelectorFragment;
import app.effects.EffectsPanelFragment;
import app.effects.ObjectSelectorFragment;

import app.gl.BaseRenderer;
import app.gl.Shader;

import app.login.LoginFragment;
import app.login.LoginSelectionFragment;
import app.login.LoginViewModel;
import app.login.SignUpFragment;
import app.login.SignUpViewModel;
import app.login.SocialLoginViewModel;

import messages.MessageStore;

import app.notification.FcmMessageHandler;

import output.OutputFragment;
import output.OutputViewModel;

import app.output.BaseOutput;
import app.output.Mp4Recorder;
import app.output.NdiOutput;
import app.output.OutputManager;
import app.output.PhotoCapture;
import app.output.RtmpOutput;

import overlay.PreviewOverlay;

import app.preview.GlComponent;
import app.preview.PreviewBoxManager;
import app.preview.PreviewController;
import app.preview.PreviewPane;
import app.preview.TextureCache;

import push.PushHandler;

import registry.ShaderHolder;

import app.scene.RemoteControlMenu;
import app.scene.RemoteControlViewModel;

import app.contacts.ContactRepository;

import app.webrtc.WebRtcOutputBase;

import app.rtmp.target.RtmpTargetFragment;

import app.screen.ScreenHelper;

import app.session.AppLoader;

import ui.settings.ConnectionSettingsViewModel;
import ui.settings.ContactsViewModel;
import settings.DeviceSettingsViewModel;
import ui.settings.ResolutionViewModel;
import ui.settings.SettingsToggleViewModel;
import ui.settings.SettingsViewModel;

import app.signaling.SignalingClient;

import app.source.BaseSource;
import source.ChannelSource;
import app.source.IpCameraSource;
import app.source.P2pSource;
import app.source.VideoSource2;

import storage.StorageHandler;
import storage.StorageRegistry;

import topbar.DeviceListViewModel;
import app.topbar.LicenseDialog;
import app.topbar.MainViewModel;
import app.topbar.StartViewModel;

import app.webrtc.ChannelSession;
import app.session.ContextHolder;
import app.stream.ListenerHub;
import app.audio.MicrophoneRecorder;
import webrtc.WebRtcController;

// Member-injection entry points of the application's dependency graph.
public interface AppComponent {
    /**
     * Dagger generates DaggerAppComponent from this interface. Each void method with one argument
     * fills the injectable members of its parameter's declared type. Method and parameter names
     * are ignored by Dagger, so they do not describe what is injected.
     */
    void attachApplication(ManyCamApplication manyCamViewActivity);

    /**
     * Injector forwards to every method here by name, so renaming or removing one breaks its
     * forwarder at compile time.
     */
    void registerStreamObserver(SignUpViewModel signUpViewModel);

    /**
     * Each injectable member of a parameter type needs a binding in this graph, or code generation
     * fails.
     */
    void registerDownloader(Downloader downloader);

    void registerMixHandler(PreviewController previewController);

    /**
     * A subtype instance passed as WebRtcOutputBase gets only the members of WebRtcOutputBase and
     * its supertypes. A subtype with members of its own needs its own method.
     */
    void registerFormatHandler(WebRtcOutputBase webRtcOutputBase);

    void registerDialogHandler(Shader shader);

    void registerFcmService(FCMReceiverService fcmReceiverService);

    void registerAccountManager(StartViewModel startViewModel);

    void registerStorageHandler(StorageHandler storageHandler);

    void registerOverlayRenderer(MessageListFragment messageListFragment);

    void registerMainActivity(MainActivity mainActivity);

    void registerDeviceCallback(OutputManager outputManager);

    void registerCameraSession(CameraSession cameraSession);

    void registerWidgetHandler(PopupMenu popupMenu);

    void registerVideoSink(ScreenHelper screenHelper);

    void registerStartScreen(SelectTargetDeviceDialog selectTargetDeviceDialog);

    void registerEffectHandler(ChannelSource channelSource);

    void registerInputHandler(FcmMessageHandler fcmMessageHandler);

    void registerNotificationChannel(ChannelHolder channelHolder);

    void registerEventListener(EffectSelectorFragment effectSelectorFragment);

    void registerPowerHandler(StorageRegistry storageRegistry);

    void registerPreferenceStore(VideoCallManager videoCallManager);

    void registerDeepLinkHandler(DeepLinkHolder deepLinkHolder);

    void registerNotifier(EffectsPanelFragment effectsPanelFragment);

    void registerSceneHandler(ContactDetailViewModel contactDetailViewModel);

    void registerThemeHandler(SettingsToggleViewModel settingsToggleViewModel);

    void registerMenuHandler(MessageStore messageStore);

    void registerLifecycleObserver(LicenseDialog licenseDialog);

    void registerShortcutHandler(ContactRepository contactRepository);

    void registerMotionDetector(VerifyEmailDialog verifyEmailDialog);

    void registerAdProvider(MainViewModel mainViewModel);

    void registerAuthHandler(AuthHolder authHolder);

    void registerOnboardingHandler(ResolutionViewModel resolutionViewModel);

    void registerTouchHandler(PreviewOverlay previewOverlay);

    void registerTransitionListener(SocialLoginViewModel socialLoginViewModel);

    void registerStartFragment(SelectBroadcastTargetDialog selectBroadcastTargetDialog);

    void registerCameraSettings(VideoCallInput videoCallInput);

    void registerStateListener(VideoSource2 videoSource2);

    /**
     * Injection stops at BaseSource's members for any subtype instance passed here.
     */
    void registerSurfaceHolder(BaseSource baseSource);

    void registerAdHandler(SettingsViewModel settingsViewModel);

    void registerPushHandler(PushHandler pushHandler);

    void registerCallReceiver(IncomingCallBroadcastReceiver incomingCallBroadcastReceiver);

    void registerGLView(OpenGLView openGLView);

    void registerEncoder(Encoder encoder);

    void registerMediaTrack(LoginViewModel loginViewModel);

    void registerMediaCodec(CodecHolder codecHolder);

    void registerRequestReceiver(NotificationRequestReceiver notificationRequestReceiver);

    void registerLicenseChecker(ShaderHolder shaderHolder);

    void registerMetricsCollector(GraphCollector graphCollector);

    void registerJobService(DeviceListViewModel deviceListViewModel);

    void registerUpdateScheduler(UpdateScheduler updateScheduler);

    void registerPrefsHandler(PrefsHolder prefsHolder);

    void registerTelemetry(TelemetryHolder telemetryHolder);

    void registerHeadsUpService(IncomingCallHeadsUpService incomingCallHeadsUpService);

    /**
     * Injection stops at BaseOutput's members for any subtype instance passed here.
     */
    void registerSettingsObserver(BaseOutput baseOutput);

    void registerAudioSource(LoginFragment loginFragment);

    void registerBitmapCache(MicrophoneRecorder microphoneRecorder);

    void registerImageLoader(ContextHolder contextHolder);

    void registerSessionHandler(OutputFragment outputFragment);

    void registerFrameProcessor(RenderTarget renderTarget);

    void registerUsageTracker(Tracker tracker);

    void registerClipboardHandler(RemoteControlMenu remoteControlMenu);

    void registerBackupHandler(FeatureRegistry featureRegistry);

    void registerPipelineStage(PreviewBoxManager previewBoxManager);

    void registerConsentHandler(ContactsViewModel contactsViewModel);

    void registerTaskHandler(PhotoCapture photoCapture);

    void registerPlaybackCallback(Channel channel);

    void registerScreenHandler(RemoteConnector remoteConnector);

    void registerVideoEncoder(ContactDetailFragment contactDetailFragment);

    void registerAlarmReceiver(RtmpOutput rtmpOutput);

    void registerSyncHandler(SyncHolder syncHolder);

    void registerSurfaceRenderer(ContactListViewModel contactListViewModel);

    void registerCameraHandler(Mp4Recorder mp4Recorder);

    /**
     * Injection stops at BaseRenderer's members for any subtype instance passed here.
     */
    void registerPermissionHandler(BaseRenderer baseRenderer);

    void registerWindowListener(RemoteControlViewModel remoteControlViewModel);

    void registerLayoutHandler(WebRtcConnector webRtcConnector);

    void registerThreadPool(ListenerHub listenerHub);

    void registerNetworkMonitor(SignalingClient signalingClient);

    void registerUploadHandler(WebRtcController webRtcController);

    void registerAnalyticsTracker(ChatDatabase chatDatabase);

    void registerCrashReporter(SessionHolder sessionHolder);

    void registerBillingHandler(ConnectionSettingsViewModel connectionSettingsViewModel);

    void registerPixelBuffer(ContactEditViewModel contactEditViewModel);

    void registerOverlayHandler(NdiOutput ndiOutput);

    void registerGestureHandler(AppLoader appLoader);

    void registerRecordingHandler(RtmpTargetFragment rtmpTargetFragment);

    void registerFilter(ObjectSelectorFragment objectSelectorFragment);

    void registerDecoder(TextureCache textureCache);

    void registerRenderer(P2pSource p2pSource);

    void registerFilterChain(VerifyEmailViewModel verifyEmailViewModel);

    void registerTextureHandler(PreviewPane previewPane);

    void registerCompressionHandler(CompressionHolder compressionHolder);

    void registerSubscriptionHandler(DeviceSettingsViewModel deviceSettingsViewModel);

    void registerAudioMixer(GlComponent glComponent);

    void registerResourceLoader(SignUpFragment signUpFragment);

    void registerWatermarkHandler(IpCameraSource ipCameraSource);

    void registerUpdateChecker(OutputViewModel outputViewModel);

    void registerPreviewCallback(LoginSelectionFragment loginSelectionFragment);

    void registerConnectionListener(ChannelSession channelSession);
}
