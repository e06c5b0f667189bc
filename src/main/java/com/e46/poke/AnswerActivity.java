/*
 * Runs the answer screen for a monster challenge: onCreate reads the challenger as JSON from the
 * launching intent, logs the load and fills the challenger card, a banner ad and the instructions.
 * The user then picks an image (uploadImage, pickImage, onActivityResult), and onMonsterIdentified
 * stores the resulting defender and shows its card or an error. sendMessage works only once a
 * valid defender is stored: it computes a battle from challenger and defender and hands the image
 * URI and a battle message to returnWithMessage. The isInReplyFlow flag, read once in onCreate,
 * decides which send control stays visible and which send instructions appear.
 */
package com.e46.poke;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.battle.BattleData;
import com.e46.poke.battle.BattleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

public class AnswerActivity extends PokeActivity {
    public static final String POKE_BATTLE = "com.e64.pokebattle";
    /**
     * Request code passed to startActivityForResult, so onActivityResult can tell the image pick
     * apart from other results.
     */
    private final static int IMAGE_PICK_ACTION_ID = 1;

    /**
     * Stays null until onMonsterIdentified runs; sendMessage refuses to send unless it is non-null
     * and valid.
     */
    MonsterData defender;
    /**
     * Leading part of every analytics event name; events that add their own underscore get a
     * double one, for example "DefenderView__Upload_Success".
     */
    private String logPrefix = "DefenderView_";
    /**
     * Defaults to false when the intent lacks the extra; true hides the local send button, false
     * hides the facebook one.
     */
    private boolean isInReplyFlow = false;

