/*
 * Holds the single Dagger component for the process and offers static methods that pass an object
 * to the matching members-injection method of AppComponent. initialize must run before any other
 * method: it builds the component with the five modules and stores it in the static instance
 * field, and until then every forwarding call throws NullPointerException. Calling initialize
 * again replaces the component, so objects injected afterwards get a new set of singletons. The
 * compiler picks an overload by the argument's static type, and forwarders with different names
 * (inject, injectOutput, registerX) never compete with each other.
 */
package app.di2;

import app.di.AppModule;

import app.call.VideoCallInput;
import app.call.VideoCallManager;

//PENDING import capture.CameraSession;
//PENDING import capture.Encoder;

//PENDING import channels.Channel;

//PENDING import codec.CodecHolder;

import com.bravaren.manycam.ManyCamApplication;
import com.bravaren.manycam.account.AccountModule;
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

import di.providers.FactoryModule;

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

import app.effect.EffectRegistryFactory;
//PENDING import registry.ShaderHolder;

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

// Static entry points that inject dependencies through the shared AppComponent; init must run first.
public final class Injector {
    /**
     * Null until initialize runs. Every forwarding method dereferences it without a check.
     */
    private static Injector instance;

    /**
     * The singleton-scoped objects live inside this component, so they are shared only while this
     * Injector stays in the static field.
     */
    private final AppComponent component;

    /**
     * Private, so initialize is the only way to create the Injector.
     */
    private Injector(ManyCamApplication application) {
        // Dagger's build() throws IllegalStateException if a module it cannot construct itself is
        // missing. AppModule and AccountModule need the application, so they must be set here. The
        // three no-argument modules are also passed explicitly.
        DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
        builder.appModule(new AppModule(application));
        builder.accountModule(new AccountModule(application));
        builder.factoryModule(new FactoryModule());
        builder.renderModule(new RenderModule());
        builder.effectRegistryFactory(new EffectRegistryFactory());
        component = builder.build();
    }

    /**
     * Every forwarder below has the same precondition: initialize must already have run, or
     * instance is null.
     */
    public static void inject(EffectSelectorFragment effectSelectorFragment) {
        instance.component.registerEventListener(effectSelectorFragment);
    }

    /**
     * Picked at compile time when the argument's static type is VideoSource2. Dagger then fills
     * the members declared on VideoSource2 and its supertypes.
     */
    public static void inject(VideoSource2 videoSource2) {
        instance.component.registerStateListener(videoSource2);
    }

    /**
     * The fragment is created by Android, so it must call this before reading any injected field.
     */
    public static void inject(EffectsPanelFragment effectsPanelFragment) {
        instance.component.registerNotifier(effectsPanelFragment);
    }

    /**
     * A P2pSource reference resolves here rather than to injectBase, because differently named
     * methods never compete in overload resolution.
     */
    public static void inject(P2pSource p2pSource) {
        instance.component.registerRenderer(p2pSource);
    }

    /**
     * Forwards the fragment to its own injector on the component.
     */
    public static void inject(ObjectSelectorFragment objectSelectorFragment) {
        instance.component.registerFilter(objectSelectorFragment);
    }

    /**
     * Because of its distinct name, a call here always uses the BaseSource injector whatever the
     * runtime class of the object. Members declared only on a subclass stay unset.
     */
    public static void injectBase(BaseSource baseSource) {
        instance.component.registerSurfaceHolder(baseSource);
    }

    /**
     * Fragments are instantiated by the framework, so this is how the login fragment obtains its
     * dependencies after construction.
     */
    public static void inject(LoginFragment loginFragment) {
        instance.component.registerAudioSource(loginFragment);
    }

    public static void inject(ScreenHelper screenHelper) {
        instance.component.registerVideoSink(screenHelper);
    }

    /**
     * The view model is injected after construction, so its injected fields are unset until this
     * returns.
     */
    public static void inject(LoginViewModel loginViewModel) {
        instance.component.registerMediaTrack(loginViewModel);
    }

    /**
     * The distinct name keeps Mp4Recorder apart from injectOutput(BaseOutput), even if an
     * Mp4Recorder could also be passed as a BaseOutput.
     */
    public static void injectMp4Recorder(Mp4Recorder mp4Recorder) {
        instance.component.registerCameraHandler(mp4Recorder);
    }

