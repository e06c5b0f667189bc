/*
 * Robolectric tests that start the app the way the launcher does and check the main screen that
 * results. Each test first calls startFromLauncher, which runs SplashActivity, checks that it
 * hands on to CombinedActivity and finishes, then brings that activity up from the same intent.
 * The tests then read views by id to check the starting screen, the types, moves and CP filled in
 * for a known name, and the placeholder shown for an unknown one.
 */
package com.e46.poke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The activity is built from the intent the splash screen actually started, so any extras it
     * carries reach CombinedActivity as they would on a device.
     */
    static CombinedActivity startFromLauncher() {
        // setup() drives the splash through create, start and resume, so whatever it starts during
        // those steps is already recorded on its shadow.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(CombinedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // visible() attaches the window so that visibility checks on views reflect a shown screen.
        CombinedActivity activity = Robolectric.buildActivity(CombinedActivity.class, next).setup().visible().get();
        // Runs the tasks queued on the main looper during setup; without this, work the activity
        // posted would not have run yet when the tests assert.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launcherOpensMainScreenInPokedexMode() {
        CombinedActivity activity = startFromLauncher();
        assertEquals(1, activity.selectorFragment.getCurrentToggleIdx());
        assertEquals(activity.getString(R.string.combined_top_bench),
                ((TextView) activity.findViewById(R.id.topInstruction)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.challengerMenu).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.defenderContainer).getVisibility());
    }

    @Test
    public void typedNameShowsTypesAndMoves() {
        CombinedActivity activity = startFromLauncher();
        ((AutoCompleteTextView) activity.findViewById(R.id.challangerMonsterName)).setText("Gyarados");

        View types = activity.findViewById(R.id.chTypeList);
        assertEquals("Water", ((TextView) types.findViewById(R.id.dualTypeText1)).getText().toString());
        assertEquals("Flying", ((TextView) types.findViewById(R.id.dualTypeText2)).getText().toString());
        Spinner fast = (Spinner) activity.findViewById(R.id.challangerMonsterFast);
        Spinner charge = (Spinner) activity.findViewById(R.id.challangerMonsterCharge);
        // a header row, then the moves: Bite, Dragon Breath and the legacy Dragon Tail
        assertEquals(4, fast.getAdapter().getCount());
        // Item 0 is the header row, whose text gives the move count: three moves plus the header
        // make the four items checked above.
        assertEquals("3 fast moves", fast.getAdapter().getItem(0).toString());
        assertEquals("Dragon Tail (L)", fast.getAdapter().getItem(3).toString());
        assertEquals(4, charge.getAdapter().getCount());
        // the Avg selector filled in the level 20 CP
        assertEquals(String.valueOf(Pokedex.sharedInstance.getMaxCPForPokeLevel("Gyarados", 20, PokeIV.STRONG_IV)),
                ((TextView) activity.findViewById(R.id.challangerMonsterCp)).getText().toString());
    }

    @Test
    public void unknownNameShowsPlaceholderAndNoMoves() {
        CombinedActivity activity = startFromLauncher();
        ((AutoCompleteTextView) activity.findViewById(R.id.challangerMonsterName)).setText("Pikachoo");

        ImageView image = (ImageView) activity.findViewById(R.id.challengerImageView);
        // The shadow records which resource the drawable was built from, so the placeholder image
        // is matched by resource id rather than by its pixels.
        assertEquals(R.drawable.p133eevee_grey, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chQMark).getVisibility());
        Spinner fast = (Spinner) activity.findViewById(R.id.challangerMonsterFast);
        // For a name that matches nothing, the spinner holds a prompt row and a hint row in place
        // of moves.
        assertEquals("Choose Fast", fast.getAdapter().getItem(0).toString());
        assertEquals("Select name first", fast.getAdapter().getItem(1).toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chBottomContainer).getVisibility());
    }
}
