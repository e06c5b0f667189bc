/*
 * Robolectric tests that drive the main screen as a user would: typing names, tapping buttons
 * found by label, and following the activity each action starts. Each test then checks the lists,
 * labels and dialogs of the screens it reaches. Before every test, start makes AsyncTasks run on
 * the calling thread and starts the app from the launcher; each tap then idles the main looper so
 * results arrive. The tests cover the benchmark, best moves, best matchups, gym attack, best and
 * worst attackers, a one-on-one battle with sharing, the CP and level controls, and restoring the
 * last tab.
 */
package com.e46.poke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {
    /**
     * A fresh CombinedActivity from the launcher, replaced before every test.
     */
    CombinedActivity main;

    @Before
    public void start() {
        // the tasks run on the calling thread; their results arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = StartTest.startFromLauncher();
    }

    /**
     * setText fires the field's text watchers but causes no focus change, which is why the CP test
     * moves focus itself.
     */
    void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    void tap(View view) {
        view.performClick();
        // Idling after the click delivers posted results, including those of the AsyncTasks run
        // inline, before the test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    void tapButton(String text) {
        tap(findButton(main.findViewById(R.id.rootView), text));
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals the label. It
     * returns null when none matches, and tap then throws on the null view.
     */
    static View findButton(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is still showing; the message is read from the platform
        // message view that AlertDialog fills.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pokedexCalculateShowsRankedOpponents() {
        type(R.id.challangerMonsterName, "Dragonite");
        tapButton("Calculate");
        BenchmarkActivity bench = FlowsTest.follow(main, BenchmarkActivity.class);

        ListView list = (ListView) bench.findViewById(R.id.benchList);
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals("Attacking a Gym", ((TextView) bench.findViewById(R.id.benchDescription)).getText().toString());
        // updateBenchUI replaces the adapter on the same ListView, so the list read before the
        // click shows the defense rows afterwards.
        bench.findViewById(R.id.toggle2).performClick();
        assertEquals("Defending a Gym", ((TextView) bench.findViewById(R.id.benchDescription)).getText().toString());
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void pokedexCalculateWithoutChallengerAsksForStats() {
        tapButton("Calculate");
        assertEquals(main.getString(R.string.stats_missing_battle), dialogMessage());
        // Null here means main started no activity, so a missing challenger stops the flow at the
        // dialog.
        assertEquals(null, Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bestMovesShowMovesetsIvsAndOpponents() {
        type(R.id.challangerMonsterName, "Gyarados");
        tapButton("Best moves");
        BestMoveActivity screen = FlowsTest.follow(main, BestMoveActivity.class);

        // every moveset of Gyarados, the legacy ones included, is ranked
        assertEquals(9, ((ListView) screen.findViewById(R.id.compareList)).getAdapter().getCount());
        assertEquals(6, ((ListView) screen.findViewById(R.id.ivList)).getAdapter().getCount());
        assertEquals(9, ((ListView) screen.findViewById(R.id.moveIvList)).getAdapter().getCount());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.xLabel1)).getText().toString());
        assertTrue(((ListView) screen.findViewById(R.id.benchList)).getAdapter().getCount() > 0);

        // a recycled row takes the colour of its new set, not that of the legacy set it showed
        ListView movesets = (ListView) screen.findViewById(R.id.compareList);
        // Each row at p is reused as convertView for every q. Its colour must equal that of a
        // fresh row at q, so a background left over from p fails the test; nine rows give 81
        // pairs.
        for (int p = 0; p < movesets.getCount(); p++) {
            for (int q = 0; q < movesets.getCount(); q++) {
                View recycled = movesets.getAdapter().getView(p, null, movesets);
                assertEquals(colorOf(movesets.getAdapter().getView(q, null, movesets)),
                        colorOf(movesets.getAdapter().getView(q, recycled, movesets)));
            }
        }

        screen.findViewById(R.id.toggle2).performClick();
        assertEquals("Defender battle strength", ((TextView) screen.findViewById(R.id.moveIvXTitle)).getText().toString());
        assertEquals(9, ((ListView) screen.findViewById(R.id.compareList)).getAdapter().getCount());
    }

    /**
     * Rows whose background is not a ColorDrawable read as 0, so two such rows compare equal.
     */
    static int colorOf(View row) {
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    @Test
    public void bestMatchupShowsTiersAndMaxCpAndOpensBattle() {
        type(R.id.challangerMonsterName, "Jolteon");
        tapButton("Best matchups");
        BestMatchupActivity screen = FlowsTest.follow(main, BestMatchupActivity.class);

        ListView tier = (ListView) screen.findViewById(R.id.topList);
        ListView maxCpList = (ListView) screen.findViewById(R.id.maxCPList);
        int shownTiers = 0;
        // A tier may be empty, but the max CP list must always have as many rows as the tier list,
        // since onMaxCPChanged adds one opponent per calc.
        for (int toggle : new int[] {R.id.toggle1, R.id.toggle2, R.id.toggle3}) {
            screen.findViewById(toggle).performClick();
            shownTiers += tier.getAdapter().getCount() > 0 ? 1 : 0;
            assertEquals(tier.getAdapter().getCount(), maxCpList.getAdapter().getCount());
        }
        // At least one of the three tiers must have rows.
        assertTrue(shownTiers > 0);

        // a higher trainer level raises the reachable max CP
        TextView maxCp = (TextView) screen.findViewById(R.id.maxCp);
        screen.findViewById(R.id.toggle1).performClick();
        // Stepping down first gives a lower reading to compare with after stepping back up.
        screen.maxCPFragment.minusClicked(null);
        int lower = Integer.parseInt(maxCp.getText().toString());
        screen.maxCPFragment.plusClicked(null);
        assertTrue(Integer.parseInt(maxCp.getText().toString()) > lower);
        Spinner appraise = (Spinner) screen.findViewById(R.id.appraiseSpinner);
        // Position 0 is expected to be the top appraisal band, so the shown max CP must equal
        // getMaxCP with MAX_IV at the shown trainer level.
        appraise.setSelection(0);
        // The spinner's selection callback is posted, so the looper is idled before the label is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(Pokedex.sharedInstance.getMaxCP("Jolteon", levelOf(screen), PokeIV.MAX_IV),
                Integer.parseInt(maxCp.getText().toString()));

        // Stops at the first tier that has rows, so the tap below hits a real row.
        for (int toggle : new int[] {R.id.toggle1, R.id.toggle2, R.id.toggle3}) {
            screen.findViewById(toggle).performClick();
            if (tier.getAdapter().getCount() > 0) break;
        }
        // A null view is enough; performItemClick calls the list's item click listener for
        // position 0.
        tier.performItemClick(null, 0, 0);
        StatActivity stat = FlowsTest.follow(screen, StatActivity.class);
        assertTrue(((TextView) stat.findViewById(R.id.chChanceLabel)).getText().toString().endsWith("%"));
    }

    static int levelOf(BestMatchupActivity screen) {
        return Integer.parseInt(((TextView) screen.findViewById(R.id.trainerLevel)).getText().toString());
    }

    @Test
    public void gymAttackListsEvenMatchOpponents() {
        type(R.id.challangerMonsterName, "Machamp");
        tapButton("Gym attack");
        SimpleMatchupActivity screen = FlowsTest.follow(main, SimpleMatchupActivity.class);

        assertEquals("Battles vs top Gym opponents", ((TextView) screen.findViewById(R.id.topDescription)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.topList);
        assertTrue(list.getAdapter().getCount() > 0);
        // Both lists must have the same length, since the max CP list gets one scaled opponent per
        // listed calc.
        assertEquals(list.getAdapter().getCount(), ((ListView) screen.findViewById(R.id.maxCPList)).getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        StatActivity stat = FlowsTest.follow(screen, StatActivity.class);
        // The opened battle has the tested Machamp on the challenger side.
        assertEquals("Machamp", ((TextView) stat.findViewById(R.id.challangerMonsterName)).getText().toString());
    }

    @Test
    public void gymTabFindsBestAndWorstAttackers() {
        // The second header tab is the gym mode, which shows the defender inputs.
        tap(main.findViewById(R.id.selector_fragment).findViewById(R.id.toggle2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.defenderMenu).getVisibility());
        type(R.id.defMonsterName, "Snorlax");
        tapButton("Best attackers");
        SimpleMatchupActivity best = FlowsTest.follow(main, SimpleMatchupActivity.class);
        assertEquals("Best attackers", ((TextView) best.findViewById(R.id.topDescription)).getText().toString());
        assertEquals("Caused dam.", ((TextView) best.findViewById(R.id.scoreHeader)).getText().toString());
        ListView list = (ListView) best.findViewById(R.id.topList);
        assertTrue(list.getAdapter().getCount() > 0);
        // a row opens its own battle, from the attacker's side
        View row = list.getAdapter().getView(1, null, list);
        String[] moves = ((TextView) row.findViewById(R.id.moveset)).getText().toString().split(" \\+ ");
        list.performItemClick(null, 1, 1);
        StatActivity stat = FlowsTest.follow(best, StatActivity.class);
        // Snorlax is the gym defender, so the tapped calc is swapped: the listed attacker's name,
        // CP and moves fill the challenger side, and Snorlax becomes the answer.
        assertEquals(((TextView) row.findViewById(R.id.defName)).getText().toString(), ((TextView) stat.findViewById(R.id.challangerMonsterName)).getText().toString());
        assertEquals("CP: " + ((TextView) row.findViewById(R.id.defCp)).getText(), ((TextView) stat.findViewById(R.id.challangerMonsterCp)).getText().toString());
        assertEquals(moves[0], ((TextView) stat.findViewById(R.id.fastNameRow).findViewById(R.id.left)).getText().toString());
        assertEquals(moves[1], ((TextView) stat.findViewById(R.id.chargeNameRow).findViewById(R.id.left)).getText().toString());
        assertEquals("Snorlax", ((TextView) stat.findViewById(R.id.answerMonsterName)).getText().toString());

        // The button is found on the main screen again, so the new screen is followed from main as
        // well.
        tapButton("Worst attackers");
        SimpleMatchupActivity worst = FlowsTest.follow(main, SimpleMatchupActivity.class);
        assertEquals("Worst attackers", ((TextView) worst.findViewById(R.id.topDescription)).getText().toString());
        assertTrue(((ListView) worst.findViewById(R.id.topList)).getAdapter().getCount() > 0);
    }

    @Test
    public void oneVsOneBattleShowsOddsAndShares() {
        // The third header tab is the one-on-one battle.
        tap(main.findViewById(R.id.selector_fragment).findViewById(R.id.toggle3));
        type(R.id.challangerMonsterName, "Vaporeon");
        type(R.id.defMonsterName, "Arcanine");
        ((Spinner) main.findViewById(R.id.challangerMonsterFast)).setSelection(1);
        ((Spinner) main.findViewById(R.id.defMonsterCharge)).setSelection(1);
        tap(main.findViewById(R.id.gymSelector).findViewById(R.id.toggle2));
        // Choosing the second gym option switches the bottom instruction to the even-battle text.
        assertEquals(main.getString(R.string.combined_bottom_even), ((TextView) main.findViewById(R.id.bottomInstruction)).getText().toString());
        tap(main.findViewById(R.id.sendLocalButton));
        StatActivity stat = FlowsTest.follow(main, StatActivity.class);

        int ch = Integer.parseInt(((TextView) stat.findViewById(R.id.chChanceLabel)).getText().toString().replace("%", ""));
        int def = Integer.parseInt(((TextView) stat.findViewById(R.id.defChanceLabel)).getText().toString().replace("%", ""));
        // Each chance label is parsed without its percent sign, and the two values must add up to
        // 100.
        assertEquals(100, ch + def);
        // Fast move position 1 for Vaporeon is expected to be Water Gun.
        assertEquals("Water Gun", ((TextView) stat.findViewById(R.id.fastNameRow).findViewById(R.id.left)).getText().toString());
        assertEquals(View.INVISIBLE, stat.findViewById(R.id.gymImage).getVisibility());

        tap(stat.findViewById(R.id.sendNativeButton));
        Intent chooser = Shadows.shadowOf(stat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing goes through a chooser whose EXTRA_INTENT holds the send intent. Its text must
        // start with a battle link, which is the target SplashActivity matches by host and path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://" + SplashActivity.BATTLE_BRANCH_LINK + "?"));

        tap(stat.findViewById(R.id.returnButton));
        assertTrue(stat.isFinishing());
        // The return button finishes StatActivity with a result that carries MESSAGE_EXTRA.
        assertNotNull(Shadows.shadowOf(stat).getResultIntent().getStringExtra(SplashActivity.MESSAGE_EXTRA));
    }

    @Test
    public void cpControlsFollowLevelsAndLimits() {
        type(R.id.challangerMonsterName, "Lapras");
        TextView cp = (TextView) main.findViewById(R.id.challangerMonsterCp);
        TextView level = (TextView) main.findViewById(R.id.chMonsterLevel);
        // A newly named Pokemon starts at level 20.0.
        assertEquals("20.0", level.getText().toString());

        tapButton("Max");
        assertEquals(String.valueOf(Pokedex.sharedInstance.getMaxCP("Lapras")), cp.getText().toString());
        assertEquals("40.0", level.getText().toString());
        main.chPlusClicked(main.findViewById(R.id.chCpSelector));
        // Plus at the top level 40.0 changes nothing, and minus then steps half a level to 39.5.
        assertEquals("40.0", level.getText().toString());
        main.chMinusClicked(main.findViewById(R.id.chCpSelector));
        assertEquals("39.5", level.getText().toString());
        // The CP at 39.5 is computed with STRONG_IV, the preset that showTestedPoke also uses to
        // estimate levels.
        assertEquals(String.valueOf(Pokedex.sharedInstance.getMaxCPForPokeLevel("Lapras", 39.5, PokeIV.STRONG_IV)), cp.getText().toString());

        // a typed CP is clamped to 10..max when the field is left
        tap(main.findViewById(R.id.chCpSelector).findViewById(R.id.toggle2));
        cp.setText("99999");
        // Moving focus to the name field makes the CP field lose focus, which is when the clamp
        // runs.
        main.findViewById(R.id.challangerMonsterName).requestFocus();
        assertEquals(String.valueOf(Pokedex.sharedInstance.getMaxCP("Lapras")), cp.getText().toString());
        tap(main.findViewById(R.id.chCpSelector).findViewById(R.id.toggle2));
        cp.setText("3");
        main.findViewById(R.id.challangerMonsterName).requestFocus();
        // A typed 3 is raised to the minimum of 10, which sits at level 1.0, where minus changes
        // nothing.
        assertEquals("10", cp.getText().toString());
        assertEquals("1.0", level.getText().toString());
        main.chMinusClicked(main.findViewById(R.id.chCpSelector));
        assertEquals("1.0", level.getText().toString());

        tap(main.findViewById(R.id.chDelete));
        assertEquals("", ((TextView) main.findViewById(R.id.challangerMonsterName)).getText().toString());
        // Delete clears the name field, and the challenger's name is then invalid.
        assertTrue(!main.challenger.isNameValid());
    }

    @Test
    public void lastTabIsRestoredOnNextStart() {
        tap(main.findViewById(R.id.selector_fragment).findViewById(R.id.toggle2));
        CombinedActivity again = StartTest.startFromLauncher();
        // The chosen tab survives a new start from the launcher; toggle2 reads back as index 2,
        // with the gym instruction text shown.
        assertEquals(2, again.selectorFragment.getCurrentToggleIdx());
        assertEquals(main.getString(R.string.combined_top_gym), ((TextView) again.findViewById(R.id.topInstruction)).getText().toString());
    }
}
