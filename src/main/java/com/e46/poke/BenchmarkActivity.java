/*
 * Shows a benchmark result from the launching intent: the tested Pokemon's header, then a list of
 * opponents sorted by even-match CP, with two toggles that switch between the attack and defense
 * halves of the result. onCreate reads the result and the tested monster once into fields that
 * attackSelected and defenseSelected both read. It calls attackSelected itself, so the attack list
 * is shown first. Each toggle handler restyles the selector, sets the headings and rebuilds the
 * list adapter from its half. Loads, back and info taps and ad events are logged under one prefix,
 * and each load counts toward the rating prompt.
 */
package com.e46.poke;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.battle.BenchmarkResult;
import com.e46.poke.battle.BreakdownResult;
import com.e46.poke.ui.BenchmarkListAdapter;
import com.e46.poke.ui.ListDisplayMode;
import com.e46.poke.ui.UIHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Result of the POKEDEX calculation: the CP at which each popular opponent is an even match for
 * the tested Pokemon, when attacking a gym and when defending one.
 */
public class BenchmarkActivity extends PokeActivity {

    private BenchmarkResult benchmarkResult;
    private MonsterData testedPoke;
    private PokeLogger pokeLogger;
    private String logPrefix = "BenchView_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benchmark);

        // Must run before showTestedPoke, which looks the tested name up in
        // Pokedex.sharedInstance.
        Pokedex.init(this);
        pokeLogger = new PokeLogger(this);

        benchmarkResult = (BenchmarkResult) getIntent().getSerializableExtra(SplashActivity.BENCHMARK_EXTRA);
        // The tested Pokemon is the challenger of the first attack calculation, so the attack set
        // must hold at least one calc or get(0) throws.
        testedPoke = benchmarkResult.attackTest.aggregateSet.calcs.get(0).battleData.challenger;

        showTestedPoke(testedPoke);
        ListView benchList = (ListView) findViewById(R.id.benchList);
        benchList.setDivider(getResources().getDrawable(R.drawable.fbBlue_transp));
        benchList.setDividerHeight(2);

        // Fills the list before the screen shows; it has to come after both fields are set because
        // it reads each of them.
        attackSelected(findViewById(R.id.toggle1));

        AdView adView = (AdView) findViewById(R.id.BenchAdView);
        adView.setAdListener(new PokeAdListener(pokeLogger, logPrefix));
        adView.loadAd(new AdRequest.Builder().build());

        pokeLogger.logEvent(logPrefix + "Loaded", testedPoke.getAsBundle("Challenger"));
        // Each opened benchmark adds one to the count that PokeRate compares with its dialog
        // threshold.
        PokeRate.sharedInstance(this).incrementBattles(this);
    }

    /**
     * Lists the opponents with the strongest even-match CP first.
     */
    private void updateBenchUI(BreakdownResult test, String detail) {
        // Sorting a copy leaves the result's own list in its order for the next toggle switch.
        List<BattleCalculation> ranked = new ArrayList<>(test.aggregateSet.calcs);
        Collections.sort(ranked, new Comparator<BattleCalculation>() {
            @Override
            public int compare(BattleCalculation a, BattleCalculation b) {
                // Highest CP first: compare(a at 1800, b at 2500) returns 700, which places a
                // after b.
                return b.battleData.defender.cp - a.battleData.defender.cp;
            }
        });

        ((TextView) findViewById(R.id.benchDetail)).setText(detail);
        ListView benchList = (ListView) findViewById(R.id.benchList);
        benchList.setAdapter(new BenchmarkListAdapter(this, R.layout.bench_list_item_widecp, ranked, ListDisplayMode.CP));
        UIHelper.setListViewHeight(benchList);
    }

    /**
     * The chosen toggle's background and the other mode's bar are made transparent and only the
     * chosen bar is coloured, so exactly one mode is underlined.
     */
    private void checkToggle(int toggleId, int toggleBarId, int otherBarId) {
        ((SegmentedGroup) findViewById(R.id.modeSelector)).check(toggleId);
        findViewById(toggleId).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(otherBarId).setBackgroundColor(getResources().getColor(R.color.transparent));
        findViewById(toggleBarId).setBackgroundColor(getResources().getColor(R.color.fbBlue));
    }

    public void attackSelected(View view) {
        checkToggle(R.id.toggle1, R.id.toggle1bar, R.id.toggle2bar);
        // Attack hides the gym image and defense shows it, which overrides the visibility
        // showTestedPoke set from testedPoke.isInGym.
        findViewById(R.id.gymImage).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.benchDescription)).setText("Attacking a Gym");
        updateBenchUI(benchmarkResult.attackTest, "When attacking a Gym, your " + testedPoke.name
                + " has roughly 50/50 chance against these popular defenders on these CPs.");
    }

    public void defenseSelected(View view) {
        checkToggle(R.id.toggle2, R.id.toggle2bar, R.id.toggle1bar);
        findViewById(R.id.gymImage).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.benchDescription)).setText("Defending a Gym");
        updateBenchUI(benchmarkResult.defenseTest, "When defending a Gym, your " + testedPoke.name
                + " has roughly 50/50 chance against these popular attackers on these CPs.");
    }

    /**
     * Closes with RESULT_OK and an empty intent, so the caller gets no data back.
     */
    public void returnFromView(View view) {
        pokeLogger.logEvent(logPrefix + "Back_Tapped", null);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The tap is logged before the base class opens the info screen.
     */
    @Override
    public void showInfo(View view) {
        pokeLogger.logEvent(logPrefix + "Info_Tapped", null);
        super.showInfo(view);
    }
}
