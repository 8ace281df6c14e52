package app.di2;

import app.di.AppModule;

import app.call.VideoCallInput;
import app.call.VideoCallManager;

import capture.CameraSession;
import capture.Encoder;

import channels.Channel;

import codec.CodecHolder;

import com.bravaren.manycam.ManyCamApplication;
import com.bravaren.manycam.account.AccountModule;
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

import di.providers.FactoryModule;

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

import app.effect.EffectRegistryFactory;
import registry.ShaderHolder;

import app.scene.RemoteControlMenu;
import app.scene.RemoteControlViewModel;

import app.render2.RenderModule;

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

// Static entry points that inject dependencies through the shared AppComponent; init must run first.
public final class Injector {
    /**
     * Null until init runs. Every other static method dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private static Injector instance;

    private final AppComponent component;

    /**
     * These module instances are the ones the graph uses, and the application object goes to both
     * AppModule and AccountModule.
     */
    private Injector(ManyCamApplication application) {
        DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
        builder.appModule(new AppModule(application));
        builder.accountModule(new AccountModule(application));
        builder.factoryModule(new FactoryModule());
        builder.renderModule(new RenderModule());
        builder.effectRegistryFactory(new EffectRegistryFactory());
        component = builder.build();
    }

    /**
     * Like every register method below, this only forwards to the same-named component method.
     * Dagger injects the members of the argument's declared type, and the method name says nothing
     * about what gets injected. Calling it again on the same object injects again and reassigns
     * those members.
     */
    public static void registerEventListener(EffectSelectorFragment effectSelectorFragment) {
        instance.component.registerEventListener(effectSelectorFragment);
    }

    public static void registerStateListener(VideoSource2 videoSource2) {
        instance.component.registerStateListener(videoSource2);
    }

    public static void registerNotifier(EffectsPanelFragment effectsPanelFragment) {
        instance.component.registerNotifier(effectsPanelFragment);
    }

    public static void registerRenderer(P2pSource p2pSource) {
        instance.component.registerRenderer(p2pSource);
    }

    public static void registerFilter(ObjectSelectorFragment objectSelectorFragment) {
        instance.component.registerFilter(objectSelectorFragment);
    }

    /**
     * Dagger injects for the declared type BaseSource, so a subtype instance passed here gets only
     * the members of BaseSource and its supertypes.
     */
    public static void registerSurfaceHolder(BaseSource baseSource) {
        instance.component.registerSurfaceHolder(baseSource);
    }

    public static void registerAudioSource(LoginFragment loginFragment) {
        instance.component.registerAudioSource(loginFragment);
    }

    public static void registerVideoSink(ScreenHelper screenHelper) {
        instance.component.registerVideoSink(screenHelper);
    }

    public static void registerMediaTrack(LoginViewModel loginViewModel) {
        instance.component.registerMediaTrack(loginViewModel);
    }

    public static void registerCameraHandler(Mp4Recorder mp4Recorder) {
        instance.component.registerCameraHandler(mp4Recorder);
    }

    public static void registerPreviewCallback(LoginSelectionFragment loginSelectionFragment) {
        instance.component.registerPreviewCallback(loginSelectionFragment);
    }

    public static void registerOverlayHandler(NdiOutput ndiOutput) {
        instance.component.registerOverlayHandler(ndiOutput);
    }

    public static void registerTransitionListener(SocialLoginViewModel socialLoginViewModel) {
        instance.component.registerTransitionListener(socialLoginViewModel);
    }

    public static void registerDeviceCallback(OutputManager outputManager) {
        instance.component.registerDeviceCallback(outputManager);
    }

    public static void registerResourceLoader(SignUpFragment signUpFragment) {
        instance.component.registerResourceLoader(signUpFragment);
    }

    /**
     * Injection follows the declared type BaseOutput; members declared only in a subtype stay
     * unset.
     */
    public static void registerSettingsObserver(BaseOutput baseOutput) {
        instance.component.registerSettingsObserver(baseOutput);
    }

    public static void registerStreamObserver(SignUpViewModel signUpViewModel) {
        instance.component.registerStreamObserver(signUpViewModel);
    }

