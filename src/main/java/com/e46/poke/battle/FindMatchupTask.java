/*
 * Runs a benchmark of one challenger against the opponents chosen by the strategy, off the UI
 * thread. For each opponent, the estimator from createMatchStrategy finds a defender CP meant to
 * give an even fight. A final battle set is then run at that CP and merged into one calculation,
 * which is appended to the strategy's aggregate set. Progress messages and the finished strategy
 * reach the delegate on the UI thread. setStrategy must be called before execute, because
 * doInBackground uses strategy without a null check.
 */
package com.e46.poke.battle;

import android.os.AsyncTask;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FindMatchupTask extends
		AsyncTask<MonsterData, String, SimpleMatchupResult> {
	private static long OK_TIME_PER_DEFENDER = 300L;
	private static long TOO_LONG_TIME_PER_DEFENDER = 500L;
	private static int MAX_BATTLE_COUNT_FOR_MATCH = 150;
	private static int MIN_BATTLE_COUNT_FOR_MATCH = 80;
	private static int MAX_BATTLE_COUNT_FOR_COMPARE = 150;
	private static double BATTLE_PER_MS_THRESHOLD = 4.0;
	private static int MIN_OPPONENT_COUNT = 10;
	private static int MAX_OPPONENT_COUNT = 20;
	private static double MIN_OPPONENT_SCORE = 1.1;
	private long minTimePerDefender = 150;
	FindMatchupDelegate delegate;
	String name;
	SimpleMatchupResult strategy;
	public static String ATTACK_TASK_NAME = "Attack";
	public static String DEFENSE_TASK_NAME = "Defense";

	/* Text logger for test results */
	PokeLogger pokeLogger;
	private String logPrefix = "BenchBT_";

	private boolean findBestMatchup = true;

	/**
	 * minTimePerDefender is the least time in ms that each opponent takes; shorter work is padded
	 * by sleeping.
	 */
	public FindMatchupTask(FindMatchupDelegate delegate,
			long minTimePerDefender) {
		super();
		this.delegate = delegate;
		this.minTimePerDefender = minTimePerDefender;
	}

	public void setLogger(PokeLogger pokeLogger) {
		this.pokeLogger = pokeLogger;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShouldFindBest(boolean findBestMatchup) {
		this.findBestMatchup = findBestMatchup;
	}

	public void setStrategy(SimpleMatchupResult strategy) {
		this.strategy = strategy;
	}

	@Override
	protected SimpleMatchupResult doInBackground(MonsterData... monsters) {
		// Only the first argument is used, as the challenger.
		MonsterData baseChallenger = monsters[0];

		List<MonsterData> opponents = strategy
				.selectOpponentsForTest(baseChallenger);

		// Each opponent gets the opposite gym flag from the challenger, which replaces any flag
		// the strategy set.
		for (MonsterData opponent : opponents) {
			opponent.isInGym = !baseChallenger.isInGym;
		}

		// The same estimator is reused for every opponent. FindMatch replaces calcMap on each
		// findMatchInterpolate call, so the battle count summed below covers only the current
		// opponent.
		FindMatch findMatch = createMatchStrategy(baseChallenger);

		BattleCalcSet benchSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
		// The aggregate set is replaced with an empty one, so results from an earlier run on the
		// same strategy are dropped.
		strategy.aggregateSet = benchSet;
		String prevDefenderName = "";
		for (int i = 0; i < opponents.size(); i++) {
			long switchTime = System.currentTimeMillis();
			int totalBattleCount = 0;
			MonsterData defender = opponents.get(i);
			// A progress message is published only when the name changes, so consecutive opponents
			// of the same species produce one message.
			if (!prevDefenderName.equals(defender.name)) {
				if (name == ATTACK_TASK_NAME) {
					publishProgress(new String[] { baseChallenger.name + " vs " + defender.name});
				} else if (name == DEFENSE_TASK_NAME) {
					publishProgress(new String[] { defender.name + " vs " + baseChallenger.name});
				}
				prevDefenderName = defender.name;
			}

			// estimates the defender CP for an even match
			int estimatedOpponentCp = findMatch.findMatchInterpolate(defender);
			long executionTime = System.currentTimeMillis() - switchTime;
			System.out.println("[debug] Finished opponent interpolation for "
					+ defender.name + " in " + executionTime + "ms");

			// The estimated CP is set on a clone for the final battle.
			defender = defender.clone(); 
			defender.cp = estimatedOpponentCp;		
			Iterator<BattleCalcSet> it = findMatch.calcMap
					.values().iterator();
			while(it.hasNext()) {
				totalBattleCount += it.next().totalResultCount;
			}
			System.out.println("[debug] Total calculations used by findMatch "
					+ totalBattleCount);

			BattleCalculation calc = executeBattleWithDefender(baseChallenger,
					defender, false);
			strategy.aggregateSet.calcs.add(calc);

			// Measured from switchTime, so this includes the interpolation as well as the final
			// battle.
			long battleTime = System.currentTimeMillis() - switchTime;
			// Each defender takes at least minTimePerDefender ms, so progress updates are
			// paced.
			if (battleTime < minTimePerDefender) {
				try {
					Thread.sleep(minTimePerDefender - battleTime);
				} catch (InterruptedException e) {
					// An interrupted sleep is only printed, and the loop continues with the next
					// opponent.
					e.printStackTrace();
				}
			}
			System.out.println("[debug] Finished battle calculations for "
					+ defender.name + " in " + battleTime + "ms");
			System.out.println("[debug] Total calculations used by benchmark "
					+ totalBattleCount);
		}
		return strategy;
	}

	/**
	 * Hook for subclasses to supply a different CP estimator.
	 */
	protected FindMatch createMatchStrategy(
			MonsterData challenger) {
		return new FindMatch(challenger);
	}

	/**
	 * Builds a fresh calculation for the original pair and merges each per-variant calculation
	 * into it, which gives one result per opponent.
	 */
	private BattleCalculation mergeCalcs(
			List<BattleCalculation> battleCalculations,
			MonsterData origCh, MonsterData origDef) {
		BattleData battleData = BattleHelper.generateBattle(origCh,
				origDef);
		BattleCalculation mergedCalc = new BattleCalculation(battleData);
		for (BattleCalculation calc : battleCalculations) {
			mergedCalc.mergeInPlace(calc);
		}
		return mergedCalc;
	}

	/**
	 * Expands the challenger into its variants, sets up one calculation per variant against the
	 * fixed-CP defender, runs about 50 battles and merges them into a single calculation.
	 */
	private BattleCalculation executeBattleWithDefender(
			MonsterData challenger,
			MonsterData defender, boolean useStochastic) {
		List<MonsterData> challengers = challenger
								.inflateToAllPossible(false, true);
		ArrayList<BattleCalculation> calcs = BattleHelper
				.setupBattleWithDefender(challenger, challengers,
							defender, false);
		BattleCalcSet calcSet = new BattleCalcSet(calcs);
		// doInBackground always passes false, so it takes the BattleHelper path.
		if (useStochastic) {
			executeBattlesForSetApproximate(50, calcSet);
		} else {
			BattleHelper.executeBattlesForSet(50, calcSet);
		}
		BattleCalculation finalCalc = mergeCalcs(calcSet.calcs, challenger,
				defender);
		return finalCalc;
	}

	private void executeBattlesForSetApproximate(int requestedTotalBattleCount,
			BattleCalcSet calcSet) {
		// The integer division floors before Math.floor is applied; for example, 50 battles over 8
		// configs gives 6 rounds each (48 in total), and more than 50 configs still get 1 each.
		int battleCountPerConfig = Math.max(1, (int) Math.floor(requestedTotalBattleCount
				/ calcSet.calcs.size()));
		for (int i = 0; i < battleCountPerConfig; i++) {
			for (BattleCalculation battleCalc : calcSet.calcs) {
				BattleSim2 battleSim = new BattleSim2Averaged(
						battleCalc.battleData);
				battleSim.simulate();
				calcSet.addResult(battleCalc, battleSim);
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// This runs on the UI thread; only the first value is forwarded, and nothing happens
		// without a delegate.
		if (delegate != null) {
			delegate.onProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(SimpleMatchupResult result) {
		if (delegate != null) {
			delegate.onFindMatchupDone(result);
		}
	}
}
