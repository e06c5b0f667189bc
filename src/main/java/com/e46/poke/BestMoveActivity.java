/*
 * Shows the outcome of a battle benchmark that arrives already computed in the launching intent,
 * as a serialized MoveIvAggregateResult holding an attack test and a defense test. onCreate reads
 * that result, fills the fixed headers and then selects attack mode. The two toggle handlers
 * rebuild four lists from the chosen test: ranked movesets, ranked IV sets, a moveset-versus-IV
 * chart built from the first two adapters' sorted rows, and the opponents used. The adapter fields
 * are shared between those steps, so the compare and IV lists must be rebuilt before the chart.
 */
package com.e46.poke;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.e46.poke.battle.BattleCalcSet;
import com.e46.poke.battle.MoveIvAggregateResult;
import com.e46.poke.ui.CompareListAdapter;
import com.e46.poke.ui.IvListAdapter;
import com.e46.poke.ui.ListDisplayMode;
import com.e46.poke.ui.MoveIvListAdapter;
import com.e46.poke.ui.OpponentRangeListAdapter;
import com.e46.poke.ui.UIHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

public class BestMoveActivity extends PokeActivity {

    /**
     * Taken from the attack test's tested Pokemon; all headers, the bench text and the logging use
     * it.
     */
    MonsterData challenger;
    DisplayMetrics displayMetrics;

    /**
     * Kept in fields because updateMoveIvUI reads getSortedCalcs from the moves and IV adapters
     * built just before it in the same mode switch.
     */
    CompareListAdapter moveListAdapter;
    IvListAdapter ivListAdapter;
    MoveIvListAdapter moveIvListAdapter;

    /**
     * Raw display size in pixels; it is divided by density where the adapters need a width in dp.
     */
    Point screenSize;

    //Data from intent
    private MoveIvAggregateResult receivedResult;

    /**
     * Prefix for every analytics event and ad event logged from this screen.
     */
    private String logPrefix = "MoveView_";

