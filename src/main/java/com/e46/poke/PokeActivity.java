package com.e46.poke;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.ui.UIHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the screens that read a monster from a screenshot and send messages on.
 */
public class PokeActivity extends AppCompatActivity {
    /**
     * Set by setImageLocal to the bundled image's resource URI; null until set.
     */
    Uri uploadedImageUri;

    /**
     * Shows the loading state and reads the monster from the bitmap in the view; the result
     * arrives in onMonsterIdentified.
     */
    void processImage(ImageView iv) {
        updateUILoading();
        // The cast holds for drawables set through setImageBitmap, which wraps the bitmap in a
        // BitmapDrawable.
        new IdentifyPokeTask(this).execute(((BitmapDrawable) iv.getDrawable()).getBitmap());
    }

    /**
     * Hooks for subclasses; both do nothing here.
     */
    void updateUILoading() {
    }

    public void onMonsterIdentified(MonsterData monster) {
    }

    /**
     * Uses a bundled image as the screenshot, where no image picker is at hand.
     */
    void setImageLocal(int imageViewId, int drawableId) {
        ImageView iv = (ImageView) findViewById(imageViewId);
        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), drawableId));
        Resources res = getResources();
        uploadedImageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(drawableId)
                + "/" + res.getResourceTypeName(drawableId) + "/" + res.getResourceEntryName(drawableId));
        processImage(iv);
    }

    /**
     * Decodes the monster's drawable from its raw stream, so the view gets a real BitmapDrawable,
     * which sendMessage casts to. The name must map to a drawable: getIdentifier returns 0 for an
     * unknown name and openRawResource then throws.
     */
    Bitmap decodeMonsterImage(String pokeName) {
        String resourceName = Pokedex.sharedInstance.getResourceName(pokeName);
        int resourceId = getResources().getIdentifier(resourceName, "drawable", "com.e46.poke");
        InputStream is = getResources().openRawResource(resourceId);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        // A failed close is only printed and the bitmap is still returned. The bitmap is null if
        // the stream held no decodable image.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Locally, a challenge opens the answer screen and a battle the battle screen; otherwise the
     * image and message are shared with another app.
     */
    void returnWithMessage(String imageUri, String message, boolean local) {
        if (local) {
            Message msg = new Message(message);
            // Other message types start nothing when local.
            if (msg.getType() == Message.Type.CHALLENGE) {
                Intent intent = new Intent(this, AnswerActivity.class);
                intent.putExtra(ChallengeActivity.POKE_CHALLENGE, msg.getPayloadAsString());
                startActivity(intent);
            } else if (msg.getType() == Message.Type.BATTLE) {
                Intent intent = new Intent(this, BattleActivity.class);
                intent.putExtra(AnswerActivity.POKE_BATTLE, msg.getPayloadAsString());
                startActivity(intent);
            }
        } else {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            // The image goes as a stream URI and the message as text, so the receiving app can
            // take either.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
    }

    /**
     * Fills the tested_header layout of the result screens with the tested Pokemon.
     */
    void showTestedPoke(MonsterData testedPoke) {
        ((TextView) findViewById(R.id.chName)).setText("Testing " + testedPoke.name);

        ImageView imageView = (ImageView) findViewById(R.id.chImageView);
        String resName = Pokedex.sharedInstance.getResourceName(testedPoke.name);
        imageView.setImageResource(getResources().getIdentifier(resName, "drawable", "com.e46.poke"));

        // The level is estimated as if the IVs were STRONG_IV (11/11/11), so it is a guess from CP
        // alone.
        double level = Pokedex.sharedInstance.estimateLevelFromCp(testedPoke.name, testedPoke.cp, PokeIV.STRONG_IV);
        String stats = "Level " + UIHelper.pokeLevelToString(level) + "\nCP: " + testedPoke.cp;
        stats += "\n" + testedPoke.getSingleLineMoveString();
        ((TextView) findViewById(R.id.chStats)).setText(stats);
        // Follows the Pokemon's isInGym flag. Screens with tabs may set it again afterwards.
        findViewById(R.id.gymImage).setVisibility(testedPoke.isInGym ? View.VISIBLE : View.INVISIBLE);
    }

    public void showInfo(View view) {
        Intent intent = new Intent(this, InfoActivity.class);
        // Request code 2; nothing in this class reads the result.
        startActivityForResult(intent, 2);
    }
}
