/*
 * Shows a matchup result from the intent: the tested Pokemon's header, texts the result supplies,
 * and a list of filtered calculations whose rows open StatActivity. onCreate sets the result,
 * testedPoke and calcSet fields before setupBenchList reads them. When the result needs max CP,
 * the embedded MaxCPFragment gets the logger and the tested Pokemon. As its delegate, this class
 * then receives onMaxCPChanged and builds a second list of opponents with scaled CPs; otherwise
 * that section is hidden. Plus and minus taps from the layout are passed on to the fragment.
 * Loads, taps and ad events are logged under one prefix.
 */
package com.e46.poke;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.e46.poke.battle.BattleCalcSet;
import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.battle.BattleHelper;
import com.e46.poke.battle.SimpleMatchupResult;
import com.e46.poke.ui.BenchmarkListDetailAdapter;
import com.e46.poke.ui.ListDisplayMode;
import com.e46.poke.ui.MaxCPFragment;
import com.e46.poke.ui.MaxCPListDetailedAdapter;
import com.e46.poke.ui.UIHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of the gym attack and best / worst attacker searches: the opponents that are an even
 * match for the tested Pokemon, each opening its battle when tapped.
 */
public class SimpleMatchupActivity extends PokeActivity implements MaxCPFragment.MaxCPInputDelegate {

    private SimpleMatchupResult result;
    private BattleCalcSet calcSet;
    private MonsterData testedPoke;
    private MaxCPFragment maxCPFragment;
    private PokeLogger pokeLogger;
    private String logPrefix = "SimpleMatchupView_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simplematchup);

        Pokedex.init(this);
        pokeLogger = new PokeLogger(this);
        maxCPFragment = (MaxCPFragment) getSupportFragmentManager().findFragmentById(R.id.maxcp_fragment);

        result = (SimpleMatchupResult) getIntent().getSerializableExtra(SplashActivity.BESTMATCHUP_EXTRA);
        // The tested Pokemon comes from the first calc of the unfiltered aggregate set, which must
        // not be empty; it is then the input to the filtering.
        testedPoke = result.aggregateSet.calcs.get(0).battleData.challenger;
        calcSet = result.getFilteredCalcSet(testedPoke);

        showTestedPoke(testedPoke);
        ((TextView) findViewById(R.id.topDescription)).setText(result.getHeaderText(testedPoke.name));
        ((TextView) findViewById(R.id.topDetail)).setText(result.getDescriptionText(testedPoke.name));
        ((TextView) findViewById(R.id.scoreHeader)).setText(result.getAdditionalScoreHeaderText());
        setupBenchList();

        // Without max CP the whole container is set GONE, so it takes no space in the layout.
        if (result.needsMaxCP()) {
            maxCPFragment.setLogger(pokeLogger, logPrefix);
            maxCPFragment.setContextPoke(testedPoke);
        } else {
            findViewById(R.id.maxCpContainer).setVisibility(View.GONE);
        }

        AdView adView = (AdView) findViewById(R.id.BenchAdView);
        adView.setAdListener(new PokeAdListener(pokeLogger, logPrefix));
        adView.loadAd(new AdRequest.Builder().build());

        pokeLogger.logEvent(logPrefix + "Loaded", testedPoke.getAsBundle("Tested"));
        PokeRate.sharedInstance(this).incrementBattles(this);
    }

    /**
     * A gym defender's rows open the battle from the attacker's side, so a swapped copy of the
     * tapped row is passed on for those.
     */
    private void setupBenchList() {
        final List<BattleCalculation> calcs = calcSet.calcs;
        ListView benchList = (ListView) findViewById(R.id.topList);
        benchList.setDivider(getResources().getDrawable(R.drawable.fbBlue_transp));
        benchList.setDividerHeight(2);
        // The result picks both the row layout and the display mode; null is passed as the mode
        // when no damage list is wanted.
        int rowLayout = result.needsMovesetDisplay() ? R.layout.bench_list_item_moveset : R.layout.bench_list_item_detailed;
        benchList.setAdapter(new BenchmarkListDetailAdapter(this, rowLayout, calcs,
                result.needsDamageList() ? ListDisplayMode.DAMAGE : null));
        benchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list keeps its calcs unchanged; the logged bundle and the extra both come
                // from the calc that is actually sent.
                BattleCalculation selectedCalc = testedPoke.isInGym ? calcs.get(position).cloneSwapped() : calcs.get(position);
                pokeLogger.logEvent(logPrefix + "Battle_Tapped", selectedCalc.battleData.getAsBundle());

                Intent intent = new Intent(SimpleMatchupActivity.this, StatActivity.class);
                intent.putExtra(SplashActivity.BATTLE_CALC_EXTRA, selectedCalc);
                startActivityForResult(intent, 127);
            }
        });
        UIHelper.setListViewHeight(benchList);
    }

    /**
     * Scales every opponent's CP by the ratio of the reachable max CP to the tested CP.
     */
    @Override
    public void onMaxCPChanged(int maxCp) {
        // Example: tested CP 1500 and max CP 2250 give a ratio of 1.5, so an opponent at 2000
        // becomes 3000 before capCpForMonster limits it for that species.
        double cpRatio = (double) maxCp / (double) testedPoke.cp;
        List<MonsterData> opponents = new ArrayList<MonsterData>();
        for (BattleCalculation calc : calcSet.calcs) {
            // Each defender is cloned, so scaling never changes the calcs behind the top list; the
            // new list has one opponent per calc.
            MonsterData clone = calc.battleData.defender.clone();
            clone.cp = BattleHelper.capCpForMonster((int) Math.round(clone.cp * cpRatio), clone.name);
            opponents.add(clone);
        }
        ListView maxCpList = (ListView) findViewById(R.id.maxCPList);
        // The last argument is null, so no display mode is set for this list.
        maxCpList.setAdapter(new MaxCPListDetailedAdapter(this, R.layout.bench_list_item_detailed_noarrow, opponents, null));
        UIHelper.setListViewHeight(maxCpList);
    }

    public void plusClicked(View view) {
        maxCPFragment.plusClicked(view);
    }

    public void minusClicked(View view) {
        maxCPFragment.minusClicked(view);
    }

    public void returnFromView(View view) {
        pokeLogger.logEvent(logPrefix + "Back_Tapped", null);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void showInfo(View view) {
        pokeLogger.logEvent(logPrefix + "Info_Tapped", null);
        super.showInfo(view);
    }
}
