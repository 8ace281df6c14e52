/*
 * Static helpers that set a pane's session host and resources directly from within the package,
 * outside of injection.
 */
package app.preview;

import android.content.res.Resources;

import app.contacts.SessionManager;

public final class PreviewPaneBinder {
    public static void bindHost(PreviewPane pane, SessionManager host) {
        pane.setHost(host);
    }

    public static void bindResources(PreviewPane pane, Resources resources) {
        pane.resources = resources;
    }
}