    /**
     * Forwards the fragment to its own injector on the component.
     */
    public static void inject(LoginSelectionFragment loginSelectionFragment) {
        instance.component.registerPreviewCallback(loginSelectionFragment);
    }

    /**
     * An NdiOutput reference reaches this inject overload and not injectOutput, so members
     * declared on NdiOutput itself get filled.
     */
    public static void inject(NdiOutput ndiOutput) {
        instance.component.registerOverlayHandler(ndiOutput);
    }

    /**
     * Forwards the social login view model to its own injector on the component.
     */
    public static void inject(SocialLoginViewModel socialLoginViewModel) {
        instance.component.registerTransitionListener(socialLoginViewModel);
    }

    /**
     * OutputManager shares the singletons of the current component with every other object
     * injected since the last initialize.
     */
    public static void injectOutputManager(OutputManager outputManager) {
        instance.component.registerDeviceCallback(outputManager);
    }

    /**
     * A distinct method name rather than an inject overload. Callers must use this name to reach
     * the SignUpFragment injector.
     */
    public static void injectSignUpFragment(SignUpFragment signUpFragment) {
        instance.component.registerResourceLoader(signUpFragment);
    }

    /**
     * Overloaded with injectOutput(WebRtcOutputBase). An argument whose static type fits both
     * parameters, with neither parameter type more specific, does not compile as ambiguous.
     */
    public static void injectOutput(BaseOutput baseOutput) {
        instance.component.registerSettingsObserver(baseOutput);
    }

    /**
     * Forwards the sign-up view model to the component.
     */
    public static void injectSignUpViewModel(SignUpFragmentViewModel signUpViewModel) {
        instance.component.registerStreamObserver(signUpViewModel);
    }

    /**
     * Forwards the photo capture object to its own injector on the component.
     */
    public static void injectPhotoCapture(PhotoCapture photoCapture) {
        instance.component.registerTaskHandler(photoCapture);
    }

    /**
     * The argument type is OutputControlPanel even though the parameter is named outputFragment.
     */
    public static void inject(OutputControlPanel outputFragment) {
        instance.component.registerSessionHandler(outputFragment);
    }

    /**
     * Uses the RtmpOutput injector, so members declared on RtmpOutput are filled, unlike with
     * injectOutput(BaseOutput).
     */
    public static void injectRtmpOutput(RtmpOutput rtmpOutput) {
        instance.component.registerAlarmReceiver(rtmpOutput);
    }

    /**
     * Forwards the output view model to its own injector on the component.
     */
    public static void inject(OutputViewModel outputViewModel) {
        instance.component.registerUpdateChecker(outputViewModel);
    }

    public static void registerAnalyticsTracker(ChatDatabase chatDatabase) {
        instance.component.registerAnalyticsTracker(chatDatabase);
    }

    /**
     * Injects only the BaseRenderer-level members of whatever renderer is passed.
     */
    public static void inject(BaseRenderer baseRenderer) {
        instance.component.registerPermissionHandler(baseRenderer);
    }

//PENDING     public static void registerPlaybackCallback(Channel channel) {
//PENDING         instance.component.registerPlaybackCallback(channel);
//PENDING     }

    public static void injectMembers(Shader shader) {
        // Reachable only under the name injectMembers. There is no inject(Shader) overload.
        instance.component.registerDialogHandler(shader);
    }

//PENDING     public static void registerMenuHandler(MessageStore messageStore) {
//PENDING         instance.component.registerMenuHandler(messageStore);
//PENDING     }

    public static void inject(RemoteControlMenu remoteControlMenu) {
        // Forwards the remote control menu to its own injector on the component.
        instance.component.registerClipboardHandler(remoteControlMenu);
    }

    public static void registerInputHandler(FcmMessageHandler fcmMessageHandler) {
        // Forwards the FCM message handler to its own injector on the component.
        instance.component.registerInputHandler(fcmMessageHandler);
    }

    public static void inject(RemoteControlViewModel remoteControlViewModel) {
        // Forwards the remote control view model to its own injector on the component.
        instance.component.registerWindowListener(remoteControlViewModel);
    }

//PENDING     public static void registerTouchHandler(PreviewOverlay previewOverlay) {
//PENDING         instance.component.registerTouchHandler(previewOverlay);
//PENDING     }

//PENDING     public static void registerLicenseChecker(ShaderHolder shaderHolder) {
//PENDING         instance.component.registerLicenseChecker(shaderHolder);
//PENDING     }

