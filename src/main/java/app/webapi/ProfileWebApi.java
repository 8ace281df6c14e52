package app.webapi;

/**
 * The web API client that FactoryModule provides for the profile. Nothing in the code calls a
 * member of it: the profile's own calls (update_contact_profile, resend_link) are WebApi's.
 */
public class ProfileWebApi extends WebApiClient {
}
