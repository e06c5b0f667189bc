/*
 * Thin wrapper that sends a named event, with an optional Bundle of parameters, to the
 * FirebaseAnalytics instance for the given context.
 */
package com.e46.poke;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's events through Firebase Analytics.
 */
public class PokeLogger {
    private final FirebaseAnalytics firebaseAnalytics;

    public PokeLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String name, Bundle params) {
        firebaseAnalytics.logEvent(name, params);
    }
}
