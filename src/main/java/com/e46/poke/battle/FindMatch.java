package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.Pokedex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Searches for the defender CP at which the challenger wins about half of its battles, caching
 * battle results per tried defender CP in calcMap.
 */
public class FindMatch {
	List<MonsterData> challengers;
	MonsterData baseChallenger;
	public SortedMap<Integer, BattleCalcSet> calcMap = new TreeMap<Integer, BattleCalcSet>();
	MonsterData baseDefender;

	public FindMatch(MonsterData baseChallenger) {
		this.baseChallenger = baseChallenger;
		// Every stat and move variant of the challenger fights each defender CP, so one round runs
		// one battle per variant.
		challengers = baseChallenger.inflateToAllPossible(true);
	}

	public int findMatchInterpolate(MonsterData baseDefender) {
		this.baseDefender = baseDefender;
		// The cache is reset per defender, because results for one species say nothing about
		// another.
		calcMap = new TreeMap<Integer, BattleCalcSet>();
		// Seeds calcMap with two CPs, so getCpBounds can always read two keys.
		CpPair cpPair = dropInitialCps(baseChallenger, baseDefender, false);

		final int MAX_ITERATIONS = 20;
		int iterationCount = 0;
		int defMaxCp = Pokedex.sharedInstance.getMaxCP(baseDefender.name);

		CpPair prevPair = null;
		int interpolateCp;
		while (true) {
			iterationCount++;
			cpPair = getCpBounds();

			// the bounds haven't changed since last round
			// so we expect our interpolation will be the same!
			if (prevPair != null
					&& prevPair.lowerCp != null && prevPair.upperCp != null
					&& prevPair.lowerCp.equals(cpPair.lowerCp)
					&& prevPair.upperCp.equals(cpPair.upperCp)) {
				// With bounds like 200 and 210 this bisects to 205; once they are adjacent, e.g.
				// 200 and 201, the average equals a bound and the search stops.
				int averageCp = (cpPair.lowerCp + cpPair.upperCp) / 2;
				if (averageCp != cpPair.lowerCp && averageCp != cpPair.upperCp) {
					executeRoundFor(averageCp);
				} else {
					interpolateCp = averageCp;
					// declare as done
					break;
				}
				continue;
			} else { // record for next round
				prevPair = cpPair;
			}
			if (cpPair.lowerCp == null) {
				// need an even lower defender CP
				if (cpPair.upperCp > 10) {
					// For example, an upper CP of 300 jumps to 198; the clamps below keep the step
					// at least 2 and the result within 10 and the species max.
					int jumpedCp = (int) Math.round(cpPair.upperCp * 0.66);
					// step down by at least 2
					jumpedCp = Math.min(cpPair.upperCp - 2, jumpedCp);
					// never below the minimum CP
					jumpedCp = Math.max(jumpedCp, 10);
					// don't go past the max
					jumpedCp = Math.min(jumpedCp, defMaxCp);
					executeRoundFor(jumpedCp);
				} else {
					interpolateCp = 10; // minimum CP
					break;
				}
			} else if (cpPair.upperCp == null) {
				// we need an even higher defender CP
				if (cpPair.lowerCp < defMaxCp) {
					// For example, a lower CP of 300 jumps to 450, kept within the species max.
					int jumpedCp = (int) Math.round(cpPair.lowerCp * 1.5);
					// step up by at least 2
					jumpedCp = Math.max(cpPair.lowerCp + 2, jumpedCp);
					// never below the minimum CP
					jumpedCp = Math.max(jumpedCp, 10);
					// don't go past the max
					jumpedCp = Math.min(jumpedCp, defMaxCp);
					executeRoundFor(jumpedCp);
				} else {
					interpolateCp = defMaxCp; // max CP for this pokemon
					break;
				}
			} else {
				// interpolate again
				interpolateCp = interpolateDefCp(cpPair.lowerCp,
						calcMap.get(cpPair.lowerCp), cpPair.upperCp,
						calcMap.get(cpPair.upperCp));
				// make sure we interpolate is in the valid range
				// (in case it wanders out of bounds for unexpected reasons)
				interpolateCp = Math.min(Math.max(interpolateCp,
						10), defMaxCp);
				executeRoundFor(interpolateCp);

				// if our interpolation is in the right range, finish. 
				// --or-- we keeping trying but we've maxed out at some point
				if ((calcMap.get(interpolateCp).getChWinPercent() > 0.35 && calcMap
						.get(interpolateCp).getChWinPercent() < 0.65)
						|| iterationCount > MAX_ITERATIONS) {
					break;
				} else {
					continue;
				}
			}
		}
		// Whatever path ended the loop, the result is capped for the defender species before it is
		// returned.
		interpolateCp = BattleHelper.capCpForMonster(interpolateCp, baseDefender.name);
		return interpolateCp;
	}