    /**
     * Always non-null once onCreate returns without finishing, since a failed parse ends the
     * activity first.
     */
    MonsterData challenger;
    BattleData battleData;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        View sendBtnContainer = findViewById(R.id.included_fb_send_button);
        sendBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The facebook send control always sends with isLocalOnly false.
                sendMessage(v, false);
            }
        });

        Intent i = getIntent();
        String monsterString = i.getStringExtra(ChallengeActivity.POKE_CHALLENGE);
        isInReplyFlow = i.getBooleanExtra(SplashActivity.REPLY_FLOW, false);
        challenger = MonsterData.fromJsonString(monsterString);

        // When the extra cannot be parsed, the error event is logged and the screen closes, as
        // there is no challenger to answer.
        if (challenger == null) {
            Bundle b = new Bundle();
            b.putString("ErrorMsg", "Error deserializing testedPoke: " + monsterString);
            this.firebaseAnalytics.logEvent(logPrefix + "Load_Error", b);
            finish();
            return;
        }

        // With no image name the error is logged but the screen stays open, without the initial UI
        // setup, the challenger card or the ad.
        String resourceName = Pokedex.sharedInstance.getResourceName(challenger.name);
        if (resourceName == null) {
            Bundle b = new Bundle();
            b.putString("ErrorMsg", "Cannot find image for : " + challenger.name);
            b.putAll(challenger.getAsBundle("Challenger"));
            this.firebaseAnalytics.logEvent(logPrefix + "Load_Error", b);
        } else {
            this.firebaseAnalytics.logEvent(logPrefix + "Loaded",
                    challenger.getAsBundle("Challenger"));

            updateUIInitial();
            updateUIWithChallenger(resourceName);

            AdRequest adRequest;
            // When the build fingerprint contains "generic", the ad request registers a test
            // device; any other build gets a plain request.
            if (Build.FINGERPRINT.contains("generic")) {
                adRequest = new AdRequest.Builder().addTestDevice("292B3A7F1C24FD371D0C86BFCE4A8F18").build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }
            AdView mAdView = (AdView) findViewById(R.id.AnswerAdView);
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Sets the starting state: spinner hidden, start instructions, and only one of the two send
     * controls shown.
     */
    void updateUIInitial() {
        ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
        spinner.setVisibility(View.INVISIBLE);

        TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
        topInstruction.setText(R.string.answer_top_start);

        TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
        bottomInstruction.setText(R.string.answer_bottom_start);

        if (isInReplyFlow) {
            // Hide local send.
            View localSend = findViewById(R.id.sendLocalButton);
            localSend.setVisibility(View.INVISIBLE); // Keep the space but don't display.
        } else {
            // Hide facebook send.
            View fbSend = findViewById(R.id.included_fb_send_button);
            fbSend.setVisibility(View.INVISIBLE);
        }
    }

    void updateUIWithChallenger(String resourceName) {
        ImageView chImageView = (ImageView) findViewById(R.id.challengerImageView);
        // getIdentifier looks up the drawable by name inside this package and returns 0 when no
        // such drawable exists.
        int monsterImageResourceId = getResources().getIdentifier(resourceName, "drawable", "com.e46.poke");
        chImageView.setImageResource(monsterImageResourceId);

        TextView chName = (TextView) findViewById(R.id.challangerMonsterName);
        chName.setText(challenger.name);

        TextView chCp = (TextView) findViewById(R.id.challangerMonsterCp);
        // Plain string concatenation, so a cp of 512 displays as "CP: 512".
        chCp.setText("CP: " + challenger.cp);

        TextView monsterHp = (TextView) findViewById(R.id.challangerMonsterHp);
        monsterHp.setText("HP: " + challenger.hp);
    }

    public void uploadImage(View view) {
        this.firebaseAnalytics.logEvent(logPrefix + "Upload_Tapped", challenger.getAsBundle("Challenger"));
        // On a "generic" fingerprint the picker is skipped and the bundled drowzee drawable is
        // used through setImageLocal.
        if (Build.FINGERPRINT.contains("generic")) {
            setImageLocal(R.id.imageView, R.drawable.drowzee);
        } else {
            pickImage();
        }
    }

    public void sendLocalTapped(View view) {
        // Counterpart of the facebook listener: the same send path with isLocalOnly true.
        sendMessage(view, true);
    }

    void updateUILoading() {
        // Put the loaded image as a backdrop.
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);
        // The half-transparent backdrop is restored to full opacity by onMonsterIdentified.
        imageView.setAlpha(0.5f);

        TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
        topInstruction.setText(R.string.answer_top_loading);

        TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
        bottomInstruction.setText(R.string.answer_bottom_loading);

        // Blank out the monster card.
        ImageView defImageView = (ImageView) findViewById(R.id.answerImageView);
        // The defender card is emptied so a previous defender is not shown while a new image is
        // processed.
        defImageView.setImageBitmap(null);

        TextView defName = (TextView) findViewById(R.id.answerMonsterName);
        defName.setText("");

        TextView defCp = (TextView) findViewById(R.id.answerMonsterCp);
        defCp.setText("");

        TextView monsterHp = (TextView) findViewById(R.id.answerMonsterHp);
        monsterHp.setText("");

        // Start the spinner.
        ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
        spinner.setVisibility(View.VISIBLE);
        startSpinner(spinner);
    }

    void startSpinner(ImageView spinner) {
        // The pivot is the view centre in pixels, read at call time: a 96x96 spinner turns around
        // (48, 48), while an unmeasured view of width 0 would turn around its corner.
        RotateAnimation rotate = new RotateAnimation(0, 360, spinner.getWidth()/2, spinner.getHeight()/2);
        rotate.setDuration(2000);
        rotate.setInterpolator(new LinearInterpolator());
        // One full turn every 2000 ms at constant speed, repeating until onMonsterIdentified calls
        // clearAnimation.
        rotate.setRepeatCount(Animation.INFINITE);
        spinner.startAnimation(rotate);
    }

    public void onMonsterIdentified(MonsterData m) {
        // The field is overwritten even with null or an invalid result, so a bad second pick also
        // blocks sendMessage until a valid one arrives.
        defender = m;

        if (defender != null && defender.isValid()) {
            this.firebaseAnalytics.logEvent(logPrefix + "_Upload_Success", defender.getAsBundle("Defender"));
            updateUIWithDefender(); // success
        } else {
            // The failure event carries the challenger bundle, as the defender may be null here.
            this.firebaseAnalytics.logEvent(logPrefix + "_Upload_Error", challenger.getAsBundle("Challenger"));
            // Failure.
            TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
            topInstruction.setText(R.string.answer_top_error);
            topInstruction.setTextColor(Color.RED);

            TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
            bottomInstruction.setText(R.string.answer_bottom_error);
        }

        // Both outcomes end the loading state: full opacity for the backdrop and a stopped, hidden
        // spinner.
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setAlpha(1.0f);

        ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    void updateUIWithDefender() {
        TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
        topInstruction.setText(R.string.answer_top_send);
        // Resets the color, because an earlier failed pick may have turned this text red.
        topInstruction.setTextColor(Color.BLACK);

        TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
        if (isInReplyFlow) {
            bottomInstruction.setText(R.string.answer_bottom_send_reply);
        } else {
            bottomInstruction.setText(R.string.answer_bottom_send);
        }

        // Hide the full size image.
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The full-size picked image is hidden once the defender card can show the monster
        // instead.
        imageView.setVisibility(View.INVISIBLE);

        Bitmap bmp = decodeMonsterImage(defender.name);

        ImageView defImageView = (ImageView) findViewById(R.id.answerImageView);
        defImageView.setImageBitmap(bmp);

        TextView defName = (TextView) findViewById(R.id.answerMonsterName);
        defName.setText(defender.name);

        TextView defCp = (TextView) findViewById(R.id.answerMonsterCp);
        defCp.setText("CP: " + defender.cp);

        TextView monsterHp = (TextView) findViewById(R.id.answerMonsterHp);
        monsterHp.setText("HP: " + defender.hp);

        Button uploadBtn = (Button) findViewById(R.id.uploadImageButton);
        // After a successful pick the upload button is relabelled, since a new pick replaces the
        // current defender.
        uploadBtn.setText(R.string.button_replace);
    }

    /**
     * Opens a chooser for any image type; the choice comes back through onActivityResult under
     * IMAGE_PICK_ACTION_ID.
     */
    void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICK_ACTION_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or a cancelled pick, are ignored and leave the screen
        // unchanged.
        if (requestCode == IMAGE_PICK_ACTION_ID && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            try {
                // On an IOException only a message is printed, so the previous image, URI and
                // defender remain as they were.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                ImageView iv = (ImageView) findViewById(R.id.imageView);
                iv.setImageBitmap(bitmap);
                // The URI is stored before processing, because sendMessage later passes its string
                // form to returnWithMessage.
                uploadedImageUri = selectedImageUri;
                processImage(iv);
            } catch (IOException e) {
                System.out.println("Error picking image: " + e.getMessage());
            }
        }
    }

    public void sendMessage(View view, boolean isLocalOnly) {
        if (defender != null && defender.isValid()) {
            // Both monsters go into one event bundle; putAll overwrites any key the two bundles
            // share.
            Bundle b = challenger.getAsBundle("Challenger");
            b.putAll(defender.getAsBundle("Defender"));
            this.firebaseAnalytics.logEvent(logPrefix + "_Send_Tapped", b);

            // Compute the battle result.
            battleData = BattleHelper.generateBattle(challenger, defender);

            // Build the message.
            Message message = new Message(battleData.toJson(), Message.Type.BATTLE);

            ImageView iv = ((ImageView)findViewById(R.id.answerImageView));
            BitmapDrawable bitmapDrawable = (BitmapDrawable)(iv.getDrawable());
            bitmapDrawable.getBitmap();

            // Send.
            returnWithMessage(uploadedImageUri.toString(), message.toString(), isLocalOnly);
            this.firebaseAnalytics.logEvent(logPrefix + "_Message_Sent", battleData.getAsBundle());
        } else {
            // Tapping send without a valid defender logs an event with no parameters and explains
            // the problem in a dialog.
            this.firebaseAnalytics.logEvent(logPrefix + "_SendDisabled_Tapped", null);
            new AlertDialog.Builder(this)
                    .setTitle("No monster")
                    .setMessage("Please select a monster first that you will send to fight")
                    .setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        // Empty on purpose: the dialog closes on its own when its positive button
                        // is pressed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
