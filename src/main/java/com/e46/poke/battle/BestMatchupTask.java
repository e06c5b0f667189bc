/*
 * Runs battles on a background thread between one tested mon and a set of chosen opponents, and
 * collects one merged calculation per opponent into a BattleTaskResult. doInBackground ranks all
 * evolved non-legendaries by type efficiency and picks opponents. For each opponent it asks
 * FindMatch for a CP, copies the opponent at that CP and simulates the battles. Progress text goes
 * from publishProgress to onProgressUpdate, and the finished result goes to onPostExecute; both
 * forward to the delegate when one is set. Set the name, logger and search direction before
 * execute, because doInBackground reads them.
 */
package com.e46.poke.battle;

import android.os.AsyncTask;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeLogger;
import com.e46.poke.Pokedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BestMatchupTask extends AsyncTask<MonsterData, String, BattleTaskResult> {
    public static String ATTACK_TASK_NAME = "Attack";
    public static String DEFENSE_TASK_NAME = "Defense";
    /**
     * The work for each opponent is padded with a sleep so that it takes at least this many ms.
     */
    private static long MIN_TIME_PER_DEFENDER = 150L; // ms
    private static long OK_TIME_PER_DEFENDER = 300L; // ms
    private static long TOO_LONG_TIME_PER_DEFENDER = 500L; // ms
    private static int MAX_BATTLE_COUNT_FOR_MATCH = 150;
    private static int MIN_BATTLE_COUNT_FOR_MATCH = 80;
    private static int MAX_BATTLE_COUNT_FOR_COMPARE = 150;

    private static double BATTLE_PER_MS_THRESHOLD = 4.0;

    /**
     * These three values are passed to selectOpponents as the lower count, the upper count and the
     * score threshold.
     */
    private static int MIN_OPPONENT_COUNT = 10;
    private static int MAX_OPPONENT_COUNT = 20;
    private static double MIN_OPPONENT_SCORE = 1.1;

    private String logPrefix = "BenchBT_";
    /**
     * Passed both to the type-efficiency ranking and to selectOpponents, so it controls both the
     * order and the selection.
     */
    private boolean findBestMatchup = true; // whether it searches for the best matchup
                                        // or the opposite (worst matchup)

    String name;
    PokeLogger pokeLogger;

    /**
     * May be null, in which case progress and completion are not reported.
     */
    BestMatchupDelegate delegate;

    public BestMatchupTask(BestMatchupDelegate delegate) {
        this.delegate = delegate;
    }

    public void setLogger(PokeLogger pokeLogger) {
        this.pokeLogger = pokeLogger;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShouldFindBest(boolean shouldFindBest) {
        findBestMatchup = shouldFindBest;
    }

    @Override
    protected BattleTaskResult doInBackground(MonsterData... pokemon) {
        BattleTaskResult result = new BattleTaskResult(name);
        // Only the first vararg is read; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        MonsterData baseChallenger = pokemon[0];
        List<MonsterData> allMonsters = Pokedex.sharedInstance.getAllEvolvedNonLegendaries();
        List<BattleHelper.ScoredData<MonsterData>> pairs =
                BattleHelper.getOpponentsInTypeEfficiencyOrder(allMonsters, baseChallenger, findBestMatchup);
        // Selects opponents which are either much stronger against the mon
        // (when finding best matchup) or much weaker (when finding worst matchup)
        List<MonsterData> opponents = BattleHelper.selectOpponents(pairs, MIN_OPPONENT_COUNT, MAX_OPPONENT_COUNT, MIN_OPPONENT_SCORE, findBestMatchup);

        // Puts every opponent on the opposite gym side from the tested mon, so each one takes the
        // other role in the battle.
        for (MonsterData opponent : opponents) {
            opponent.isInGym = !baseChallenger.isInGym;
        }

        FindMatch findMatch = new FindMatch(baseChallenger);
        BattleCalcSet benchSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
        result.aggregateSet = benchSet;

        for (int i = 0; i < opponents.size(); i++) {
            long startTime = System.currentTimeMillis();
            int totalBattleCount = 0;
            MonsterData defender = opponents.get(i);
            // Progress text lists the attacker first; a name that matches neither constant
            // publishes nothing.
            if (name == ATTACK_TASK_NAME) {
                publishProgress(baseChallenger.name + " vs " + defender.name);
            } else if (name == DEFENSE_TASK_NAME) {
                publishProgress(defender.name + " vs " + baseChallenger.name);
            }
            int estimatedOpponentCp = findMatch.findMatchInterpolate(defender);

            // The estimated CP is written to the object returned by clone, not to the selected
            // opponent itself.
            MonsterData benchMarkDefender = defender.clone();
            benchMarkDefender.cp = estimatedOpponentCp;
            // Sums the result counts held in FindMatch's calcMap; the sum is only printed to the
            // debug log.
            for (BattleCalcSet cs : findMatch.calcMap.values()) {
                totalBattleCount += cs.totalResultCount;
            }
            System.out.println("[debug] Total calculations used by findMatch " + totalBattleCount);

            // Passing false chooses full BattleSim2 runs rather than the averaged simulation.
            BattleCalculation calc = executeBattleWithDefender(baseChallenger, benchMarkDefender, false);

            result.aggregateSet.calcs.add(calc);
            long endTime = System.currentTimeMillis();
            long executionTime = endTime - startTime;
            // Example: if the work for an opponent took 40 ms, the thread sleeps 110 ms so the
            // step lasts 150 ms.
            if (executionTime < MIN_TIME_PER_DEFENDER) {
                try {
                    Thread.sleep(MIN_TIME_PER_DEFENDER - executionTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag and returns early, so the result holds only the
                    // opponents finished so far.
                    Thread.currentThread().interrupt();
                    return result;
                }
            }
            System.out.println("[debug] Finished battle calculations for " + defender.name + " in " +
                    executionTime + "ms");

            System.out.println("[debug] Total calculations used by benchmark " + totalBattleCount);
        }

        return result;
    }

    /**
     * Builds fresh BattleData for the given pair and merges each configuration's results into one
     * new calculation, so the caller gets a single entry for the pair.
     */
    private BattleCalculation mergeCalcs(List<BattleCalculation> battleCalculations, MonsterData origCh, MonsterData origDef) {
        BattleData battleData = BattleHelper.generateBattle(origCh, origDef);
        BattleCalculation mergedCalc = new BattleCalculation(battleData);
        for (BattleCalculation calc : battleCalculations) {
            mergedCalc.mergeInPlace(calc);
        }
        return mergedCalc;
    }

    /**
     * Sets up one calculation per configuration for the pair, runs each four times and merges them
     * with mergeCalcs.
     */
    private BattleCalculation executeBattleWithDefender(MonsterData challenger, MonsterData defender, boolean benchmark) {
        ArrayList<BattleCalculation> calcs =
                BattleHelper.setupBattleWithDefender(challenger, Collections.singletonList(challenger), defender, false);
        BattleCalcSet calcSet = new BattleCalcSet(calcs);
        if (benchmark) {
            executeBattlesForSetApproximate(4, calcSet);
        } else {
            executeBattlesForSet(4, calcSet);
        }
        BattleCalculation finalCalc = mergeCalcs(calcSet.calcs, challenger, defender);
        return finalCalc;
    }

    /**
     * Same loop as executeBattlesForSet, but uses BattleSim2Averaged for each run.
     */
    private void executeBattlesForSetApproximate(int battleCountPerConfig, BattleCalcSet calcSet) {
        for (int i = 0; i < battleCountPerConfig; i++) {
            for (BattleCalculation battleCalc : calcSet.calcs) {
                BattleSim2 battleSim = new BattleSim2Averaged(battleCalc.battleData);
                battleSim.simulate();
                calcSet.addResult(battleCalc, battleSim);
            }
        }
    }

    /**
     * Each round runs every calculation once, so the number of results is rounds × calculations;
     * for example, 4 rounds × 3 calculations gives 12 results.
     */
    private void executeBattlesForSet(int battleCountPerConfig, BattleCalcSet calcSet) {
        for (int i = 0; i < battleCountPerConfig; i++) {
            for (BattleCalculation battleCalc : calcSet.calcs) {
                BattleSim2 battleSim = new BattleSim2(battleCalc.battleData);
                battleSim.simulate();
                calcSet.addResult(battleCalc, battleSim);
            }
        }
    }

    /**
     * Only the first progress string is forwarded.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if (delegate != null) {
            delegate.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(BattleTaskResult result) {
        if (delegate != null) {
            delegate.onBestMatchupDone(result);
        }
    }
}