    public static void injectMembers(ChannelSession channelSession) {
        // Shares the name injectMembers with the Shader forwarder. The compiler picks between them
        // by static argument type.
        instance.component.registerConnectionListener(channelSession);
    }

    public static void registerRecordingHandler(RtmpTargetFragment rtmpTargetFragment) {
        // Forwards the RTMP target fragment to its own injector on the component.
        instance.component.registerRecordingHandler(rtmpTargetFragment);
    }

//PENDING     public static void registerUploadHandler(WebRtcController webRtcController) {
//PENDING         instance.component.registerUploadHandler(webRtcController);
//PENDING     }

    public static void injectOutput(WebRtcOutputBase webRtcOutputBase) {
        // Fills only the members declared on WebRtcOutputBase and its supertypes.
        instance.component.registerFormatHandler(webRtcOutputBase);
    }

    public static void registerBitmapCache(MicrophoneRecorder microphoneRecorder) {
        // Forwards the MicrophoneRecorder to its own injector on the component.
        instance.component.registerBitmapCache(microphoneRecorder);
    }

    public static void registerLayoutHandler(WebRtcConnector webRtcConnector) {
        // Forwards the WebRTC connector to its own injector on the component.
        instance.component.registerLayoutHandler(webRtcConnector);
    }

    public static void inject(ListenerHub listenerHub) {
        // Forwards the ListenerHub to its own injector on the component.
        instance.component.registerThreadPool(listenerHub);
    }

    public static void injectConnector(RemoteConnector remoteConnector) {
        // A distinct name, so a RemoteConnector is never matched by an inject overload for another
        // type.
        instance.component.registerScreenHandler(remoteConnector);
    }

    public static void inject(ContextHolder contextHolder) {
        // Forwards the ContextHolder to its own injector on the component.
        instance.component.registerImageLoader(contextHolder);
    }

    public static void registerNetworkMonitor(SignalingClient signalingClient) {
        // Forwards the SignalingClient to its own injector on the component.
        instance.component.registerNetworkMonitor(signalingClient);
    }

    public static void inject(AppLoader appLoader) {
        // Forwards the AppLoader to its own injector on the component.
        instance.component.registerGestureHandler(appLoader);
    }

    public static void inject(StorageRegistry storageRegistry) {
        // Forwards the StorageRegistry to its own injector on the component.
        instance.component.registerPowerHandler(storageRegistry);
    }

    public static void inject(ContactRepository contactRepository) {
        // Forwards the ContactRepository to its own injector on the component.
        instance.component.registerShortcutHandler(contactRepository);
    }

//PENDING     public static void registerStorageHandler(StorageHandler storageHandler) {
//PENDING         instance.component.registerStorageHandler(storageHandler);
//PENDING     }

//PENDING     public static void registerSyncHandler(SyncHolder syncHolder) {
//PENDING         instance.component.registerSyncHandler(syncHolder);
//PENDING     }

//PENDING     public static void registerBackupHandler(FeatureRegistry featureRegistry) {
//PENDING         instance.component.registerBackupHandler(featureRegistry);
//PENDING     }

//PENDING     public static void registerCompressionHandler(CompressionHolder compressionHolder) {
//PENDING         instance.component.registerCompressionHandler(compressionHolder);
//PENDING     }

    public static void initialize(ManyCamApplication manyCamApplication) {
        // Replaces any earlier instance without a check. Objects injected before the call keep
        // references into the old graph, while later ones get the new graph's singletons.
        instance = new Injector(manyCamApplication);
    }

//PENDING     public static void registerUsageTracker(Tracker tracker) {
//PENDING         instance.component.registerUsageTracker(tracker);
//PENDING     }

//PENDING     public static void registerPushHandler(PushHandler pushHandler) {
//PENDING         instance.component.registerPushHandler(pushHandler);
//PENDING     }

//PENDING     public static void registerDownloader(Downloader downloader) {
//PENDING         instance.component.registerDownloader(downloader);
//PENDING     }

    public static void inject(LicenseDialog licenseDialog) {
        // Forwards the license dialog to its own injector on the component.
        instance.component.registerLifecycleObserver(licenseDialog);
    }

//PENDING     public static void registerCrashReporter(SessionHolder sessionHolder) {
//PENDING         instance.component.registerCrashReporter(sessionHolder);
//PENDING     }