    public static void registerTaskHandler(PhotoCapture photoCapture) {
        instance.component.registerTaskHandler(photoCapture);
    }

    public static void registerSessionHandler(OutputFragment outputFragment) {
        instance.component.registerSessionHandler(outputFragment);
    }

    public static void registerAlarmReceiver(RtmpOutput rtmpOutput) {
        instance.component.registerAlarmReceiver(rtmpOutput);
    }

    public static void registerUpdateChecker(OutputViewModel outputViewModel) {
        instance.component.registerUpdateChecker(outputViewModel);
    }

    public static void registerAnalyticsTracker(ChatDatabase chatDatabase) {
        instance.component.registerAnalyticsTracker(chatDatabase);
    }

    /**
     * Injection follows the declared type BaseRenderer; members declared only in a subtype stay
     * unset.
     */
    public static void registerPermissionHandler(BaseRenderer baseRenderer) {
        instance.component.registerPermissionHandler(baseRenderer);
    }

    public static void registerPlaybackCallback(Channel channel) {
        instance.component.registerPlaybackCallback(channel);
    }

    public static void registerDialogHandler(Shader shader) {
        instance.component.registerDialogHandler(shader);
    }

    public static void registerMenuHandler(MessageStore messageStore) {
        instance.component.registerMenuHandler(messageStore);
    }

    public static void registerClipboardHandler(RemoteControlMenu remoteControlMenu) {
        instance.component.registerClipboardHandler(remoteControlMenu);
    }

    public static void registerInputHandler(FcmMessageHandler fcmMessageHandler) {
        instance.component.registerInputHandler(fcmMessageHandler);
    }

    public static void registerWindowListener(RemoteControlViewModel remoteControlViewModel) {
        instance.component.registerWindowListener(remoteControlViewModel);
    }

    public static void registerTouchHandler(PreviewOverlay previewOverlay) {
        instance.component.registerTouchHandler(previewOverlay);
    }

    public static void registerLicenseChecker(ShaderHolder shaderHolder) {
        instance.component.registerLicenseChecker(shaderHolder);
    }

    public static void registerConnectionListener(ChannelSession channelSession) {
        instance.component.registerConnectionListener(channelSession);
    }

    public static void registerRecordingHandler(RtmpTargetFragment rtmpTargetFragment) {
        instance.component.registerRecordingHandler(rtmpTargetFragment);
    }

    public static void registerUploadHandler(WebRtcController webRtcController) {
        instance.component.registerUploadHandler(webRtcController);
    }

    /**
     * Injection follows the declared type WebRtcOutputBase; members declared only in a subtype
     * stay unset.
     */
    public static void registerFormatHandler(WebRtcOutputBase webRtcOutputBase) {
        instance.component.registerFormatHandler(webRtcOutputBase);
    }

    public static void registerBitmapCache(MicrophoneRecorder microphoneRecorder) {
        instance.component.registerBitmapCache(microphoneRecorder);
    }

    public static void registerLayoutHandler(WebRtcConnector webRtcConnector) {
        instance.component.registerLayoutHandler(webRtcConnector);
    }

    public static void registerThreadPool(ListenerHub listenerHub) {
        instance.component.registerThreadPool(listenerHub);
    }

    public static void registerScreenHandler(RemoteConnector remoteConnector) {
        instance.component.registerScreenHandler(remoteConnector);
    }

    public static void registerImageLoader(ContextHolder contextHolder) {
        instance.component.registerImageLoader(contextHolder);
    }

    public static void registerNetworkMonitor(SignalingClient signalingClient) {
        instance.component.registerNetworkMonitor(signalingClient);
    }

    public static void registerGestureHandler(AppLoader appLoader) {
        instance.component.registerGestureHandler(appLoader);
    }

    public static void registerPowerHandler(StorageRegistry storageRegistry) {
        instance.component.registerPowerHandler(storageRegistry);
    }

    public static void registerShortcutHandler(ContactRepository contactRepository) {
        instance.component.registerShortcutHandler(contactRepository);
    }

    public static void registerStorageHandler(StorageHandler storageHandler) {
        instance.component.registerStorageHandler(storageHandler);
    }

