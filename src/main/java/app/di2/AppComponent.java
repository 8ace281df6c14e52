/*
 * Declares the Dagger graph for the application. Five modules supply the bindings, and each void
 * single-argument method fills the @Inject fields and methods of the object passed to it. Injector
 * builds one instance of this component and forwards every object it is handed to the method for
 * that object's type. Because the component is @Singleton, singleton-scoped bindings live as long
 * as that one instance, so everything injected through it shares them. Dagger chooses the
 * injection by the parameter's declared type alone; the method names carry no meaning for it.
 */
package app.di2;

import app.di.AppModule;
import app.effect.EffectRegistryFactory;
import app.render2.RenderModule;
import com.bravaren.manycam.account.AccountModule;
import dagger.Component;
import di.providers.FactoryModule;
import javax.inject.Singleton;

import app.call.VideoCallInput;
import app.call.VideoCallManager;

//PENDING import capture.CameraSession;
//PENDING import capture.Encoder;

//PENDING import channels.Channel;

//PENDING import codec.CodecHolder;

import com.bravaren.manycam.ManyCamApplication;
import com.bravaren.manycam.service.FCMReceiverService;
import com.bravaren.manycam.remote.fcm.IncomingCallBroadcastReceiver;
import com.bravaren.manycam.remote.fcm.IncomingCallHeadsUpService;
import com.bravaren.manycam.remote.fcm.NotificationRequestReceiver;
import com.bravaren.manycam.ui.activity.start.MainActivity;
import com.bravaren.manycam.ui.activity.start.SelectBroadcastTargetDialog;
import com.bravaren.manycam.ui.activity.start.SelectTargetDeviceDialog;
import com.bravaren.manycam.ui.widgets.OpenGLView;
import com.bravaren.manycam.ui.widgets.PopupMenu;

import app.webapi.WebApiClient;
import app.source.CameraIdSelector;
import app.render.ShaderEffectRenderer;
import app.contacts.SocketConnection;
import app.contacts.AccountManager;
import app.contacts.StunHostsLoader;
import app.contacts.ManyCamBilling;
import app.contacts.JsonFetcher;
import app.contacts.DeviceRepository;
import app.contacts.ChatManager;
import app.contacts.PushTokenSender;
import app.contacts.RemoteClient;
import app.contacts.SessionManager;
import app.effect.EffectRegistry;
import app.webrtc.RemoteConnection;
import facebook.FacebookStreamFragment;
import contacts.ContactListFragment;
import contacts.ContactViewModel;
import youtube.YoutubeFragment;
import ipcamera.IpCameraStore;
import app.webrtc.RemoteConnector;
import app.webrtc.WebRtcConnector;

import contacts.ContactDetailViewModel;
import contacts.ContactEditViewModel;
import contacts.ContactListViewModel;
import contacts.MessageListFragment;
//PENDING import contacts.RenderTarget;
import contacts.VerifyEmailDialog;
import contacts.VerifyEmailViewModel;

//PENDING import core.AuthHolder;
//PENDING import core.ChannelHolder;
//PENDING import core.CompressionHolder;
//PENDING import core.DeepLinkHolder;
//PENDING import core.Downloader;
//PENDING import core.FeatureRegistry;
//PENDING import core.GraphCollector;
//PENDING import core.PrefsHolder;
//PENDING import core.SessionHolder;
//PENDING import core.SyncHolder;
//PENDING import core.TelemetryHolder;
//PENDING import core.Tracker;
//PENDING import core.UpdateScheduler;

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
import app.login.SignUpFragmentViewModel;
import app.login.SocialLoginViewModel;

//PENDING import messages.MessageStore;

import app.notification.FcmMessageHandler;

import output.OutputControlPanel;
import output.OutputViewModel;

import app.output.BaseOutput;
import app.output.Mp4Recorder;
import app.output.NdiOutput;
import app.output.OutputManager;
import app.output.PhotoCapture;
import app.output.RtmpOutput;

//PENDING import overlay.PreviewOverlay;

import app.preview.GlComponent;
import app.preview.PreviewBoxManager;
import app.preview.PreviewController;
import app.preview.PreviewPane;
import app.preview.TextureCache;

//PENDING import push.PushHandler;

//PENDING import registry.ShaderHolder;

import app.scene.RemoteControlMenu;
import app.scene.RemoteControlViewModel;

import app.contacts.ContactRepository;

import app.webrtc.WebRtcOutputBase;

import app.rtmp.target.RtmpTargetFragment;

import app.screen.ScreenHelper;

import app.session.AppLoader;

