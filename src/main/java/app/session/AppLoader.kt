/*
 * Startup routine. Constructing an AppLoader hands it to the injector, and its @Inject methods
 * receive dependencies as members-injection hooks. Some hooks only force a dependency to be
 * resolved. Others log the device id, queue effect loading and reload settings. create discards
 * the instance, so all the work happens during construction. javax.inject does not fix the order
 * in which these methods are called, so no hook should depend on another having run first.
 */
package app.session

import app.contacts.ChatManager
import app.contacts.ContactRepository
import app.contacts.DeviceInfo
import app.contacts.PushTokenSender
import app.di2.Injector
import app.effect.EffectRegistry
import app.logging.LoggerFacade
import com.bravaren.manycam.CommandType
import com.bravaren.manycam.ManyCamApplication
import javax.inject.Inject
import threading.ThreadPool

class AppLoader {
    init {
        Injector.inject(this)
    }

    @Inject
    fun handleLocalStorage(storage: ContactRepository) {
        // currently - do nothing
    }

    @Inject
    fun handleRemoteStorage(storage: ChatManager) {
        // currently - do nothing
    }

    @Inject
    fun handleSender(sender: PushTokenSender) {
        // currently - do nothing
    }

    @Inject
    fun logDeviceId(theDevice: DeviceInfo) {
        LoggerFacade.infoFormat(ManyCamApplication.TAG, "Device id: %s", *arrayOf(theDevice.id))
    }

    @Inject
    fun loadEffects(effects: EffectRegistry) {
        LoggerFacade.info(ManyCamApplication.TAG, "Loading effects...")

        // Effect loading is queued on the shared thread pool, so construction returns without
        // waiting for effects.load to finish.
        ThreadPool.getInstance().submitRunnable(CommandType.Helper.code) { effects.load() }
    }

    @Inject
    fun loadSettings(settings: AppSettings) {
        LoggerFacade.info(ManyCamApplication.TAG, "Loading settings...")

        // AppSettings already calls loadSettings from its own init, so this reads the stored
        // values a second time.
        settings.loadSettings()
    }

    companion object {
        fun create() {
            AppLoader()
        }

        @JvmStatic
        fun launch() {
            create()
        }
    }
}
