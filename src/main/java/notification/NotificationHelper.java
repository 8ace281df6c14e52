/*
 * An injectable class with only an @Inject no-argument constructor, so the graph can create it
 * without bindings; it holds no state.
 */
package notification;

import javax.inject.Inject;

/**
 * The application's debug component (ManyCamApplication.debugComponent). Nothing in the program
 * calls a member of it; the graph only creates it for the application.
 */
public class NotificationHelper {

    @Inject
    public NotificationHelper() {
    }
}
