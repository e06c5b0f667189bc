/*
 * Lets the user pick a screenshot, shows a loading state while processImage identifies the Pokemon
 * in it, and then displays the result or an error. Identification reports back through
 * onMonsterIdentified, which stores the challenger; on success the screenshot slides aside and the
 * name, CP and HP appear. Sending is allowed only once a valid challenger is set: it wraps the
 * challenger's JSON in a CHALLENGE message and hands it with the picked image's URI to
 * returnWithMessage. On emulators a bundled sample image replaces the picker and ad requests are
 * marked as test requests.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

public class ChallengeActivity extends PokeActivity {

    /**
     * The picker request code is the only one onActivityResult checks.
     */
    private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;
    private static final int IMAGE_PICK_ACTION_ID = 1;

    public static final String POKE_CHALLENGE = "com.e64.pokechallenge";

    protected String logPrefix = "ChallengeView";

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Null until onMonsterIdentified runs; sendMessage and the slide animation both read it.
     */
    MonsterData challenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Make it full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_challenge);

        // The included send button always sends with forceLocal false; sendLocalTapped is the path
        // that passes true.
        View sendButton = findViewById(R.id.included_fb_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(view, false);
            }
        });

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent(logPrefix + "_Loaded", null);

        //Ads begin
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        final AdRequest adRequest;
        AdView mAdView = (AdView) findViewById(R.id.ChallengeAdView);
        // A fingerprint containing "generic" marks an emulator, so the request is flagged for a
        // test device.
        if (Build.FINGERPRINT.contains("generic")) {
            adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        mAdView.loadAd(adRequest);
        //Ads end

        Tesseract.init(this);
        Pokedex.init(this);

        // Puts the screen in its first state: spinner hidden and start instructions shown.
        updateUIInitial();
    }

    void updateUIInitial() {
        ((ImageView)findViewById(R.id.spinnerImageView)).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.topInstruction)).setText(R.string.challenge_top_start);
        ((TextView)findViewById(R.id.bottomInstruction)).setText(R.string.challenge_bottom_start);
    }

    /**
     * Emulators get the bundled sample image instead of the system picker.
     */
    public void uploadImage(View view) {
        firebaseAnalytics.logEvent(logPrefix + "_Upload_Tapped", null);

        //Use a bundled sample image on emulators
        if (Build.FINGERPRINT.contains("generic")) {
            setImageLocal(R.id.imageView, R.drawable.pidgeot);
        } else {
            pickImage();
        }
    }

    public void sendLocalTapped(View view) {
        sendMessage(view,true);
    }

    /**
     * Fades the screenshot to half opacity, clears the earlier result fields and starts the
     * spinner; onMonsterIdentified undoes the fade and the spinner.
     */
    void updateUILoading() {
        //Fade image
        View ivWrapper = findViewById(R.id.imageViewWrapper);
        ivWrapper.clearAnimation();
        ((ImageView) findViewById(R.id.imageView)).setAlpha(0.5f);

        //Text
        ((TextView)findViewById(R.id.topInstruction)).setText(R.string.challenge_top_loading);
        ((TextView)findViewById(R.id.bottomInstruction)).setText(R.string.challenge_bottom_loading);
        ((ImageView)findViewById(R.id.chImageView)).setImageBitmap(null);
        ((TextView)findViewById(R.id.monsterName)).setText("");
        ((TextView)findViewById(R.id.monsterCp)).setText("");
        ((TextView)findViewById(R.id.monsterHp)).setText("");

        //Start image spinner
        ImageView spinner = (ImageView)findViewById(R.id.spinnerImageView);
        spinner.setVisibility(View.VISIBLE);
        startSpinner(spinner);
    }

    //Load spinner icon
    void startSpinner(ImageView spinner) {
        // Rotates about the spinner's centre for 2000 ms per turn at constant speed and repeats
        // until clearAnimation is called.
        RotateAnimation anim = new RotateAnimation(0f, 360f, spinner.getWidth()/2, spinner.getHeight()/2);
        anim.setDuration(2000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        spinner.startAnimation(anim);
    }

    /**
     * Receives the identification result; a null or invalid monster takes the error branch, and
     * both branches restore the opacity and stop the spinner.
     */
    public void onMonsterIdentified(MonsterData monster) {
        this.challenger = monster;

        if (challenger == null || !challenger.isValid()) {
            firebaseAnalytics.logEvent(logPrefix + "_Upload_Error", challenger != null ? challenger.getAsBundle("Challenger") : null);

            //Text
            TextView topInstruction = (TextView)findViewById(R.id.topInstruction);
            topInstruction.setText(R.string.challenge_top_error);
            topInstruction.setTextColor(Color.RED);
            ((TextView)findViewById(R.id.bottomInstruction)).setText(R.string.challenge_bottom_error);
        } else {
            //Slide image
            firebaseAnalytics.logEvent(logPrefix + "_Upload_Success", challenger.getAsBundle("Challenger"));
            updateUIWithMonster();
        }

        ((ImageView)findViewById(R.id.imageView)).setAlpha(1f);

        //Stop spinner
        ImageView spinner = (ImageView)findViewById(R.id.spinnerImageView);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the instruction colour to black because an earlier failed attempt may have left it
     * red.
     */
    void updateUIWithMonster() {
        //Text
        TextView topInstruction = (TextView)findViewById(R.id.topInstruction);
        topInstruction.setText(R.string.challenge_top_send);
        topInstruction.setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.bottomInstruction)).setText(R.string.challenge_bottom_send);

        View ivWrapper = findViewById(R.id.imageViewWrapper);
        slideScreenshot(ivWrapper);
    }

    /**
     * Moves the screenshot left by half its width; fillAfter keeps it there, and the result fields
     * are filled only once the slide ends.
     */
    void slideScreenshot(View screenshotView) {
        TranslateAnimation anim=new TranslateAnimation(0, -screenshotView.getWidth()/2,0, 0);
        anim.setDuration(300);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {

                Bitmap bmp = decodeMonsterImage(challenger.name);

                ImageView chImageView = (ImageView)findViewById(R.id.chImageView);
                chImageView.setImageBitmap(bmp);

                TextView nameView = (TextView)findViewById(R.id.monsterName);
                nameView.setText(challenger.name);

                TextView cpView = (TextView)findViewById(R.id.monsterCp);
                cpView.setText("CP: " + challenger.cp);

                TextView hpView = (TextView)findViewById(R.id.monsterHp);
                hpView.setText("HP: " + challenger.hp);

                Button uploadButton = (Button)findViewById(R.id.uploadImageButton);
                uploadButton.setText(R.string.button_replace);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {}

        });
        anim.setRepeatCount(0);
        screenshotView.startAnimation(anim);
    }

    /**
     * Without a valid challenger only a dialog appears; otherwise the message and the URI of the
     * picked image go to returnWithMessage, which requires an image URI to have been stored, as
     * onActivityResult does.
     */
    public void sendMessage(View view, boolean forceLocal) {
        if (challenger == null || !challenger.isValid()) {
            //Send disabled
            firebaseAnalytics.logEvent(logPrefix + "_SendDisabled_Tapped",null);

            new AlertDialog.Builder(this)
                    .setTitle("No monster")
                    .setMessage("Please select a monster first that you will send to fight")
                    .setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            firebaseAnalytics.logEvent(logPrefix + "_Send_Tapped", challenger.getAsBundle("Challenger"));

            //Prepare message
            Message message = new Message(challenger.toJson(), Message.Type.CHALLENGE);

            ImageView iv = (ImageView)findViewById(R.id.imageView);
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) iv.getDrawable());
            Bitmap bitmap = bitmapDrawable .getBitmap();

            returnWithMessage(uploadedImageUri.toString(), message.toString(), forceLocal);

            firebaseAnalytics.logEvent(logPrefix + "_Send_Success", challenger.getAsBundle("Challenger"));
        }
    }

    void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), IMAGE_PICK_ACTION_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only a completed image pick is handled; a cancelled picker leaves the screen unchanged.
        if(requestCode == IMAGE_PICK_ACTION_ID && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();

            try {
                // Get Bitmap
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

                // Set the Image in ImageView
                ImageView iv = (ImageView)findViewById(R.id.imageView);
                iv.setImageBitmap(bitmap);
                // The URI is kept for sendMessage, which passes it on with the challenge.
                uploadedImageUri = selectedImageUri;

                processImage(iv);
            } catch (IOException e) {
                // On a read failure the error is only printed; the earlier image and URI stay as
                // they were.
                System.out.println("Error picking image: " + e.getMessage());
            }
        }
    }
}
