/*
 * Static helpers that hand a component to the matching AppLoader method. For example, a DeviceInfo
 * goes to logDeviceId and an AppSettings goes to loadSettings. Each helper only forwards its two
 * arguments, with the provider as receiver and the component as argument.
 */
package app.session;

import app.contacts.ChatManager;
import app.contacts.ContactRepository;
import app.contacts.DeviceInfo;
import app.contacts.PushTokenSender;
import app.effect.EffectRegistry;

public final class Bindings {

    public static void bindDeviceInfo(AppLoader provider, DeviceInfo listener) {
        provider.logDeviceId(listener);
    }

    public static void bindContactRepository(AppLoader provider, ContactRepository listener) {
        provider.handleLocalStorage(listener);
    }

    public static void bindChatManager(AppLoader provider, ChatManager listener) {
        provider.handleRemoteStorage(listener);
    }

    public static void bindPushTokenSender(AppLoader provider, PushTokenSender listener) {
        provider.handleSender(listener);
    }

    public static void bindEffectRegistry(AppLoader provider, EffectRegistry listener) {
        provider.loadEffects(listener);
    }

    public static void bindSettingsListener(AppLoader provider, AppSettings listener) {
        provider.loadSettings(listener);
    }
}
