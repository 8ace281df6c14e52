package di.providers;

import app.notification.NotificationService;
import app.webapi.ContactsWebApi;
import app.webapi.MessagesWebApi;
import app.webapi.ProfileWebApi;
import app.webapi.SettingsWebApi;

/**
 * Plain factories that create a new instance on every call, used by the provider factories below.
 */
public class FactoryModule
{
	ContactsWebApi createContactsWebApi()
	{
		return new ContactsWebApi();
	}

	NotificationService createNotificationService()
	{
		return new NotificationService();
	}

	MessagesWebApi createMessagesWebApi() {
		return new MessagesWebApi();
	}

	SettingsWebApi createSettingsWebApi() {
		return new SettingsWebApi();
	}

	ProfileWebApi createProfileWebApi() {
		return new ProfileWebApi();
	}
}