    public static void registerSyncHandler(SyncHolder syncHolder) {
        instance.component.registerSyncHandler(syncHolder);
    }

    public static void registerBackupHandler(FeatureRegistry featureRegistry) {
        instance.component.registerBackupHandler(featureRegistry);
    }

    public static void registerCompressionHandler(CompressionHolder compressionHolder) {
        instance.component.registerCompressionHandler(compressionHolder);
    }

    /**
     * Must run before any other method here. A second call replaces the instance with a freshly
     * built graph, and objects injected earlier keep what the old graph gave them.
     */
    public static void init(ManyCamApplication manyCamApplication) {
        instance = new Injector(manyCamApplication);
    }

    public static void registerUsageTracker(Tracker tracker) {
        instance.component.registerUsageTracker(tracker);
    }

    public static void registerPushHandler(PushHandler pushHandler) {
        instance.component.registerPushHandler(pushHandler);
    }

    public static void registerDownloader(Downloader downloader) {
        instance.component.registerDownloader(downloader);
    }

    public static void registerLifecycleObserver(LicenseDialog licenseDialog) {
        instance.component.registerLifecycleObserver(licenseDialog);
    }

    public static void registerCrashReporter(SessionHolder sessionHolder) {
        instance.component.registerCrashReporter(sessionHolder);
    }

    public static void registerAdProvider(MainViewModel mainViewModel) {
        instance.component.registerAdProvider(mainViewModel);
    }

    public static void registerUpdateScheduler(UpdateScheduler updateScheduler) {
        instance.component.registerUpdateScheduler(updateScheduler);
    }


    public static void registerJobService(DeviceListViewModel deviceListViewModel) {
        instance.component.registerJobService(deviceListViewModel);
    }

    public static void registerMetricsCollector(GraphCollector graphCollector) {
        instance.component.registerMetricsCollector(graphCollector);
    }

    public static void registerAccountManager(StartViewModel startViewModel) {
        instance.component.registerAccountManager(startViewModel);
    }

    public static void registerPrefsHandler(PrefsHolder prefsHolder) {
        instance.component.registerPrefsHandler(prefsHolder);
    }

    /**
     * Works only after init. The graph was built around the application passed to init, while this
     * injects into whatever instance is given here.
     */
    public static void attachApplication(ManyCamApplication manyCamApplication) {
        instance.component.attachApplication(manyCamApplication);
    }

    public static void registerTelemetry(TelemetryHolder telemetryHolder) {
        instance.component.registerTelemetry(telemetryHolder);
    }

    public static void registerFcmService(FCMReceiverService fcmReceiverService) {
        instance.component.registerFcmService(fcmReceiverService);
    }

    public static void registerDeepLinkHandler(DeepLinkHolder deepLinkHolder) {
        instance.component.registerDeepLinkHandler(deepLinkHolder);
    }

    public static void registerCallReceiver(IncomingCallBroadcastReceiver incomingCallBroadcastReceiver) {
        instance.component.registerCallReceiver(incomingCallBroadcastReceiver);
    }

    public static void registerNotificationChannel(ChannelHolder channelHolder) {
        instance.component.registerNotificationChannel(channelHolder);
    }

    public static void registerHeadsUpService(IncomingCallHeadsUpService incomingCallHeadsUpService) {
        instance.component.registerHeadsUpService(incomingCallHeadsUpService);
    }

    public static void registerAuthHandler(AuthHolder authHolder) {
        instance.component.registerAuthHandler(authHolder);
    }

    public static void registerRequestReceiver(NotificationRequestReceiver notificationRequestReceiver) {
        instance.component.registerRequestReceiver(notificationRequestReceiver);
    }

    public static void registerBillingHandler(ConnectionSettingsViewModel connectionSettingsViewModel) {
        instance.component.registerBillingHandler(connectionSettingsViewModel);
    }

    public static void registerSubscriptionHandler(DeviceSettingsViewModel deviceSettingsViewModel) {
        instance.component.registerSubscriptionHandler(deviceSettingsViewModel);
    }

