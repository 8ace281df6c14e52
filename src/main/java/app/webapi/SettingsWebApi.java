package app.webapi;

/**
 * The web API client that FactoryModule provides for the settings. Nothing in the code calls a
 * member of it: the setting the server keeps (receive_calls_in_background) goes with the push token
 * through WebApi.sendPushToken.
 */
public class SettingsWebApi extends WebApiClient {
}
