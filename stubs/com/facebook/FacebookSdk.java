// Stand-in for the Facebook SDK, which is not served here (and no Messenger is installed): there
// is nothing to initialize.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
    }
}