	/**
	 * Tries the challenger's own CP first, then 1.5x above it if the challenger wins, or about
	 * 0.66x below it if it loses, floored at 10.
	 */
	protected CpPair dropInitialCps(MonsterData baseChallenger,
			MonsterData baseDefender, boolean useAverage) {

		int lowerCp, upperCp;
		int startCp = baseChallenger.cp;
		executeRoundFor(startCp, useAverage, 1);
		if (calcMap.get(startCp).getChWinPercent() > 0.5) {
			lowerCp = startCp;
			upperCp = (int) Math.ceil(startCp * 1.5);
			executeRoundFor(upperCp, useAverage, 1);
		} else {
			lowerCp = Math.max((int) Math.ceil(startCp * 0.66), 10);
			// for CP 10 or less
			if (lowerCp == startCp) {
				upperCp = (int) Math.ceil(startCp * 1.5);
				executeRoundFor(upperCp, useAverage, 1);
			} else {
				executeRoundFor(lowerCp, useAverage, 1);
				upperCp = startCp;
			}
		}
		return new CpPair(lowerCp, upperCp);
	}

	/**
	 * Walks the sorted CPs for the first neighbours where the win rate drops below 50%. Null lower
	 * means even the lowest CP beats the challenger; null upper means the challenger still wins at
	 * the highest CP tried.
	 */
	private CpPair getCpBounds() {
		Iterator<Integer> it = calcMap.keySet().iterator();
		int lowerCp = it.next();
		int upperCp = it.next();
		BattleCalcSet calcsBelow = calcMap.get(lowerCp);
		BattleCalcSet calcsAbove = calcMap.get(upperCp);
		double resultBelow = calcsBelow.getChWinPercent();
		double resultAbove = calcsAbove.getChWinPercent();
		while (!(resultBelow < 0.5)) {
			if (resultBelow >= 0.5 && resultAbove < 0.5)
				return new CpPair(lowerCp, upperCp);
			else if (!it.hasNext()) {
				return new CpPair(upperCp, null);
			}
			lowerCp = upperCp;
			upperCp = it.next();
			resultBelow = calcMap.get(lowerCp).getChWinPercent();
			resultAbove = calcMap.get(upperCp).getChWinPercent();
		}
		return new CpPair(null, lowerCp);
	}

	private void executeRoundFor(int cp) {
		executeRoundFor(cp, false, 1);
	}

	private void executeRoundFor(int cp, boolean useAverage) {
		executeRoundFor(cp, useAverage, 1);
	}

	// runs battles for a defender CP, reusing the cached set if present
	private void executeRoundFor(int cp, boolean useAverage, int numberOfRounds) {
		BattleCalcSet calcSet;
		if (!calcMap.containsKey(cp)) {
			MonsterData startDefender = baseDefender.clone();
			startDefender.cp = cp;
			startDefender.setHpValid(0);
			ArrayList<BattleCalculation> calcs = BattleHelper
					.setupBattleWithDefender(baseChallenger, challengers,
							startDefender, false, true);
			calcSet = new BattleCalcSet(calcs);
			calcMap.put(cp, calcSet);
		} else {
			calcSet = calcMap.get(cp);
		}
		// numberOfRounds * 6 is passed as the desired count, but executeBattlesForSet sizes its
		// own passes from the variant count.
		executeBattlesForSet(numberOfRounds * 6, calcSet, useAverage);
	}

	private void executeBattlesForSet(int desiredBattleCount,
			BattleCalcSet calcSet, boolean useAverage) {
		int numberOfRounds;
		// if the champion count is large, let's take one run per each
		if (calcSet.calcs.size() > 6) {
			numberOfRounds = 1;
		} else {
			numberOfRounds = 2;
		}
		for (int i = 0; i < numberOfRounds; i++) {
			for (BattleCalculation battleCalc : calcSet.calcs) {
				BattleSim2 battleSim;
				if (useAverage) {
					battleSim = new BattleSim2Averaged(
									battleCalc.battleData);							
				} else {
					battleSim = new BattleSim2(
							battleCalc.battleData);
				}
				battleSim.simulate();
				calcSet.addResult(battleCalc, battleSim);
			}
		}
	}

	// we want to minimize |ch win % - 50%|
	private int interpolateDefCp(int firstDefCp, BattleCalcSet first,
			int secondDefCp, BattleCalcSet second) {
		// Remaining HP is taken as a fraction of battle HP, so the challenger and defender compare
		// on the same scale.
		double firstChHp = (double) first.getAvgRemainingChHpInBattle()
				/ first.calcs.get(0).battleData.challenger.getBattleHp();
		double firstDefHp = (double) first
				.getAvgRemainingDefHpInBattle()
				/ first.calcs.get(0).battleData.defender.getBattleHp();
		double firstHpDiff = firstChHp - firstDefHp;

		double secondChHp = (double) second
				.getAvgRemainingChHpInBattle()
				/ second.calcs.get(0).battleData.challenger.getBattleHp();
		double secondDefHp = (double) second
				.getAvgRemainingDefHpInBattle()
				/ second.calcs.get(0).battleData.defender.getBattleHp();
		double secondHpDiff = secondChHp - secondDefHp;

		// Linear root of the HP difference between the two CPs. For example, diffs of 0.2 at 100
		// and -0.2 at 200 give 150.
		int interpCp = (int) Math.round((secondDefCp - firstDefCp) * firstHpDiff
				/ (firstHpDiff - secondHpDiff) + firstDefCp);
		// make sure we interpolate is in the valid range
		interpCp = Math.min(Math.max(interpCp, (int) (firstDefCp * 0.66)),
				(int) (secondDefCp * 1.5));

		if (interpCp < 0) {
			System.out.print("bah");
		}
		return interpCp;
	}
}
