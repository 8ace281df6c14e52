// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** Nothing is logged here. */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