    public static void inject(MainViewModel mainViewModel) {
        // Forwards the main view model to its own injector on the component.
        instance.component.registerAdProvider(mainViewModel);
    }

    public static void inject(j8.IncomingCallViewModel incomingCallViewModel) {
        // The parameter type is package-qualified because it is not imported. It selects the
        // incoming-call injector.
        instance.component.registerIncomingCall(incomingCallViewModel);
    }

    public static void inject(j8.OutgoingCallViewModel outgoingCallViewModel) {
        // Same pattern as the incoming-call overload. The two types differ, so the calls never
        // clash.
        instance.component.registerOutgoingCall(outgoingCallViewModel);
    }

//PENDING     public static void registerUpdateScheduler(UpdateScheduler updateScheduler) {
//PENDING         instance.component.registerUpdateScheduler(updateScheduler);
//PENDING     }


    public static void inject(DeviceListViewModel deviceListViewModel) {
        // The simple name here means app.topbar.DeviceListViewModel, which is imported. The
        // ui.settings type goes through injectDeviceListViewModel.
        instance.component.registerJobService(deviceListViewModel);
    }

//PENDING     public static void registerMetricsCollector(GraphCollector graphCollector) {
//PENDING         instance.component.registerMetricsCollector(graphCollector);
//PENDING     }

    public static void inject(StartViewModel startViewModel) {
        // Forwards the start view model to its own injector on the component.
        instance.component.registerAccountManager(startViewModel);
    }

//PENDING     public static void registerPrefsHandler(PrefsHolder prefsHolder) {
//PENDING         instance.component.registerPrefsHandler(prefsHolder);
//PENDING     }

    public static void inject(ManyCamApplication manyCamApplication) {
        // Reads instance, so it needs initialize to have run with the application first. The
        // required order is initialize, then this call with the same object.
        instance.component.attachApplication(manyCamApplication);
    }

//PENDING     public static void registerTelemetry(TelemetryHolder telemetryHolder) {
//PENDING         instance.component.registerTelemetry(telemetryHolder);
//PENDING     }

    public static void inject(FCMReceiverService fcmReceiverService) {
        // Services are created by Android, so this is how the FCM service gets its dependencies.
        instance.component.registerFcmService(fcmReceiverService);
    }

//PENDING     public static void registerDeepLinkHandler(DeepLinkHolder deepLinkHolder) {
//PENDING         instance.component.registerDeepLinkHandler(deepLinkHolder);
//PENDING     }

    public static void registerCallReceiver(IncomingCallBroadcastReceiver incomingCallBroadcastReceiver) {
        // Broadcast receivers are instantiated by the framework, so their members can only be
        // filled through a forwarder like this one.
        instance.component.registerCallReceiver(incomingCallBroadcastReceiver);
    }

//PENDING     public static void registerNotificationChannel(ChannelHolder channelHolder) {
//PENDING         instance.component.registerNotificationChannel(channelHolder);
//PENDING     }

    public static void registerHeadsUpService(IncomingCallHeadsUpService incomingCallHeadsUpService) {
        // Forwards the heads-up service to its own injector on the component.
        instance.component.registerHeadsUpService(incomingCallHeadsUpService);
    }

//PENDING     public static void registerAuthHandler(AuthHolder authHolder) {
//PENDING         instance.component.registerAuthHandler(authHolder);
//PENDING     }

    public static void registerRequestReceiver(NotificationRequestReceiver notificationRequestReceiver) {
        // Forwards the notification request receiver to its own injector on the component.
        instance.component.registerRequestReceiver(notificationRequestReceiver);
    }

    public static void inject(ConnectionSettingsViewModel connectionSettingsViewModel) {
        // Forwards the connection settings view model to its own injector on the component.
        instance.component.registerBillingHandler(connectionSettingsViewModel);
    }

    /**
     * Takes the ui.settings type by its qualified name because the simple name DeviceListViewModel
     * already refers to app.topbar.DeviceListViewModel here. The distinct method name keeps the
     * two apart at call sites.
     */
    public static void injectDeviceListViewModel(ui.settings.DeviceListViewModel deviceSettingsViewModel) {
        instance.component.registerSubscriptionHandler(deviceSettingsViewModel);
    }

    public static void registerMainActivity(MainActivity mainActivity) {
        // Forwards the main activity to its own injector on the component.
        instance.component.registerMainActivity(mainActivity);
    }

