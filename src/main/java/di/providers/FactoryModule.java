package di.providers;

import dagger.Module;
import dagger.Provides;

//PENDING import app.notification.NotificationService;
import app.webapi.ContactsWebApi;
import app.webapi.MessagesWebApi;
import app.webapi.ProfileWebApi;
import app.webapi.SettingsWebApi;

/**
 * Plain factories that create a new instance on every call, used by the provider factories below.
 */
@Module
public class FactoryModule
{
	@Provides
	ContactsWebApi createContactsWebApi()
	{
		return new ContactsWebApi();
	}

//PENDING 	@Provides
//PENDING 	NotificationService createNotificationService()
//PENDING 	{
//PENDING 		return new NotificationService();
//PENDING 	}

	@Provides
	MessagesWebApi createMessagesWebApi() {
		return new MessagesWebApi();
	}

	@Provides
	SettingsWebApi createSettingsWebApi() {
		return new SettingsWebApi();
	}

	@Provides
	ProfileWebApi createProfileWebApi() {
		return new ProfileWebApi();
	}
}
