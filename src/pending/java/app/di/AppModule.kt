package app.di

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import app.call.VideoCallManager
import app.contacts.SessionManager
import app.event.Bus
import app.facebook.FacebookLiveManager
import app.media.ErrorHandler
import app.media.TextureBinding
import app.notification.BaseNotificationManager
import app.notification.DefaultNotificationManager
import app.notification.OreoNotificationManager
import app.output.OutputManager
import app.screen.ScreenHelper
import app.session.ContextHolder
import app.session.EncoderConfig
import app.source.SourceManager
import devices.DeviceListProvider
import app.timer.TimerSource
import com.bravaren.manycam.ManyCamApplication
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
        // Wraps the base context, not the application itself, so holders of this reference do not
        // keep it strongly reachable.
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
        return mApplication.sharedPreferences
    }

    /**
     * The instance holds the application object, so it may live as long as the process.
     */
    @Provides
    @Singleton
    fun provideVideoCallManager(): TextureBinding {
        return TextureBinding(mApplication)
    }

    /**
     * The injected Context is the one from provideContext, so both notification variants get the
     * application object.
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
        // API 26 is where notification channels start; below it the default manager is used.
        return if (sdkInt >= 26) {
            OreoNotificationManager(context, outputManager, sourceManager, storage)
        } else DefaultNotificationManager(context, outputManager, sourceManager, storage)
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
    fun provideEventBus(): Bus {
        return Bus()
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

    @Provides
    @Singleton
    fun provideBillingClient(): SourceManager {
        return SourceManager()
    }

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
    fun provideTimerSource(): TimerSource {
        return TimerSource()
    }
}
