// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (facebook-core/-login 16.x; login and
// Graph need Facebook's servers, not available here; see maps/libraries.md §2.2). Real member names.
// A plain stand-in: no login screen opens and no Graph host answers.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }

    class CallbackManagerImpl implements CallbackManager {
        private final Map<Integer, Callback> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, Callback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
