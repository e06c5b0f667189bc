/*
 * Backs an info screen whose public methods taking a View act as tap handlers. Every handler
 * except returnFromView logs an event through the PokeLogger made in onCreate, prefixed with
 * "InfoView_", before acting. rateUs opens the store link, and sendFeedback starts an email
 * through Feedback. sendWeirdBattle opens a text dialog whose confirm button uploads the typed
 * text through Feedback under a short prefix. returnFromView closes the screen with RESULT_OK.
 */
package com.e46.poke;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

public class InfoActivity extends AppCompatActivity {
    private FirebaseAnalytics firebaseAnalytics;

    private PokeLogger pokeLogger;
    private String logPrefix = "InfoView_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Every handler uses this logger, so the handlers must only run after onCreate.
        pokeLogger = new PokeLogger(this);
    }

    public void rateUs(View view) {
        // The prefix already ends in an underscore, so this logs InfoView__RateUs_Tapped.
        pokeLogger.logEvent(logPrefix + "_RateUs_Tapped", null);
        // The market: scheme needs an app store on the device to handle it; without one only the
        // error is logged.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PokeRate.STORE_URL));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            pokeLogger.logEvent(logPrefix + "_RateUs_Error", null);
        }
    }

    public void sendFeedback(View view) {
        pokeLogger.logEvent(logPrefix + "_SendFeedback_Tapped", null);
        new Feedback(this).sendEmailFeedback();
    }

    public void sendWeirdBattle(View view) {
        pokeLogger.logEvent(logPrefix + "_WeirdBattle_Tapped", null);
        // With the prefix "Weird", confirming logs InfoView_Weird_Tapped and uploads the text
        // under "Weird".
        showFeedbackDialog("Weird battle", "Please send us the participating Pokemon and the result and we will look into it", "Weird", "Report battle");
    }

    public void returnFromView(View view) {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void showFeedbackDialog(String title, String message, final String prefix, String buttonText) {
        // Kept as a final local because inside the anonymous listeners below, this refers to the
        // listener, not the Activity.
        final Activity activity = this;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.PokeAlertDialogStyle);
        dialog.setTitle(title);
        dialog.setMessage(message);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Asks for the keyboard 200 ms later so the request runs after dialog.show() has put the
        // field on screen; a request made before then may have no effect.
        input.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(input, 0);
            }
        },200);


        dialog.setView(input);
        dialog.setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read only when the button is tapped, so an empty field
                        // uploads an empty string.
                        new Feedback(activity).uploadFeedback(prefix, input.getText().toString());
                        pokeLogger.logEvent(logPrefix + prefix + "_Tapped", null);
                    }
                });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pokeLogger.logEvent(logPrefix + "Later_Tapped", null);
            }
        });

        dialog.show();
    }

}
