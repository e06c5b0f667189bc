/*
 * Turns an ad's load and load-failure callbacks into analytics events, each named with the owning
 * screen's prefix so events from different screens stay apart.
 */
package com.e46.poke;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;

/**
 * Logs the events of a screen's ad under that screen's log prefix.
 */
public class PokeAdListener extends AdListener {
    private final PokeLogger pokeLogger;
    private final String logPrefix;

    public PokeAdListener(PokeLogger pokeLogger, String logPrefix) {
        this.pokeLogger = pokeLogger;
        this.logPrefix = logPrefix;
    }

    @Override
    public void onAdLoaded() {
        pokeLogger.logEvent(logPrefix + "Ad_Loaded", null);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Bundle params = new Bundle();
        // The platform's failure code is sent as the event's ErrorCode parameter.
        params.putInt("ErrorCode", errorCode);
        pokeLogger.logEvent(logPrefix + "Ad_FailedToLoad", params);
    }
}
