// Stand-in for the Facebook SDK (its login and Graph servers are not here): no login completes and
// no Graph request is answered.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** No login screen is started here, so no activity result is ever one of its own. */
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
