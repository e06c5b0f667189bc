/*
 * Counts shown result screens in CombinedActivity's preferences file and decides when to offer a
 * rating dialog: once the count reaches BATTLES_BEFORE_DIALOG, and only while RateDone is unset.
 * In the dialog, Rate opens the store listing and sets RateDone, No sets RateDone, and Later
 * resets the count to zero. The single shared instance holds only a logger; the count and flag
 * live in preferences, so each call takes a Context to reach them. Callers check shouldShowDialog
 * before calling showDialog.
 */
package com.e46.poke;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to rate the app once enough result screens were shown.
 */
public class PokeRate {
    public static final String STORE_URL = "market://details?id=com.e46.poke";
    static final String PAGE_URL = "http://poke.example.com/news";
    static final int BATTLES_BEFORE_DIALOG = 5;
    static final String BATTLE_COUNT = "RateBattleCount";
    static final String RATE_DONE = "RateDone";

    private static PokeRate instance;
    private PokeLogger pokeLogger;
    private String logPrefix = "Rate_";

    private PokeRate(Context context) {
        pokeLogger = new PokeLogger(context);
    }

    /**
     * The instance is built from the application context, so its logger does not come from a
     * short-lived activity.
     */
    public static PokeRate sharedInstance(Context context) {
        if (instance == null) {
            instance = new PokeRate(context.getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(CombinedActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void incrementBattles(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A missing count reads as 0; commit writes the new value to disk before it returns.
        prefs.edit().putInt(BATTLE_COUNT, prefs.getInt(BATTLE_COUNT, 0) + 1).commit();
    }

    public boolean shouldShowDialog(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Example: after five increments with RateDone unset this returns true; once RateDone is
        // true it returns false whatever the count.
        return !prefs.getBoolean(RATE_DONE, false) && prefs.getInt(BATTLE_COUNT, 0) >= BATTLES_BEFORE_DIALOG;
    }

    public void showLater(Context context) {
        // Only the count is reset, so the dialog can return after another BATTLES_BEFORE_DIALOG
        // screens.
        getPrefs(context).edit().putInt(BATTLE_COUNT, 0).commit();
    }

    private void setDone(Context context) {
        getPrefs(context).edit().putBoolean(RATE_DONE, true).commit();
    }

    public void showDialog(final Activity activity) {
        pokeLogger.logEvent(logPrefix + "Dialog_Shown", null);
        new AlertDialog.Builder(activity, R.style.PokeAlertDialogStyle)
                .setTitle("Enjoying the app?")
                .setMessage("Please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pokeLogger.logEvent(logPrefix + "Rate_Tapped", null);
                        // Marked done before the store is opened, so a device with no app for the
                        // store link still counts as rated; that failure is only logged.
                        setDone(activity);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)));
                        } catch (ActivityNotFoundException e) {
                            pokeLogger.logEvent(logPrefix + "Rate_Error", null);
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pokeLogger.logEvent(logPrefix + "Later_Tapped", null);
                        showLater(activity);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pokeLogger.logEvent(logPrefix + "No_Tapped", null);
                        setDone(activity);
                    }
                })
                .show();
    }

    /**
     * Builds a view intent for PAGE_URL.
     */
    public static Intent getIntentForFBLink(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE_URL));
    }
}
