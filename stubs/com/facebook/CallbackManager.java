// Stand-in for the Facebook SDK, which is not served here: no share ever returns a result to an
// activity, so there is nothing to hand on.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the SDK returns true when a callback registered for the
                    // request code handles it.
                    return false;
                }
            };
        }
    }
}