    public static void inject(SelectBroadcastTargetDialog selectBroadcastTargetDialog) {
        // Forwards the broadcast target dialog to its own injector on the component.
        instance.component.registerStartFragment(selectBroadcastTargetDialog);
    }

    public static void inject(SelectTargetDeviceDialog selectTargetDeviceDialog) {
        // Forwards the target device dialog to its own injector on the component.
        instance.component.registerStartScreen(selectTargetDeviceDialog);
    }

    public static void inject(ResolutionViewModel resolutionViewModel) {
        // Forwards the resolution view model to its own injector on the component.
        instance.component.registerOnboardingHandler(resolutionViewModel);
    }

    public static void injectContactsViewModel(ContactsViewModel contactsViewModel) {
        // Forwards the contacts view model to its own injector on the component.
        instance.component.registerConsentHandler(contactsViewModel);
    }

    public static void inject(PopupMenu popupMenu) {
        // Forwards the popup menu to its own injector on the component.
        instance.component.registerWidgetHandler(popupMenu);
    }

    public static void inject(SettingsViewModel settingsViewModel) {
        // Forwards the settings view model to its own injector on the component.
        instance.component.registerAdHandler(settingsViewModel);
    }

    public static void inject(OpenGLView openGLView) {
        // Forwards the OpenGL view to its own injector on the component.
        instance.component.registerGLView(openGLView);
    }

    public static void inject(SettingsToggleViewModel settingsToggleViewModel) {
        // Forwards the settings toggle view model to its own injector on the component.
        instance.component.registerThemeHandler(settingsToggleViewModel);
    }

//PENDING     public static void registerCameraSession(CameraSession cameraSession) {
//PENDING         instance.component.registerCameraSession(cameraSession);
//PENDING     }

//PENDING     public static void registerMediaCodec(CodecHolder codecHolder) {
//PENDING         instance.component.registerMediaCodec(codecHolder);
//PENDING     }

//PENDING     public static void registerEncoder(Encoder encoder) {
//PENDING         instance.component.registerEncoder(encoder);
//PENDING     }

    public static void injectTextureCache(TextureCache textureCache) {
        // Reachable only as injectTextureCache.
        instance.component.registerDecoder(textureCache);
    }

//PENDING     public static void registerFrameProcessor(RenderTarget renderTarget) {
//PENDING         instance.component.registerFrameProcessor(renderTarget);
//PENDING     }

    public static void injectComponent(GlComponent glComponent) {
        // Forwards the GlComponent to its own injector on the component.
        instance.component.registerAudioMixer(glComponent);
    }

    public static void registerVideoEncoder(MessageListFragment contactDetailFragment) {
        // Takes the same type as inject(MessageListFragment). The two component methods inject
        // identically, so either forwarder gives the same result.
        instance.component.registerVideoEncoder(contactDetailFragment);
    }

    public static void inject(PreviewBoxManager previewBoxManager) {
        // Forwards the preview box manager to its own injector on the component.
        instance.component.registerPipelineStage(previewBoxManager);
    }

    public static void registerSurfaceRenderer(ContactListViewModel contactListViewModel) {
        // Forwards the contact list view model to its own injector on the component.
        instance.component.registerSurfaceRenderer(contactListViewModel);
    }

    public static void inject(PreviewPane previewPane) {
        // Forwards the preview pane to its own injector on the component.
        instance.component.registerTextureHandler(previewPane);
    }

    public static void inject(ContactEditViewModel contactEditViewModel) {
        // Forwards the contact edit view model to its own injector on the component.
        instance.component.registerPixelBuffer(contactEditViewModel);
    }

    public static void inject(PreviewController previewController) {
        // Forwards the preview controller to its own injector on the component.
        instance.component.registerMixHandler(previewController);
    }

    public static void inject(MessageListFragment messageListFragment) {
        // Forwards the message list fragment to the component.
        instance.component.registerOverlayRenderer(messageListFragment);
    }

    public static void inject(VideoCallManager videoCallManager) {
        // Forwards the video call manager to its own injector on the component.
        instance.component.registerPreferenceStore(videoCallManager);
    }

    public static void inject(ContactDetailViewModel contactDetailViewModel) {
        // Forwards the contact detail view model to its own injector on the component.
        instance.component.registerSceneHandler(contactDetailViewModel);
    }

    public static void inject(VideoCallInput videoCallInput) {
        // Forwards the video call input to its own injector on the component.
        instance.component.registerCameraSettings(videoCallInput);
    }