import ui.settings.ConnectionSettingsViewModel;
import ui.settings.ContactsViewModel;
import ui.settings.ResolutionViewModel;
import ui.settings.SettingsToggleViewModel;
import ui.settings.SettingsViewModel;

import app.signaling.SignalingClient;

import app.source.BaseSource;
//PENDING import source.ChannelSource;
import app.source.IpCameraSource;
import app.source.P2pSource;
import app.source.VideoSource2;

//PENDING import storage.StorageHandler;
import storage.StorageRegistry;

import app.topbar.DeviceListViewModel;
import app.topbar.LicenseDialog;
import app.topbar.MainViewModel;
import app.topbar.StartViewModel;

import app.webrtc.ChannelSession;
import app.session.ContextHolder;
import app.stream.ListenerHub;
import app.audio.MicrophoneRecorder;
//PENDING import webrtc.WebRtcController;

// Member-injection entry points of the application's dependency graph.
@Singleton
@Component(modules = {
        AppModule.class,
        AccountModule.class,
        FactoryModule.class,
        RenderModule.class,
        EffectRegistryFactory.class,
})
public interface AppComponent {
    // Injects the application object itself. Injector can reach this only after initialize has
    // built the component from that same application, so the application's own @Inject members are
    // filled after the graph exists.
    void attachApplication(ManyCamApplication manyCamViewActivity);

    // Each method here returns void and takes one argument, which is what makes Dagger treat it as
    // a members-injection method rather than a provision method that hands out a binding.
    void registerStreamObserver(SignUpFragmentViewModel signUpViewModel);

    /**
     * Each injectable member of a parameter type needs a binding in this graph, or code generation
     * fails.
     */
//PENDING     void registerDownloader(Downloader downloader);

    void registerMixHandler(PreviewController previewController);

    // Dagger fills only the @Inject members declared on WebRtcOutputBase and its supertypes. An
    // instance of a subclass passed here does not receive members that the subclass declares
    // itself.
    void registerFormatHandler(WebRtcOutputBase webRtcOutputBase);

    // Shader is injected after it has been constructed. It therefore needs no @Inject constructor,
    // but every @Inject field or method on it must still be satisfiable from the five modules.
    void registerDialogHandler(Shader shader);

    // Android instantiates services, receivers, activities and fragments itself. Types such as
    // this one can only get their dependencies through a members-injection method like this, not
    // through an @Inject constructor.
    void registerFcmService(FCMReceiverService fcmReceiverService);

    // Like its neighbours, the name says nothing about what gets injected. The StartViewModel
    // parameter type is what selects the injector.
    void registerAccountManager(StartViewModel startViewModel);

//PENDING     void registerStorageHandler(StorageHandler storageHandler);

    void registerOverlayRenderer(MessageListFragment messageListFragment);

    // The activity is created by the Android framework. Its @Inject members stay unset until this
    // method is called with the live instance.
    void registerMainActivity(MainActivity mainActivity);

    // OutputManager receives the same singleton-scoped objects as every other type injected
    // through this component instance.
    void registerDeviceCallback(OutputManager outputManager);

//PENDING     void registerCameraSession(CameraSession cameraSession);

    void registerWidgetHandler(PopupMenu popupMenu);

    // Any binding that ScreenHelper requests and that none of the listed modules or @Inject
    // constructors provide would stop the graph from building. The failure is not limited to this
    // method.
    void registerVideoSink(ScreenHelper screenHelper);

    // This dialog is created by the framework, so its fields are filled here after construction
    // rather than through its constructor.
    void registerStartScreen(SelectTargetDeviceDialog selectTargetDeviceDialog);

//PENDING     void registerEffectHandler(ChannelSource channelSource);

    void registerInputHandler(FcmMessageHandler fcmMessageHandler);

//PENDING     void registerNotificationChannel(ChannelHolder channelHolder);

    void registerEventListener(EffectSelectorFragment effectSelectorFragment);

    // Injector exposes this method as inject(StorageRegistry); callers never use the
    // registerPowerHandler name directly.
    void registerPowerHandler(StorageRegistry storageRegistry);

    // VideoCallManager is injected from the same graph as the call view models further down, so
    // singletons they both request are the same objects.
    void registerPreferenceStore(VideoCallManager videoCallManager);

//PENDING     void registerDeepLinkHandler(DeepLinkHolder deepLinkHolder);

    void registerNotifier(EffectsPanelFragment effectsPanelFragment);

    // Members-injection methods may be called more than once on the same object. Each call assigns
    // the @Inject members again from the graph.
    void registerSceneHandler(ContactDetailViewModel contactDetailViewModel);

