package di.providers;

import dagger.Module;
import dagger.Provides;

//PENDING import app.notification.NotificationService;
//PENDING import app.webapi.ContactsWebApi;
//PENDING import app.webapi.MessagesWebApi;
//PENDING import app.webapi.ProfileWebApi;
//PENDING import app.webapi.SettingsWebApi;

/**
 * Plain factories that create a new instance on every call, used by the provider factories below.
 */
@Module
public class FactoryModule
{
//PENDING 	@Provides
//PENDING 	ContactsWebApi createContactsWebApi()
//PENDING 	{
//PENDING 		return new ContactsWebApi();
//PENDING 	}

//PENDING 	@Provides
//PENDING 	NotificationService createNotificationService()
//PENDING 	{
//PENDING 		return new NotificationService();
//PENDING 	}

//PENDING 	@Provides
//PENDING 	MessagesWebApi createMessagesWebApi() {
//PENDING 		return new MessagesWebApi();
//PENDING 	}

//PENDING 	@Provides
//PENDING 	SettingsWebApi createSettingsWebApi() {
//PENDING 		return new SettingsWebApi();
//PENDING 	}

//PENDING 	@Provides
//PENDING 	ProfileWebApi createProfileWebApi() {
//PENDING 		return new ProfileWebApi();
//PENDING 	}
}
