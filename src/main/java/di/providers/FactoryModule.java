package di.providers;

import dagger.Module;
import dagger.Provides;

//PENDING import app.notification.NotificationService;
import app.webapi.ContactsWebApi;
import app.webapi.MessagesWebApi;
//PENDING import app.webapi.ProfileWebApi;
//PENDING import app.webapi.SettingsWebApi;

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

//PENDING 	@Provides
//PENDING 	SettingsWebApi createSettingsWebApi() {
//PENDING 		return new SettingsWebApi();
//PENDING 	}

//PENDING 	@Provides
//PENDING 	ProfileWebApi createProfileWebApi() {
//PENDING 		return new ProfileWebApi();
//PENDING 	}
}