    // The parameter type SettingsToggleViewModel alone decides which injector Dagger wires to this
    // method.
    void registerThemeHandler(SettingsToggleViewModel settingsToggleViewModel);

//PENDING     void registerMenuHandler(MessageStore messageStore);

    void registerLifecycleObserver(LicenseDialog licenseDialog);

    // ContactRepository gets its @Inject members here instead of through construction by the
    // graph.
    void registerShortcutHandler(ContactRepository contactRepository);

    // The dialog is created outside the graph, so this method is its only route to dependencies.
    void registerMotionDetector(VerifyEmailDialog verifyEmailDialog);

    // MainViewModel is reached through Injector.inject(MainViewModel).
    void registerAdProvider(MainViewModel mainViewModel);

    // Written with its package-qualified name because the type is not imported. The same holds for
    // the outgoing variant that follows.
    void registerIncomingCall(j8.IncomingCallViewModel incomingCallViewModel);

    // Paired with the incoming-call method above. The two parameter types differ, so each gets its
    // own injector.
    void registerOutgoingCall(j8.OutgoingCallViewModel outgoingCallViewModel);

//PENDING     void registerAuthHandler(AuthHolder authHolder);

    void registerOnboardingHandler(ResolutionViewModel resolutionViewModel);

//PENDING     void registerTouchHandler(PreviewOverlay previewOverlay);

    void registerTransitionListener(SocialLoginViewModel socialLoginViewModel);

    // Reached through Injector.inject(SelectBroadcastTargetDialog).
    void registerStartFragment(SelectBroadcastTargetDialog selectBroadcastTargetDialog);

    // VideoCallInput is reached through Injector.inject(VideoCallInput).
    void registerCameraSettings(VideoCallInput videoCallInput);

    // Injects the @Inject members declared on VideoSource2 and its supertypes.
    void registerStateListener(VideoSource2 videoSource2);

    // Kept separate from the VideoSource2 method. Injecting through BaseSource reaches only the
    // members declared on BaseSource and its supertypes, whatever the runtime class of the
    // argument.
    void registerSurfaceHolder(BaseSource baseSource);

    // SettingsViewModel gets its members filled by the same component as the other settings view
    // models.
    void registerAdHandler(SettingsViewModel settingsViewModel);

//PENDING     void registerPushHandler(PushHandler pushHandler);

    void registerCallReceiver(IncomingCallBroadcastReceiver incomingCallBroadcastReceiver);

    // OpenGLView is constructed outside the graph, so injection happens after construction.
    void registerGLView(OpenGLView openGLView);

//PENDING     void registerEncoder(Encoder encoder);

    void registerMediaTrack(LoginViewModel loginViewModel);

//PENDING     void registerMediaCodec(CodecHolder codecHolder);

    void registerRequestReceiver(NotificationRequestReceiver notificationRequestReceiver);

//PENDING     void registerLicenseChecker(ShaderHolder shaderHolder);

//PENDING     void registerMetricsCollector(GraphCollector graphCollector);

    void registerJobService(DeviceListViewModel deviceListViewModel);

//PENDING     void registerUpdateScheduler(UpdateScheduler updateScheduler);

//PENDING     void registerPrefsHandler(PrefsHolder prefsHolder);

//PENDING     void registerTelemetry(TelemetryHolder telemetryHolder);

    void registerHeadsUpService(IncomingCallHeadsUpService incomingCallHeadsUpService);

    // Base-type injection: a subclass of BaseOutput passed here gets only the @Inject members
    // declared at the BaseOutput level and above.
    void registerSettingsObserver(BaseOutput baseOutput);

    // The fragment is instantiated by Android, so its @Inject members must be filled before any of
    // them are read.
    void registerAudioSource(LoginFragment loginFragment);

    // MicrophoneRecorder is reached through Injector.registerBitmapCache.
    void registerBitmapCache(MicrophoneRecorder microphoneRecorder);

    // ContextHolder is reached through Injector.inject(ContextHolder).
    void registerImageLoader(ContextHolder contextHolder);

    // The parameter is named outputFragment but its type is OutputControlPanel. The type is what
    // Dagger uses.
    void registerSessionHandler(OutputControlPanel outputFragment);

//PENDING     void registerFrameProcessor(RenderTarget renderTarget);

//PENDING     void registerUsageTracker(Tracker tracker);

    void registerClipboardHandler(RemoteControlMenu remoteControlMenu);

//PENDING     void registerBackupHandler(FeatureRegistry featureRegistry);

    void registerPipelineStage(PreviewBoxManager previewBoxManager);

    // Reached through Injector.injectContactsViewModel.
    void registerConsentHandler(ContactsViewModel contactsViewModel);