    public static void registerMainActivity(MainActivity mainActivity) {
        instance.component.registerMainActivity(mainActivity);
    }

    public static void registerStartFragment(SelectBroadcastTargetDialog selectBroadcastTargetDialog) {
        instance.component.registerStartFragment(selectBroadcastTargetDialog);
    }

    public static void registerStartScreen(SelectTargetDeviceDialog selectTargetDeviceDialog) {
        instance.component.registerStartScreen(selectTargetDeviceDialog);
    }

    public static void registerOnboardingHandler(ResolutionViewModel resolutionViewModel) {
        instance.component.registerOnboardingHandler(resolutionViewModel);
    }

    public static void registerConsentHandler(ContactsViewModel contactsViewModel) {
        instance.component.registerConsentHandler(contactsViewModel);
    }

    public static void registerWidgetHandler(PopupMenu popupMenu) {
        instance.component.registerWidgetHandler(popupMenu);
    }

    public static void registerAdHandler(SettingsViewModel settingsViewModel) {
        instance.component.registerAdHandler(settingsViewModel);
    }

    public static void registerGLView(OpenGLView openGLView) {
        instance.component.registerGLView(openGLView);
    }

    public static void registerThemeHandler(SettingsToggleViewModel settingsToggleViewModel) {
        instance.component.registerThemeHandler(settingsToggleViewModel);
    }

    public static void registerCameraSession(CameraSession cameraSession) {
        instance.component.registerCameraSession(cameraSession);
    }

    public static void registerMediaCodec(CodecHolder codecHolder) {
        instance.component.registerMediaCodec(codecHolder);
    }

    public static void registerEncoder(Encoder encoder) {
        instance.component.registerEncoder(encoder);
    }

    public static void registerDecoder(TextureCache textureCache) {
        instance.component.registerDecoder(textureCache);
    }

    public static void registerFrameProcessor(RenderTarget renderTarget) {
        instance.component.registerFrameProcessor(renderTarget);
    }

    public static void registerAudioMixer(GlComponent glComponent) {
        instance.component.registerAudioMixer(glComponent);
    }

    public static void registerVideoEncoder(ContactDetailFragment contactDetailFragment) {
        instance.component.registerVideoEncoder(contactDetailFragment);
    }

    public static void registerPipelineStage(PreviewBoxManager previewBoxManager) {
        instance.component.registerPipelineStage(previewBoxManager);
    }

    public static void registerSurfaceRenderer(ContactListViewModel contactListViewModel) {
        instance.component.registerSurfaceRenderer(contactListViewModel);
    }

    public static void registerTextureHandler(PreviewPane previewPane) {
        instance.component.registerTextureHandler(previewPane);
    }

    public static void registerPixelBuffer(ContactEditViewModel contactEditViewModel) {
        instance.component.registerPixelBuffer(contactEditViewModel);
    }

    public static void registerMixHandler(PreviewController previewController) {
        instance.component.registerMixHandler(previewController);
    }

    public static void registerOverlayRenderer(MessageListFragment messageListFragment) {
        instance.component.registerOverlayRenderer(messageListFragment);
    }

    public static void registerPreferenceStore(VideoCallManager videoCallManager) {
        instance.component.registerPreferenceStore(videoCallManager);
    }

    public static void registerSceneHandler(ContactDetailViewModel contactDetailViewModel) {
        instance.component.registerSceneHandler(contactDetailViewModel);
    }

    public static void registerCameraSettings(VideoCallInput videoCallInput) {
        instance.component.registerCameraSettings(videoCallInput);
    }

    public static void registerMotionDetector(VerifyEmailDialog verifyEmailDialog) {
        instance.component.registerMotionDetector(verifyEmailDialog);
    }

    public static void registerWatermarkHandler(IpCameraSource ipCameraSource) {
        instance.component.registerWatermarkHandler(ipCameraSource);
    }

    public static void registerFilterChain(VerifyEmailViewModel verifyEmailViewModel) {
        instance.component.registerFilterChain(verifyEmailViewModel);
    }

    public static void registerEffectHandler(ChannelSource channelSource) {
        instance.component.registerEffectHandler(channelSource);
    }
}