    private PokeLogger pokeLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_bestmove);

        Pokedex.init(this);

        pokeLogger = new PokeLogger(this);

        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        displayMetrics = getResources().getDisplayMetrics();

        Intent intent = getIntent();
        // The benchmark result is not computed here; it must come in under BENCHMARK_EXTRA, or the
        // next line has nothing to read the challenger from.
        receivedResult = (MoveIvAggregateResult)intent.getSerializableExtra(SplashActivity.BENCHMARK_EXTRA);
        challenger = receivedResult.attackTest.testedPoke;

        // The setup calls only set titles and dividers; list contents are filled by attackSelected
        // below, which needs the challenger and the result already in place.
        updateChallenger();
        setupCompareList();
        setupIvList();
        setupMoveIvList();
        setupBenchList();

        // Starts in attack mode by running the same handler the first toggle uses, so the adapters
        // exist before anything reads them.
        attackSelected(findViewById(R.id.toggle1));

        initAdView();

        pokeLogger.logEvent(logPrefix + "Loaded", challenger.getAsBundle("Challenger"));

        // Each opened result screen counts as one battle for the rating prompt.
        PokeRate.sharedInstance(this).incrementBattles(this);

        final View rootView = findViewById(R.id.rootView).getRootView();
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Runs once after the first layout, when the list heights are known, to move the scroll
        // view back to the top; the listener removes itself so later layouts keep the user's
        // scroll position.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                scrollView.pageScroll(ScrollView.FOCUS_UP);
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Sets the header text and divider style only; the list content depends on the mode and is set
     * in updateCompareUI.
     */
    private void setupCompareList() {
        String compareText;
        if (challenger.inflatesToMore()) {
            compareText = "Best moves for " + challenger.name;
        } else {
            compareText = "Best moves for " + challenger.name;
        }

        TextView compareDescription = (TextView)findViewById(R.id.compareDescription);
        compareDescription.setText(compareText);

        ListView compareListView = (ListView)findViewById(R.id.compareList);
        compareListView.setDivider(getResources().getDrawable(R.drawable.fbBlue_transp));
        compareListView.setDividerHeight(2);
    }

    private void setupIvList() {
        String compareText;
        if (challenger.inflatesToMore()) {
            compareText = "Effect of IV on battle strength";
        } else {
            compareText = "Effect of IV on battle strength";
        }

        TextView description = (TextView)findViewById(R.id.ivDescription);
        description.setText(compareText);

        ListView compareListView = (ListView)findViewById(R.id.ivList);
        compareListView.setDivider(getResources().getDrawable(R.drawable.fbBlue_transp));
        compareListView.setDividerHeight(2);
    }

    private void setupMoveIvList() {
        String compareText = "Moveset vs IV for " + challenger.name;

        TextView description = (TextView)findViewById(R.id.moveIvDescription);
        description.setText(compareText);

        ListView compareListView = (ListView)findViewById(R.id.moveIvList);
        // The chart rows use a transparent divider with 4 px of spacing, unlike the blue 2 px
        // dividers of the other lists.
        compareListView.setDivider(getResources().getDrawable(R.drawable.transparentDrawable));
        compareListView.setDividerHeight(4);
    }

    /**
     * Fills the ranked moveset list from the attack test's moveSet when isDefender is false,
     * otherwise from the defense test's, and updates the caption to match.
     */
    private void updateCompareUI(boolean isDefender) {
        ListView compareListView = (ListView)findViewById(R.id.compareList);
        List<BattleCalcSet> compareList;

        //Set descriptors
        TextView compareDetail = (TextView)findViewById(R.id.compareDetail);

        if (!isDefender) {
            compareDetail.setText("Based on total damage dealt in battle sims against popular top tier Gym defenders");
            compareList = receivedResult.attackTest.moveSet;
        } else {
            compareDetail.setText("Based on total damage dealt in battle sims against popular top tier attackers (dodge chances included)");
            compareList = receivedResult.defenseTest.moveSet;
        }

        moveListAdapter = new CompareListAdapter(this, R.layout.compare_list_item, compareList);
        compareListView.setAdapter(moveListAdapter);
        // Runs after setAdapter so the helper works on the rows of the new adapter.
        UIHelper.setListViewHeight(compareListView);

    }

    private void updateIvUI(boolean isDefender) {
        ListView compareListView = (ListView)findViewById(R.id.ivList);
        List<BattleCalcSet> compareList;

        //Set descriptors
        TextView compareDetail = (TextView)findViewById(R.id.ivDetail);

        if (!isDefender) {
            compareDetail.setText("Based on total damage dealt in battle sims against popular top tier Gym defenders");
            compareList = receivedResult.attackTest.ivSet;
        } else {
            compareDetail.setText("Based on total damage dealt in battle sims against popular top tier attackers (dodge chances included)");
            compareList = receivedResult.defenseTest.ivSet;
        }

        // The last argument is the screen width in dp, for example 1080 px / 3.0 density = 360.
        ivListAdapter = new IvListAdapter(this, R.layout.compare_list_item, compareList, screenSize.x / displayMetrics.density);
        compareListView.setAdapter(ivListAdapter);
        UIHelper.setListViewHeight(compareListView);
    }

    /**
     * Builds the chart from the moves and IV adapters' sorted rows, so updateCompareUI and
     * updateIvUI must have run for the same mode first.
     */
    private void updateMoveIvUI(boolean isDefender) {
        ListView compareListView = (ListView)findViewById(R.id.moveIvList);

        //Set descriptors
        TextView compareDetail = (TextView)findViewById(R.id.moveIvDetail);
        TextView moveIvXTitle = (TextView)findViewById(R.id.moveIvXTitle);

        if (!isDefender) {
            compareDetail.setText("Comparing battle strength based on total damage dealt in battle sims against popular top tier Gym defenders");
            moveIvXTitle.setText("Attacker battle strength");
        } else {
            compareDetail.setText("Comparing battle strength based on total damage dealt in battle sims against popular top tier attackers");
            moveIvXTitle.setText("Defender battle strength");
        }

        // The chart width is in pixels: the screen width minus 40 dp, e.g. 1080 - 40 * 3.0 = 960
        // px.
        moveIvListAdapter = new MoveIvListAdapter(this, R.layout.moveiv_list_item,
                moveListAdapter.getSortedCalcs(), ivListAdapter.getSortedCalcs(), screenSize.x - 40f * displayMetrics.density);
        compareListView.setAdapter(moveIvListAdapter);
        UIHelper.setListViewHeight(compareListView);

        // Splits the range from the adapter's lowest shown value up to 1.0 into five steps for six
        // axis labels; with minValueDisplayed 0.5, step is 0.1 and the labels read 100, 90, 80,
        // 70, 60 and 50%.
        double step = (1.0 - moveIvListAdapter.minValueDisplayed) / 5.0;

        ((TextView)findViewById(R.id.xLabel1)).setText("100%");
        ((TextView)findViewById(R.id.xLabel2)).setText(Math.round(100.0 * (1.0 - step  )) + "%");
        ((TextView)findViewById(R.id.xLabel3)).setText(Math.round(100.0 * (1.0 - 2*step)) + "%");
        ((TextView)findViewById(R.id.xLabel4)).setText(Math.round(100.0 * (1.0 - 3*step)) + "%");
        ((TextView)findViewById(R.id.xLabel5)).setText(Math.round(100.0 * (1.0 - 4*step)) + "%");
        ((TextView)findViewById(R.id.xLabel6)).setText(Math.round(100.0 * (1.0 - 5*step)) + "%");
    }

    private void setupBenchList() {
        TextView benchDescription = (TextView)findViewById(R.id.benchDescription);
        benchDescription.setText("List of test opponents");

        ListView benchList = (ListView) findViewById(R.id.benchList);
        benchList.setDivider(getResources().getDrawable(R.drawable.fbBlue_transp));
        benchList.setDividerHeight(2);
    }

    /**
     * Lists the opponents of the chosen test and explains how the challenger was levelled for it.
     */
    private void updateBenchUI(boolean isDefender) {
        ListView benchList = (ListView)findViewById(R.id.benchList);

        // Level estimated from the challenger's CP, assuming strong IVs; it only decides which
        // wording the note below uses.
        double origLevel = Pokedex.sharedInstance.estimateLevelFromCp(challenger.name, challenger.cp, PokeIV.STRONG_IV);
        // Shown CP comes from the first entry of the attack moveset list, so that list must not be
        // empty, even in defense mode.
        int referenceCP = receivedResult.attackTest.moveSet.get(0).representChallenger.cp;

        //Set descriptors
        TextView benchDetail = (TextView)findViewById(R.id.benchDetail);

        String benchText =  "Test was executed against ";

        benchText += "popular top tier Pokemon with a CP range to cover a wide variety of Gym encounters.";

        // Below level 28 the note gives the powered-up CP; at 28 or above it only says the
        // challenger was normalized.
        if (origLevel < 28.0) {
            benchText += " (" + challenger.name + " was powered up to level 28 (CP " + referenceCP + ") for the test to provide a reference result)";
        } else {
            benchText += " (" + challenger.name + " was normalized to level 28 for the test to provide a reference result)";
        }

        if (!isDefender) {
            benchList.setAdapter(new OpponentRangeListAdapter(this, R.layout.bench_list_item_widecp,receivedResult.attackTest.defenders, ListDisplayMode.CP, (double) screenSize.x / displayMetrics.density));
        } else {
            BattleCalcSet set = receivedResult.defenseTest.moveSet.get(0);
            benchList.setAdapter(new OpponentRangeListAdapter(this, R.layout.bench_list_item_widecp, receivedResult.defenseTest.defenders, ListDisplayMode.CP, (double) screenSize.x / displayMetrics.density));
        }

        benchDetail.setText(benchText);

        UIHelper.setListViewHeight(benchList);
    }

    /**
     * Fills the header with the name, the drawable found from the Pokedex resource name, CP, HP
     * (marked estimated when hpEstimated is set) and the moves tested.
     */
    public void updateChallenger() {
        TextView nameView = (TextView)findViewById(R.id.chName);
        nameView.setText("Testing " + challenger.name);

        ImageView imageView = (ImageView)findViewById(R.id.chImageView);
        String resName = Pokedex.sharedInstance.getResourceName(challenger.name);
        int resourceId = this.getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        imageView.setImageResource(resourceId);

        String stats = "CP: " + challenger.cp;
        stats += "\n" + (challenger.hpEstimated ? "Est. " : "") + "HP: " + challenger.hp;

        // If either move is unknown the whole moveset is reported as tested; otherwise both move
        // names are shown.
        if (challenger.fastAttackName == null || challenger.chargeAttackName == null) {
            stats += "\nTesting all moves";
        } else {

            stats += "\n" + (challenger.fastAttackName != null ? challenger.fastAttackName : "Testing all fast");
            stats += "\n" + (challenger.chargeAttackName != null ? challenger.chargeAttackName : "Testing all charge");
        }


        TextView chStats = (TextView)findViewById(R.id.chStats);
        chStats.setText(stats);
    }

    /**
     * Back button handler: logs the tap and closes with RESULT_OK and an intent that carries no
     * extras.
     */
    public void returnFromView(View view) {
        pokeLogger.logEvent(logPrefix + "Back_Tapped", null);

        Intent returnIntent = new Intent();

        setResult(RESULT_OK, returnIntent);

        finish();
    }

    void initAdView() {
        //Ads begin
        final AdRequest adRequest;
        // A build fingerprint containing "generic" is treated as an emulator, and the request is
        // marked for a test device.
        if (Build.FINGERPRINT.contains("generic")) {
            adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        AdView mAdView = (AdView) findViewById(R.id.BenchAdView);
        // Ad events are logged under this screen's prefix.
        mAdView.setAdListener(new PokeAdListener(pokeLogger, logPrefix));
        mAdView.loadAd(adRequest);
        //Ads end
    }

    /**
     * Logs the tap before the shared info handling in PokeActivity.
     */
    public void showInfo(View view) {
        pokeLogger.logEvent(logPrefix + "Info_Tapped", null);

        super.showInfo(view);
    }

    /**
     * Checks the segment in the selector, clears that toggle's background and highlights the
     * matching bar.
     */
    private void checkToggle(int toggleId, int toggleBarId) {
        SegmentedGroup modeSelector = (SegmentedGroup)findViewById(R.id.modeSelector);
        modeSelector.check(toggleId);

        View toggleView = findViewById(toggleId);
        toggleView.setBackgroundColor(getResources().getColor(R.color.transparent));

        checkTogglebar(toggleBarId);
    }

    /**
     * Clears both bars before colouring the chosen one, so only one of the two is ever
     * highlighted.
     */
    private void checkTogglebar(int toggleBarId) {
        View benchBar = findViewById(R.id.toggle1bar);
        benchBar.setBackgroundColor(getResources().getColor(R.color.transparent));

        View gymBar = findViewById(R.id.toggle2bar);
        gymBar.setBackgroundColor(getResources().getColor(R.color.transparent));

        View selectedBar = findViewById(toggleBarId);
        selectedBar.setBackgroundColor(getResources().getColor(R.color.fbBlue));
    }

    /**
     * Attack mode hides the gym image and rebuilds all four lists in the order the chart needs.
     */
    public void attackSelected(View view) {
        checkToggle(R.id.toggle1, R.id.toggle1bar);

        findViewById(R.id.gymImage).setVisibility(View.INVISIBLE);

        updateCompareUI(false);
        updateIvUI(false);
        updateMoveIvUI(false);
        updateBenchUI(false);
    }

    /**
     * Defense mode shows the gym image and rebuilds the same four lists from the defense test.
     */
    public void defenseSelected(View view) {
        checkToggle(R.id.toggle2, R.id.toggle2bar);

        findViewById(R.id.gymImage).setVisibility(View.VISIBLE);

        updateCompareUI(true);
        updateIvUI(true);
        updateMoveIvUI(true);
        updateBenchUI(true);
    }
}
