/*
 * Supplies the app-wide object graph to Dagger from the application object passed to the
 * constructor. Context, resources and preferences come straight from that object, and the other
 * services are created once per component through @Singleton. Providers that take parameters make
 * Dagger build those first: the source storage gets the EGL context provider, then serves as the
 * device list and as an input to the camera controller. Several unscoped providers hand back an
 * existing singleton under another interface, so the audio manager and the audio producer each
 * appear under two types while staying one instance.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import app.audio.AudioOutput
import app.audio.AudioSourceManager
import audio.AudioControl
import audiosource.AudioSource3
import audiosource.AudioSourceObserver
import app.call.VideoCallManager
import app.contacts.SessionManager
import app.contract.AuthFlow
import app.gl.EglContextProvider
import app.facebook.FacebookLiveManager
import app.media.ErrorHandler
import app.media.TextureBinding
import app.notification.BaseNotificationManager
import app.notification.AndroidNotifier
import app.output.OutputManager
import app.screen.ScreenHelper
import app.preview2.PreviewManager
import app.preview2.SourceStorage
import app.session.AppSettings
import app.session.ContextHolder
import app.session.EncoderConfig
//PENDING import app.source.SourceManager
import devices.CameraController
import devices.DeviceListProvider
//PENDING import app.timer.TimerSource
import com.bravaren.manycam.ManyCamApplication
import com.bravaren.manycam.data.audio.AudioOutputProducer
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider
import dagger.Module
import dagger.Provides
import ipcamera.IpCameraStore
import java.lang.ref.WeakReference
import javax.inject.Singleton
import storage.StorageRegistry
import youtube.YoutubeAccountController

@Module
class AppModule(private val mApplication: ManyCamApplication) {
    @Provides
    @Singleton
    fun provideContext(): Context {
        return mApplication
    }

    @Provides
    @Singleton
    fun provideWeakContext(): WeakReference<Context> {
        // Wraps the application's base context, not the application itself. Holders do not keep it
        // alive, so callers must check get() for null before use.
        return WeakReference<Context>(mApplication.baseContext)
    }

    @Provides
    @Singleton
    fun provideResources(): Resources {
        return mApplication.resources
    }

    @Provides
    @Singleton
    fun provideSharedPreferences(): SharedPreferences {
        // Every injected SharedPreferences is the object the application exposes through its
        // preferences property.
        return mApplication.preferences
    }

    @Provides
    @Singleton
    fun provideVideoCallManager(): TextureBinding {
        // The application is passed into TextureBinding; MainViewModel uses this type to play the
        // shutter sound after a photo.
        return TextureBinding(mApplication)
    }

    /**
     * OutputManager comes from elsewhere in the graph. DeviceListProvider resolves through
     * provideDeviceListProvider to the SourceStorage singleton, so Dagger builds that storage
     * before the notifier.
     */
    @Provides
    @Singleton
    fun provideSoundPlayer(
        context: Context,
        outputManager: OutputManager,
        sourceManager: DeviceListProvider,
        storage: SharedPreferences
    ): BaseNotificationManager {
        val sdkInt = Build.VERSION.SDK_INT
        return if (sdkInt >= 26) {
            AndroidNotifier(context, outputManager, sourceManager, storage)
        } else AndroidNotifier(context, outputManager, sourceManager, storage)
    }

    @Provides
    @Singleton
    fun provideImageCodec(): ErrorHandler {
        return ErrorHandler()
    }

    @Provides
    @Singleton
    fun provideNetworkClient(): ScreenHelper {
        return ScreenHelper()
    }

    @Provides
    @Singleton
    fun provideAudioEngine(): EncoderConfig {
        return EncoderConfig()
    }

    @Provides
    @Singleton
    fun provideVideoCodec(): FacebookLiveManager {
        return FacebookLiveManager()
    }

    @Provides
    @Singleton
    fun provideEventBus(): EglContextProvider {
        return EglContextProvider()
    }

    @Provides
    @Singleton
    fun provideNfcService(): ContextHolder {
        return ContextHolder()
    }

    @Provides
    @Singleton
    fun provideStreamRouter(): YoutubeAccountController {
        return YoutubeAccountController()
    }

    @Provides
    @Singleton
    fun provideFrameSource(): IpCameraStore {
        return IpCameraStore()
    }

    @Provides
    @Singleton
    fun provideBadgeView(): KeyboardHeightProvider {
        return KeyboardHeightProvider()
    }

    @Provides
    @Singleton
    fun provideAccessTokenProvider(): SessionManager {
        return SessionManager(mApplication)
    }

//PENDING     @Provides
//PENDING     @Singleton
//PENDING     fun provideBillingClient(): SourceManager {
//PENDING         return SourceManager()
//PENDING     }

    @Provides
    @Singleton
    fun provideAccountStore(): VideoCallManager {
        return VideoCallManager()
    }

    @Provides
    @Singleton
    fun provideVideoSources(): StorageRegistry {
        return StorageRegistry()
    }

    @Provides
    @Singleton
    fun provideSourceStorage(eglContextHolder: EglContextProvider): SourceStorage {
        // Built with the EglContextProvider singleton from provideEventBus, so this storage and
        // any other holder of that type share one provider instance.
        return SourceStorage(eglContextHolder)
    }

    /**
     * Unscoped, but it returns the SourceStorage singleton, so each DeviceListProvider injection
     * yields that same instance.
     */
    @Provides
    fun provideDeviceListProvider(sourceStorage: SourceStorage): DeviceListProvider {
        return sourceStorage
    }

    @Provides
    @Singleton
    fun provideCameraController(
        sourceStorage: SourceStorage,
        previewBoxProvider: AuthFlow,
        settings: AppSettings
    ): CameraController {
        // Returns a PreviewManager typed as CameraController. AuthFlow and AppSettings have no
        // provider in this module and must be bound elsewhere in the graph.
        return PreviewManager(sourceStorage, previewBoxProvider, settings)
    }

    /**
     * One audio mixer: the sources register with it, and the outputs' audio producer mixes its
     * tracks with the microphone.
     */
    @Provides
    @Singleton
    fun provideAudioSourceManager(errorHandler: ErrorHandler): AudioSourceManager {
        return AudioSourceManager(errorHandler)
    }

    @Provides
    fun provideAudioSource(manager: AudioSourceManager): AudioSource3 {
        // AudioSource3 and AudioSourceObserver both resolve to the one AudioSourceManager, so
        // registrations and observers reach the same object.
        return manager
    }

    @Provides
    fun provideAudioSourceObserver(manager: AudioSourceManager): AudioSourceObserver {
        return manager
    }

    @Provides
    @Singleton
    fun provideAudioOutputProducer(audioSource: AudioSource3, errorHandler: ErrorHandler): AudioOutputProducer {
        // Takes the AudioSource3 binding, which is the manager above, so the producer reads from
        // that manager. The ErrorHandler is the singleton from provideImageCodec.
        return AudioOutputProducer(audioSource, errorHandler)
    }

    @Provides
    fun provideAudioControl(producer: AudioOutputProducer): AudioControl {
        // AudioControl and AudioOutput both resolve to this one producer singleton, so mute
        // toggles and status reads go to the same object.
        return producer
    }

    @Provides
    fun provideAudioOutput(producer: AudioOutputProducer): AudioOutput {
        return producer
    }

//PENDING     @Provides
//PENDING     @Singleton
//PENDING     fun provideTimerSource(): TimerSource {
//PENDING         return TimerSource()
//PENDING     }
}
