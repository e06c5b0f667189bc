/*
 * Shows the outcome of a matchup test passed in the launching intent. onCreate sorts the test's
 * battle calculations into three tiers (top, middle, bottom) and shows one tier at a time; a
 * second list shows each opponent's CP scaled to a chosen max CP. When attackTest is present, the
 * tested monster is the challenger and tiers follow the opponents' max CP; otherwise defenderTest
 * is used and tiers follow level ratios. Each tier also has a parallel list of swapped clones,
 * used when a row is tapped in defender mode. The tiers must be filled before any toggle runs,
 * because every toggle and the max-CP callback end in onMaxCPChanged, which reads them.
 */
package com.e46.poke;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.e46.poke.battle.BattleCalcSet;
import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.battle.BattleHelper;
import com.e46.poke.battle.BestMatchupResult;
import com.e46.poke.ui.BenchmarkListDetailAdapter;
import com.e46.poke.ui.ListDisplayMode;
import com.e46.poke.ui.MaxCPFragment;
import com.e46.poke.ui.MaxCPListDetailedAdapter;
import com.e46.poke.ui.SelectorFragment;
import com.e46.poke.ui.UIHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BestMatchupActivity extends PokeActivity implements
		MaxCPFragment.MaxCPInputDelegate,SelectorFragment.SelectorDelegate {

    /**
     * Filled once in onCreate; the selector and onMaxCPChanged refer to them as indexes 1, 2 and
     * 3.
     */
    private BattleCalcSet topSet;
    private BattleCalcSet middleSet;
    private BattleCalcSet bottomSet;

    /**
     * Taken from the challenger of the first calculation in whichever test is present; the header,
     * the level baseline and the CP ratio all use it.
     */
    MonsterData testedPoke;

	MaxCPFragment maxCPFragment;
	SelectorFragment selectorFragment;

	/**
	 * Read from the intent; whether attackTest is null decides the mode for the whole activity.
	 */
	private BestMatchupResult bestMatchupResult;

	private PokeLogger pokeLogger;
	/**
	 * Max CP at level 40 with max IV needed for the top and middle tiers; only the attacking-mode
	 * loop uses these.
	 */
	final int TOP_THRESHOLD = 2400;
	final int MIDDLE_THRESHOLD = 1900;

	/**
	 * Prepended to every logged event name and handed to the fragment and the ad listener.
	 */
	private String logPrefix = "BestMathcupView_";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         FacebookSdk.sdkInitialize(getApplicationContext());
		 setContentView(R.layout.activity_bestmatchup);

		maxCPFragment = (MaxCPFragment) getSupportFragmentManager().findFragmentById(R.id.maxcp_fragment);
		selectorFragment = (SelectorFragment) getSupportFragmentManager().findFragmentById(R.id.selector_fragment);

		Pokedex.init(this);

		pokeLogger = new PokeLogger(this);
		bestMatchupResult = (BestMatchupResult)getIntent().getSerializableExtra(SplashActivity.BESTMATCHUP_EXTRA);

		// Both branches read calcs.get(0), so the test in use needs at least one calculation.
		if (isBestMatchup())
			testedPoke = bestMatchupResult.attackTest.aggregateSet.calcs.get(0).battleData.challenger;
		else
			testedPoke = bestMatchupResult.defenderTest.aggregateSet.calcs.get(0).battleData.challenger;
		maxCPFragment.setLogger(pokeLogger, logPrefix);

		updateUIHeaderWithPoke();


		// Tiers start empty and the loops below append to their calcs lists.
		topSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
		middleSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
		bottomSet = new BattleCalcSet(new ArrayList<BattleCalculation>());

		// Every ratio below is measured against this estimated level, which assumes STRONG_IV.
		double testedPokeLevel = Pokedex.sharedInstance.estimateLevelFromCp(testedPoke.name,testedPoke.cp, PokeIV.STRONG_IV);
		double bestLevelRatio = 0;
		List<BattleCalculation> restSet = new LinkedList<BattleCalculation>();

		// Attacking mode picks a tier from the opponent's max CP, but only if the opponent's
		// estimated level is at least 80% of the tested level. With a tested level of 30 the floor
		// is 24, so a 2500 max-CP opponent at level 25 goes to top and the same opponent at level
		// 20 goes to the rest.
		if (isBestMatchup()) {
			for (BattleCalculation calc:bestMatchupResult.attackTest.aggregateSet.calcs) {
				int maxCp = Pokedex.sharedInstance.getMaxCP(calc.battleData.defender.name, 40, PokeIV.MAX_IV);
				double oppLevel = Pokedex.sharedInstance.estimateLevelFromCp(calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
				// Scored from the challenger's side of the damage, matching attacking mode.
				calc.typeScore = calc.getChTypeScoreBasedOnDamage();
				if (maxCp >= TOP_THRESHOLD && oppLevel >= 0.8 * testedPokeLevel)
					topSet.calcs.add(calc);
				else if (maxCp >= MIDDLE_THRESHOLD && oppLevel >= 0.8 * testedPokeLevel)
					middleSet.calcs.add(calc);
				else {
					bestLevelRatio = Math.max(bestLevelRatio, oppLevel / testedPokeLevel);
					// The opponent-to-tested level ratio becomes the sort key, so higher-level
					// opponents come first in the bottom tier.
					calc.sortScore = oppLevel / testedPokeLevel;
					restSet.add(calc);
				}
			}

			setupBenchList(R.id.topDescription, R.id.topList, "Top matchups");
			pokeLogger.logEvent(logPrefix + "Loaded", testedPoke.getAsBundle("Challenger"));
		} else {
			// First pass: finds the largest tested-to-opponent level ratio, which the two tier
			// cut-offs are scaled from.
			for (BattleCalculation calc:bestMatchupResult.defenderTest.aggregateSet.calcs) {
				int maxCp = Pokedex.sharedInstance.getMaxCP(calc.battleData.defender.name, 40, PokeIV.MAX_IV);
				double oppLevel = Pokedex.sharedInstance.estimateLevelFromCp(calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
				bestLevelRatio = Math.max(bestLevelRatio,testedPokeLevel / oppLevel);
			}
			// Level ratios needed for the top and middle tiers, derived from the best ratio and clamped
			double requiredRatioForTop = Math.min(Math.max(0.75 * bestLevelRatio,0.9),1.3);
			// If bestLevelRatio is 1.6, top is 0.75 × 1.6 = 1.2 and middle is 0.8 × 1.2 = 0.96. If
			// it is 1.0, top clamps up to 0.9 and middle is 0.72. Top always stays within 0.9–1.3
			// and middle within 0.72–1.0.
			double requiredRatioForMiddle = Math.min(Math.max(0.8 * requiredRatioForTop,0.7),1.0);

			for (BattleCalculation calc:bestMatchupResult.defenderTest.aggregateSet.calcs) {
				int maxCp = Pokedex.sharedInstance.getMaxCP(calc.battleData.defender.name, 40, PokeIV.MAX_IV);
				double oppLevel = Pokedex.sharedInstance.estimateLevelFromCp(calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
				// Scored from the defender's side of the damage, matching defender mode.
				calc.typeScore = calc.getDefTypeScoreBasedOnDamage();

				// With a tested level of 30 and a top ratio of 1.2, attackers at estimated level
				// 25 or below go to top. With a middle ratio of 0.96, attackers up to 31.25 go to
				// middle. Higher-level attackers fall to the rest.
				if (testedPokeLevel >= requiredRatioForTop * oppLevel)
					topSet.calcs.add(calc);
				else if (testedPokeLevel >= requiredRatioForMiddle * oppLevel) {
					middleSet.calcs.add(calc);
				}
				else {
					// The rest sort by tested-to-opponent ratio, largest first, so the
					// lowest-level attackers lead.
					calc.sortScore = testedPokeLevel / oppLevel;
					restSet.add(calc);
				}
			}

			setupBenchList(R.id.topDescription, R.id.topList, "Best attackers against " + testedPoke.name);
			pokeLogger.logEvent(logPrefix + "Loaded", testedPoke.getAsBundle("Defender"));

		}


		// Swapped copies are built after tiering so that position i matches in each pair of lists;
		// the bottom pair is built after the bottom tier is filled.
		swappedTopSet = swapSet(topSet);
		swappedMiddleSet = swapSet(middleSet);

		// Sorts by sortScore in descending order; ties return 0, and Collections.sort is stable,
		// so tied entries keep their loop order.
		if (restSet.size() > 0)
			Collections.sort(restSet, new Comparator<BattleCalculation>() {
				@Override
				public int compare(BattleCalculation o1, BattleCalculation o2) {
					if (o1.sortScore > o2.sortScore) {
						return -1;
					} else if (o1.sortScore < o2.sortScore) {
						return 1;
					}
					return 0;
				}
			});


		// Only the first eight sorted entries become the bottom tier; the remaining entries are
		// not shown.
		Iterator<BattleCalculation> iter = restSet.iterator();
		for (int i = 0;iter.hasNext() && i < 8; i++) {
			bottomSet.calcs.add(iter.next());
		}
		swappedBottomSet = swapSet(bottomSet);


		// Set before any toggle runs, since each toggle asks the fragment for its max CP.
		maxCPFragment.setContextPoke(testedPoke);
		// Opens the first non-empty tier; if all three are empty, no tier is selected and the
		// max-CP list gets no adapter.
		if (topSet.calcs.size() > 0)
			toggle1Clicked(findViewById(R.id.toggle1));
		else if (middleSet.calcs.size() > 0)
			toggle2Clicked(findViewById(R.id.toggle2));
		else if (bottomSet.calcs.size() > 0)
			toggle3Clicked(findViewById(R.id.toggle3));

		setupMaxCpList();
		initAdView();
		PokeRate.sharedInstance(this).incrementBattles(this);

		final View root = findViewById(R.id.rootView).getRootView();
		ViewTreeObserver vto = root.getViewTreeObserver();
		// One-shot listener: after the first layout it scrolls to the top, then removes itself so
		// later layouts do not reset the scroll.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
				scrollView.fullScroll(ScrollView.FOCUS_UP);
				scrollView.pageScroll(ScrollView.FOCUS_UP);
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Makes one cloneSwapped copy per calculation, in order, so index i refers to the same battle
	 * in both lists.
	 */
	protected ArrayList<BattleCalculation> swapSet (BattleCalcSet calcSet) {
		ArrayList<BattleCalculation> swappedSet = new ArrayList<BattleCalculation>();
		for (BattleCalculation calc:calcSet.calcs) {
			swappedSet.add(calc.cloneSwapped());
		}
		return swappedSet;
	}

	protected boolean isBestMatchup() {
		return (bestMatchupResult.attackTest != null);
	}

	/**
	 * Sets only the title and the divider; updateBenchList attaches the adapter each time a tier
	 * is shown.
	 */
	private void setupBenchList(int descId,int listId,String description) {
		TextView topTitle = (TextView) findViewById(descId);
		topTitle.setText(description);

		ListView topList = (ListView) findViewById(listId);
		topList.setDivider(this.getResources().getDrawable(R.drawable.fbBlue_transp));
		topList.setDividerHeight(2);
	}

	ArrayList<BattleCalculation> swappedTopSet = new ArrayList<BattleCalculation>();
	ArrayList<BattleCalculation> swappedMiddleSet = new ArrayList<BattleCalculation>();
	ArrayList<BattleCalculation> swappedBottomSet = new ArrayList<BattleCalculation>();

	/**
	 * An empty tier shows "No such matchup" at wrap height and hides restContainer; otherwise the
	 * no-data view collapses to 0×0. The adapter always shows the original calculations, but a tap
	 * in defender mode sends the swapped copy to StatActivity, so that screen receives the pair
	 * with roles reversed.
	 */
	private void updateBenchList(int listId,BattleCalcSet calcSet,ArrayList<BattleCalculation> swappedSet,ListDisplayMode mode) {
		ListView benchList = (ListView) findViewById(listId);
		TextView noDataView = (TextView) findViewById(R.id.topNoData);
		if (calcSet.calcs.size() == 0) {
			noDataView.setText("No such matchup");
			LinearLayout.LayoutParams pushParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			noDataView.setLayoutParams(pushParams);
			findViewById(R.id.restContainer).setVisibility(View.INVISIBLE);
		} else {
			LinearLayout.LayoutParams pushParams = new LinearLayout.LayoutParams(0, 0, 0);
			noDataView.setLayoutParams(pushParams);
			noDataView.setText("");
			findViewById(R.id.restContainer).setVisibility(View.VISIBLE);
		}

		final List<BattleCalculation> aggregateSet = calcSet.calcs;
		BestMatchupActivity activity = this;
		benchList.setAdapter(new BenchmarkListDetailAdapter(this, R.layout.bench_list_item_detailed, aggregateSet,mode));
		benchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				BattleCalculation selectedCalc;
				if (isBestMatchup())
					selectedCalc = aggregateSet.get(position);
				else {
					selectedCalc = swappedSet.get(position);
				}

				pokeLogger.logEvent(logPrefix + "Battle_Tapped", selectedCalc.battleData.getAsBundle());

				Intent intent = new Intent(activity, StatActivity.class);
				intent.putExtra(SplashActivity.BATTLE_CALC_EXTRA, selectedCalc);
				startActivityForResult(intent, 127);
			}
		});
		// Height is recomputed after the adapter changes, so the list fits its current tier inside
		// the ScrollView.
		UIHelper.setListViewHeight(benchList);
	}

	public void updateUIHeaderWithPoke() {
		TextView nameView = (TextView) findViewById(R.id.chName);
		nameView.setText("Testing " + testedPoke.name);

		ImageView imageView = (ImageView) findViewById(R.id.chImageView);
		String resName = Pokedex.sharedInstance.getResourceName(testedPoke.name);
		imageView.setImageResource(getResources().getIdentifier(resName, "drawable","com.e46.poke"));

		// The level again assumes STRONG_IV, so it matches the baseline used for tiering in
		// onCreate.
		double challengerLevel = Pokedex.sharedInstance.estimateLevelFromCp(testedPoke.name, testedPoke.cp, PokeIV.STRONG_IV);

		String stats = "Level " + UIHelper.pokeLevelToString(challengerLevel);
		stats += "\nCP: " + testedPoke.cp;
		// HP is shown only when it was not estimated.
		stats += (!testedPoke.hpEstimated) ?  ", HP: " + testedPoke.hp : "";
		// If only the fast move is set, the stats show that move and then "Testing all charge";
		// with neither set, one "Testing all moves" line is shown.
		if (testedPoke.fastAttackName != null || testedPoke.chargeAttackName != null) {
			stats += "\n" + ((testedPoke.fastAttackName != null) ? testedPoke.fastAttackName : "Testing all fast");
			stats += "\n" + ((testedPoke.chargeAttackName != null) ? testedPoke.chargeAttackName : "Testing all charge");
		} else {
			stats += "\nTesting all moves";
		}

		TextView chStats = (TextView) findViewById(R.id.chStats);
		chStats.setText(stats);

		View gymImage = findViewById(R.id.gymImage);
		gymImage.setVisibility(testedPoke.isInGym ? View.VISIBLE : View.INVISIBLE);
	}

	private void setupMaxCpList() {
		ListView maxCpList = (ListView) findViewById(R.id.maxCPList);
		maxCpList.setDivider(getResources().getDrawable(R.drawable.fbBlue_transp));
		maxCpList.setDividerHeight(2);
	}

	public void plusClicked(View view) {
		maxCPFragment.plusClicked(view);
	}

	public void minusClicked(View view) {
		maxCPFragment.minusClicked(view);
	}

	public void returnFromView(View view) {
		pokeLogger.logEvent(logPrefix + "Back_Tapped", null);

		Intent returnIntent = new Intent();

		setResult(RESULT_OK,returnIntent);
		finish();
	}

	void initAdView() {
		AdRequest adRequest;
		// On builds whose fingerprint contains "generic", the request registers a test device;
		// other builds send a plain request.
		if (android.os.Build.FINGERPRINT.contains("generic")) {
			adRequest = new AdRequest.Builder().addTestDevice("292B3A7F1C24FD371D0C86BFCE4A8F18").build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}

		AdView mAdView = (AdView)findViewById(R.id.BenchAdView);
		mAdView.setAdListener(new PokeAdListener(pokeLogger, logPrefix));

		mAdView.loadAd(adRequest);
	}

	@Override
	public void showInfo(View view) {
		pokeLogger.logEvent(logPrefix + "Info_Tapped",null);
		super.showInfo(view);
	}

	/**
	 * Updates the selector, the list and the texts for tier 1, then refreshes the max-CP list with
	 * index 1 passed explicitly instead of read back from the selector.
	 */
	public void toggle1Clicked(View view) {
		selectorFragment.toggle1Clicked(view);

		String detail;
		String header;
		if (isBestMatchup()) {
			detail = "These are 2400+ max CP Pokemon that " + testedPoke.name + " has good type advantage against and can provide a strong or at least comparable matchup.";
			header = "Matchups vs top Pokemon";
		} else {
			detail = "Strongest attackers against " + testedPoke.name + " with a type advantage who are at least comparable to " + testedPoke.name + " on the same Pokemon level (note that generally strong Pokemon that are not type effective against " + testedPoke.name + " are not listed)";
			header = "Best attackers";
		}

			updateBenchList(R.id.topList, topSet,swappedTopSet,null);

		((TextView) findViewById(R.id.topDescription)).setText(header);
		((TextView) findViewById(R.id.topDetail)).setText(detail);


		MaxCPFragment frag = (MaxCPFragment) getSupportFragmentManager().findFragmentById(R.id.maxcp_fragment);
		onMaxCPChanged(frag.getMaxCp(),1);
	}

	/**
	 * Same sequence as toggle1Clicked, for the middle tier with index 2.
	 */
	public void toggle2Clicked(View view) {
		selectorFragment.toggle2Clicked(view);

		String detail;
		String header;
		if (isBestMatchup()) {
			detail = "These are 1900+ max CP Pokemon that " + testedPoke.name + " has good type advantage against and can provide a strong or at least comparable matchup.";
			header = "Matchups vs middle strength Pokemon";
		} else {
			detail = "These are type effective attackers against " + testedPoke.name + " that are less strong than those in the best set (in terms of required level for an equal matchup).";
			header = "Tier 2 attackers";
		}

			updateBenchList(R.id.topList, middleSet,swappedMiddleSet,null);
		((TextView) findViewById(R.id.topDetail)).setText(detail);
		((TextView) findViewById(R.id.topDescription)).setText(header);

		MaxCPFragment frag = (MaxCPFragment) getSupportFragmentManager().findFragmentById(R.id.maxcp_fragment);
		onMaxCPChanged(frag.getMaxCp(),2);
	}

	/**
	 * Same sequence for the bottom tier with index 3; here the texts are set before the list,
	 * which only changes the order of calls.
	 */
	public void toggle3Clicked(View view) {
		selectorFragment.toggle3Clicked(view);

		String detail;
		String header;
		if (isBestMatchup()) {
			detail = "These are other matchups where " + testedPoke.name + " has good type advantage but either the opponent is too weak to mention in Top or Tier 2 or " + testedPoke.name + " is not competitive enough as an opponent.";
			header = "Matchups vs other Pokemon";
		} else {
			detail = "Other Pokemon with type advantage who need to be on a higher level for an equal matchup against " + testedPoke.name;
			header = "Other attackers with type advantage";
		}

		((TextView) findViewById(R.id.topDetail)).setText(detail);
			((TextView) findViewById(R.id.topDescription)).setText(header);

			updateBenchList(R.id.topList, bottomSet,swappedBottomSet,null);

		MaxCPFragment frag = (MaxCPFragment) getSupportFragmentManager().findFragmentById(R.id.maxcp_fragment);
		onMaxCPChanged(frag.getMaxCp(),3);
	}

	protected void updateDetailsTexts(ListDisplayMode mode) {
		if (isBestMatchup()) {
			String headerDetail = "These are 2300+ max CP Pokemon that " + testedPoke.name +
								" has good type advantage against and can provide a strong or at least comparable matchup.";
			String secondDetail = "These are favorable matchups where the opponent is either less strong than above, " +
								" or it is strong, but " + testedPoke.name + " is not an equal matchup even with type advantage.";

			String thirdDetail = "These are Pokemon that " + testedPoke.name + " has type advantage against and can defeat even if they are 1.5x higher level or above.";
		} else {
			String headerDetail = "Strongest attackers against " + testedPoke.name +
								" with a type advantage (generally strong Pokemon that are not particularly effective against " + testedPoke.name  + " are not listed)";
			String secondDetail = "These are specialized attackers, who are not strong in general (less than 2300 max CP) but have type advantage and " +
								"can provide a strong or at least comparable matchup against " + testedPoke.name;
			String thirdDetail = "These are other type favorable matchups where the attacker is either strong in general or it is not as effective against " +
								testedPoke.name + " as others above";
		}
	}

	/**
	 * Fragment callback: reuses the selector's current index, so a max-CP change redraws whichever
	 * tier is showing.
	 */
	@Override
	public void onMaxCPChanged(int maxCp) {
		onMaxCPChanged(maxCp,selectorFragment.getCurrentToggleIdx());
	}

	/**
	 * toggleIdx must be 1, 2 or 3; any other value leaves aggregateSet null before the loop. Each
	 * opponent's CP is scaled by maxCp over the tested CP. For example, a tested CP of 1500 and a
	 * max CP of 2000 give a ratio of 1.333, so an 1800 CP opponent becomes 2400 before
	 * BattleHelper caps it for that monster.
	 */
	public void onMaxCPChanged(int maxCp,int toggleIdx) {
		List<MonsterData> defenders = new ArrayList<MonsterData>();

		double cpRatio = (double)maxCp / (double)testedPoke.cp;
		BattleCalcSet aggregateSet = null;
		if (toggleIdx==1)
			aggregateSet = topSet;
		else if (toggleIdx==2)
			aggregateSet = middleSet;
		else if (toggleIdx==3)
			aggregateSet = bottomSet;

		String benchGymsWithMaxCPText = "If you power up to max CP, your " + testedPoke.name + " will have roughly 50/50 chance against these opponents";

		// The wording depends on whether the tested monster attacks or defends.
		if (isBestMatchup()) {
			benchGymsWithMaxCPText += " when attacking a Gym";
		}
		else {
			benchGymsWithMaxCPText += " when defending a Gym";
		}

		TextView benchGymsWithMaxCPHint = (TextView) findViewById(R.id.benchGymsWithMaxCPHint);
		benchGymsWithMaxCPText += "\r\n(rerun Move Test on this CP to get battle tested results)";

		benchGymsWithMaxCPHint.setText(benchGymsWithMaxCPText);

		for (BattleCalculation calc : aggregateSet.calcs) {
			// Works on a clone so the tier's calculations keep their original CP across repeated
			// changes.
			MonsterData clone = calc.battleData.defender.clone();
			clone.cp = (int) Math.round((double) calc.battleData.defender.cp * cpRatio);
			clone.cp = BattleHelper.capCpForMonster(clone.cp, calc.battleData.defender.name);
			defenders.add(clone);
		}

		ListView maxCpList = (ListView) findViewById(R.id.maxCPList);
		maxCpList.setAdapter(new MaxCPListDetailedAdapter(this, R.layout.bench_list_item_detailed_noarrow, defenders,null));

		((TextView) findViewById(R.id.benchGymsWithMaxCP)).setText("Matchups on max CP");

		UIHelper.setListViewHeight(maxCpList);
	}

	@Override
	public SelectorFragment.Options getSelectorOptions(String tag) {
		SelectorFragment.Options options = new SelectorFragment.Options();
		options.layoutId = R.layout.fragment_header_selector3;
		options.optionLabels = new String[]{"TOP","TIER 2","OTHER"};
		return options;
	}

}