    // PhotoCapture is reached through Injector.injectPhotoCapture.
    void registerTaskHandler(PhotoCapture photoCapture);

//PENDING     void registerPlaybackCallback(Channel channel);

    void registerScreenHandler(RemoteConnector remoteConnector);

    // Takes the same parameter type as registerOverlayRenderer, so both methods perform identical
    // member injection on a MessageListFragment.
    void registerVideoEncoder(MessageListFragment contactDetailFragment);

    // RtmpOutput is reached through Injector.injectRtmpOutput. The BaseOutput method above handles
    // only the base-level members.
    void registerAlarmReceiver(RtmpOutput rtmpOutput);

//PENDING     void registerSyncHandler(SyncHolder syncHolder);

    void registerSurfaceRenderer(ContactListViewModel contactListViewModel);

    // Mp4Recorder is reached through Injector.injectMp4Recorder.
    void registerCameraHandler(Mp4Recorder mp4Recorder);

    // BaseRenderer is injected as its declared type. Members declared on a subclass are not filled
    // by this method.
    void registerPermissionHandler(BaseRenderer baseRenderer);

    void registerWindowListener(RemoteControlViewModel remoteControlViewModel);

    void registerLayoutHandler(WebRtcConnector webRtcConnector);

    void registerThreadPool(ListenerHub listenerHub);

    // SignalingClient is reached through Injector.registerNetworkMonitor.
    void registerNetworkMonitor(SignalingClient signalingClient);

//PENDING     void registerUploadHandler(WebRtcController webRtcController);

    void registerAnalyticsTracker(ChatDatabase chatDatabase);

//PENDING     void registerCrashReporter(SessionHolder sessionHolder);

    void registerBillingHandler(ConnectionSettingsViewModel connectionSettingsViewModel);

    // ContactEditViewModel is reached through Injector.inject(ContactEditViewModel).
    void registerPixelBuffer(ContactEditViewModel contactEditViewModel);

    void registerOverlayHandler(NdiOutput ndiOutput);

    // AppLoader is reached through Injector.inject(AppLoader).
    void registerGestureHandler(AppLoader appLoader);

    void registerRecordingHandler(RtmpTargetFragment rtmpTargetFragment);

    void registerFilter(ObjectSelectorFragment objectSelectorFragment);

    void registerDecoder(TextureCache textureCache);

    // P2pSource gets its own injector, distinct from the BaseSource one.
    void registerRenderer(P2pSource p2pSource);

    void registerFilterChain(VerifyEmailViewModel verifyEmailViewModel);

    void registerTextureHandler(PreviewPane previewPane);

//PENDING     void registerCompressionHandler(CompressionHolder compressionHolder);

    void registerSubscriptionHandler(ui.settings.DeviceListViewModel deviceSettingsViewModel);

    // GlComponent is reached through Injector.injectComponent.
    void registerAudioMixer(GlComponent glComponent);

    void registerResourceLoader(SignUpFragment signUpFragment);

    // IpCameraSource is reached through Injector.registerWatermarkHandler(IpCameraSource).
    void registerWatermarkHandler(IpCameraSource ipCameraSource);

    void registerUpdateChecker(OutputViewModel outputViewModel);

    void registerPreviewCallback(LoginSelectionFragment loginSelectionFragment);

    // ChannelSession is reached through Injector.injectMembers(ChannelSession).
    void registerConnectionListener(ChannelSession channelSession);

    // The methods from here on are overloads of one name. Dagger allows this because each
    // parameter type selects its own injector.
    void inject(WebApiClient webApiClient);

    void inject(CameraIdSelector cameraIdSelector);

    void inject(ShaderEffectRenderer shaderEffectRenderer);

    void inject(SocketConnection socketConnection);

    void inject(AccountManager accountManager);

    void inject(StunHostsLoader stunHostsLoader);

    void inject(ManyCamBilling manyCamBilling);

    void inject(JsonFetcher jsonFetcher);

    void inject(DeviceRepository deviceRepository);

    void inject(ChatManager chatManager);

    void inject(PushTokenSender pushTokenSender);

    void inject(RemoteClient remoteClient);

    void inject(SessionManager sessionManager);

    // EffectRegistry is injected from a graph that also includes EffectRegistryFactory as a
    // module.
    void inject(EffectRegistry effectRegistry);

    void inject(RemoteConnection remoteConnection);

    void inject(FacebookStreamFragment facebookStreamFragment);

    void inject(ContactListFragment contactListFragment);

    void inject(ContactViewModel contactViewModel);

    void inject(YoutubeFragment youtubeFragment);

    // The last entry point. Adding a type requires a method here and a matching forwarder in
    // Injector.
    void inject(IpCameraStore ipCameraStore);
}
