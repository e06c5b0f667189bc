package com.e46.poke;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Runs ImageToMonster off the UI thread on the first bitmap passed to execute and hands the
 * result to the activity.
 */
public class IdentifyPokeTask extends AsyncTask<Bitmap, Integer, MonsterData> {

    PokeActivity activity;

    public IdentifyPokeTask(PokeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected MonsterData doInBackground(Bitmap... params) {
        ImageToMonster imageToMonster = new ImageToMonster();
        // Only params[0] is read; calling execute with no bitmap throws.
        MonsterData monster = imageToMonster.parseImage(params[0]);
        return monster;
    }


    @Override
    protected void onPostExecute(MonsterData monster) {
        activity.onMonsterIdentified(monster);
    }
}