    public static void inject(VerifyEmailDialog verifyEmailDialog) {
        // Forwards the verify email dialog to its own injector on the component.
        instance.component.registerMotionDetector(verifyEmailDialog);
    }

    public static void registerWatermarkHandler(IpCameraSource ipCameraSource) {
        // Overloaded with the CameraIdSelector version below. The static argument type decides
        // which one runs.
        instance.component.registerWatermarkHandler(ipCameraSource);
    }

    public static void inject(VerifyEmailViewModel verifyEmailViewModel) {
        // Forwards the verify email view model to its own injector on the component.
        instance.component.registerFilterChain(verifyEmailViewModel);
    }

//PENDING     public static void registerEffectHandler(ChannelSource channelSource) {
//PENDING         instance.component.registerEffectHandler(channelSource);
//PENDING     }

    public static void inject(WebApiClient webApiClient) {
        // From here on each forwarder calls an AppComponent overload named inject, so the
        // component method is chosen by parameter type alone.
        instance.component.inject(webApiClient);
    }

    public static void registerWatermarkHandler(CameraIdSelector cameraIdSelector) {
        // Shares its name with the IpCameraSource forwarder but ends in
        // AppComponent.inject(CameraIdSelector).
        instance.component.inject(cameraIdSelector);
    }

    public static void inject(ShaderEffectRenderer shaderEffectRenderer) {
        // Forwards the shader effect renderer to its own injector on the component.
        instance.component.inject(shaderEffectRenderer);
    }

    public static void inject(SocketConnection socketConnection) {
        // Forwards the socket connection to its own injector on the component.
        instance.component.inject(socketConnection);
    }

    public static void injectAccountManager(AccountManager accountManager) {
        // Forwards the account manager to its own injector on the component.
        instance.component.inject(accountManager);
    }

    public static void inject(StunHostsLoader stunHostsLoader) {
        // Forwards the STUN hosts loader to its own injector on the component.
        instance.component.inject(stunHostsLoader);
    }

    public static void inject(ManyCamBilling manyCamBilling) {
        // Forwards the billing object to its own injector on the component.
        instance.component.inject(manyCamBilling);
    }

    public static void injectJsonFetcher(JsonFetcher jsonFetcher) {
        // Forwards the JSON fetcher to its own injector on the component.
        instance.component.inject(jsonFetcher);
    }

    public static void injectDeviceRepository(DeviceRepository deviceRepository) {
        // Forwards the device repository to its own injector on the component.
        instance.component.inject(deviceRepository);
    }

    public static void injectChatManager(ChatManager chatManager) {
        // Forwards the chat manager to its own injector on the component.
        instance.component.inject(chatManager);
    }

    public static void inject(PushTokenSender pushTokenSender) {
        // Forwards the push token sender to its own injector on the component.
        instance.component.inject(pushTokenSender);
    }

    public static void inject(RemoteClient remoteClient) {
        // Forwards the remote client to its own injector on the component.
        instance.component.inject(remoteClient);
    }

    public static void injectSessionManager(SessionManager sessionManager) {
        // Forwards the session manager to its own injector on the component.
        instance.component.inject(sessionManager);
    }

    public static void inject(EffectRegistry effectRegistry) {
        // Forwards the EffectRegistry to its own injector on the component.
        instance.component.inject(effectRegistry);
    }

    public static void inject(RemoteConnection remoteConnection) {
        // Forwards the remote connection to its own injector on the component.
        instance.component.inject(remoteConnection);
    }

    public static void inject(FacebookStreamFragment facebookStreamFragment) {
        // Forwards the Facebook stream fragment to its own injector on the component.
        instance.component.inject(facebookStreamFragment);
    }

    public static void inject(ContactListFragment contactListFragment) {
        // Forwards the contact list fragment to its own injector on the component.
        instance.component.inject(contactListFragment);
    }

    public static void inject(ContactViewModel contactViewModel) {
        // Forwards the contact view model to its own injector on the component.
        instance.component.inject(contactViewModel);
    }

    public static void injectYoutubeFragment(YoutubeFragment youtubeFragment) {
        // Forwards the YouTube fragment to its own injector on the component.
        instance.component.inject(youtubeFragment);
    }

    public static void injectIpCameraStore(IpCameraStore ipCameraStore) {
        // Forwards the IP camera store to its own injector on the component.
        instance.component.inject(ipCameraStore);
    }
}
