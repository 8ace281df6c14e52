package cast;

import android.content.ComponentName;
import android.net.Uri;

/**
 * Keeps the connected service client and a prefetch session in static state.
 */
public class PrefetchServiceConnection extends m.e_2 {
    private static m.c_2 binder;
    private static m.f_2 session;

    /** Clears and gets the current session of the prefetch service connection. */
    public static m.f_2 takeSession() {
        m.f_2 tmp = session;
        session = null;
        return tmp;
    }

    /** Asks the prefetch service to prepare the specified web page. */
    public static void mayLaunchUrl(Uri url) {
        // Lazily creates a session on first use; if the service is not yet connected the request
        // is silently dropped.
        if (session == null) {
            createSession();
        }
        if (session != null) {
            session.f(url, null, null);
        }
    }

    /** Create the session if one is not available. */
    private static void createSession() {
        // Does nothing until a client has been delivered by the connection callback, and never
        // replaces an existing session.
        if (session == null && binder != null) {
            session = binder.d(null);
        }
    }

    @Override
    public void a(ComponentName name, m.c_2 client) {
        // The client is kept in static state so the static helpers can reach it from any instance.
        binder = client;
        // Called with 0L before the session is created, so the client is set up before any
        // prefetch request.
        binder.f(0L);
        createSession();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) { }
}
