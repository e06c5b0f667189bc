/*
 * Sends user feedback either by uploading the message text as a file to Firebase Storage or by
 * opening an email chooser, logging each step through a PokeLogger built from the same activity.
 * An upload first signs in anonymously, then streams the message bytes to a uniquely named object
 * once that task completes. A successful upload logs an event and shows a confirmation dialog that
 * closes itself. Sign-in and upload failures only log events. The constructor's activity scopes
 * most listeners, hosts the dialog and starts the email intent.
 */
package com.e46.poke;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Feedback {
    private Activity activity;
    private PokeLogger pokeLogger;
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
    /**
     * Prefix for every logged event name; sendEmailFeedback appends a name that starts with an
     * underscore, giving "Rating__SendFeedback_Tapped".
     */
    private String logPrefix = "Rating_";

    public Feedback(Activity activity) {
        this.pokeLogger = new PokeLogger(activity);
        this.activity = activity;
    }

    public void uploadFeedback(final String filePrefix, final String message) {
        // The completion listener runs whether sign-in succeeds or fails, so the upload is
        // attempted either way; the failure listener added after it only logs Signin_Error. Both
        // are tied to activity, so they are dropped when it stops.
        firebaseAuth.signInAnonymously()
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        StorageReference storageRef = firebaseStorage.getReferenceFromUrl("gs://YOUR_FIREBASE_STORAGE_BUCKET");
                        Random rand = new Random();
                        // The random 0 to 99 value becomes literal digits in the pattern, since
                        // SimpleDateFormat copies non-letters unchanged; with 42 the timestamp
                        // ends in "_42", so two uploads with the same prefix in the same second
                        // collide only if they draw the same number.
                        Format formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss_" + rand.nextInt(100));
                        String timestamp = formatter.format(new Date());
                        final StorageReference feedbackFile = storageRef.child(filePrefix + "-" + timestamp + ".txt");
                        // getBytes with no argument encodes the message in the platform default
                        // charset.
                        InputStream stream = new ByteArrayInputStream(message.getBytes());
                        UploadTask uploadTask = feedbackFile.putStream(stream);
                        // This failure listener is registered without the activity, while the
                        // success listener below is tied to it.
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                // Handle unsuccessful uploads
                                pokeLogger.logEvent(logPrefix + "Upload_Error", null);
                            }
                        }).addOnSuccessListener(activity, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                pokeLogger.logEvent(logPrefix + "Upload_Success", null);
                                showSuccessDialog(activity);
                            }
                        });
                    }
                }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    pokeLogger.logEvent(logPrefix + "Signin_Error", null);
                }
            });
    }

    /**
     * Static so any Context can host it. The Handler binds to the calling thread's Looper, so the
     * caller needs one, as the main thread has, which is where the activity-bound success listener
     * runs. The dialog closes after 2000 ms unless it was already dismissed.
     */
    public static void showSuccessDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.PokeAlertDialogStyle);
        dialogBuilder.setMessage("Your message has been successfully sent");
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        Handler handler  = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 2000);
    }

    public void sendEmailFeedback() {
        pokeLogger.logEvent(logPrefix + "_SendFeedback_Tapped", null);
        // A plain ACTION_SEND with a pre-filled recipient, subject and greeting, wrapped in a
        // chooser so the user picks the mail app.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Battle Odds Feedback");
        email.putExtra(Intent.EXTRA_TEXT, "Dear Battle Odds team,\n\n");
        activity.startActivity(Intent.createChooser(email, "Send mail..."));
    }
}
