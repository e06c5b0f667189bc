/*
 * Runs, on a background thread, the battles of one tested mon against opponents chosen by a
 * SimpleMatchupResult strategy. It fills the strategy's aggregateSet with one merged calculation
 * per opponent and returns the strategy itself as the result. Call setStrategy before execute,
 * because doInBackground uses it immediately. Each opponent is moved to the opposite gym side,
 * simulated ROUNDS_PER_OPPONENT times for every configuration and merged. Progress and completion
 * are passed to the delegate on the UI thread when a delegate is set.
 */
package com.e46.poke.battle;

import android.os.AsyncTask;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FindCustomMatchupTask extends AsyncTask<MonsterData, String, SimpleMatchupResult> {
    public static String ATTACK_TASK_NAME = "Attack";
    public static String DEFENSE_TASK_NAME = "Defense";
    /**
     * The work for each opponent is padded with a sleep so that it takes at least this many ms.
     */
    private static long MIN_TIME_PER_DEFENDER = 150L; // ms
    /**
     * Number of rounds per opponent; each round runs every configuration once.
     */
    private static int ROUNDS_PER_OPPONENT = 4;

    String name;
    PokeLogger pokeLogger;

    private boolean findBestMatchup = true; // whether it searches for the best matchup
    // or the opposite (worst matchup)

    FindMatchupDelegate delegate;
    /**
     * Serves both as the source of opponents and as the returned result object.
     */
    SimpleMatchupResult strategy;

    public FindCustomMatchupTask(FindMatchupDelegate delegate) {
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

    public void setStrategy(SimpleMatchupResult strategy) {
        this.strategy = strategy;
    }

    @Override
    protected SimpleMatchupResult doInBackground(MonsterData... pokemon) {
        // Only the first vararg is read; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        MonsterData baseChallenger = pokemon[0];

        List<MonsterData> opponents = strategy.selectOpponentsForTest(baseChallenger);
        // Puts every opponent on the opposite gym side from the tested mon.
        for (MonsterData opponent : opponents) {
            opponent.isInGym = !baseChallenger.isInGym;
        }

        BattleCalcSet benchSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
        // Replaces any earlier aggregateSet, so a strategy that is run again holds only the latest
        // battles.
        strategy.aggregateSet = benchSet;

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
            // Passing false chooses full BattleSim2 runs rather than the averaged simulation.
            BattleCalculation calc = executeBattleWithDefender(baseChallenger, defender, false);

            // The strategy's getFilteredCalcSet later reads the calculations gathered here.
            strategy.aggregateSet.calcs.add(calc);
            long endTime = System.currentTimeMillis();
            long executionTime = endTime - startTime;
            // Example: 60 ms of work leads to a 90 ms sleep.
            if (executionTime < MIN_TIME_PER_DEFENDER) {
                try {
                    Thread.sleep(MIN_TIME_PER_DEFENDER - executionTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag and returns the strategy with only the opponents
                    // finished so far.
                    Thread.currentThread().interrupt();
                    return strategy;
                }
            }
            System.out.println("[debug] Finished battle calculations for " + defender.name + " in " +
                    executionTime + "ms");

            System.out.println("[debug] Total calculations used by benchmark " + totalBattleCount);
        }

        return strategy;
    }

    /**
     * Builds fresh BattleData for the given pair and merges every configuration's results into one
     * new calculation.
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
     * Sets up one calculation per configuration, runs each ROUNDS_PER_OPPONENT times, then merges
     * them.
     */
    private BattleCalculation executeBattleWithDefender(MonsterData challenger, MonsterData defender, boolean benchmark) {
        ArrayList<BattleCalculation> calcs =
                BattleHelper.setupBattleWithDefender(challenger, Collections.singletonList(challenger), defender, false);
        BattleCalcSet calcSet = new BattleCalcSet(calcs);
        if (benchmark) {
            executeBattlesForSetApproximate(ROUNDS_PER_OPPONENT, calcSet);
        } else {
            executeBattlesForSet(ROUNDS_PER_OPPONENT, calcSet);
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
     * Produces rounds × calculations results; for example, 4 rounds × 2 calculations give 8
     * results.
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

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first progress string is forwarded.
        if (delegate != null) {
            delegate.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(SimpleMatchupResult result) {
        // Hands the strategy, with its filled aggregateSet, to the delegate.
        if (delegate != null) {
            delegate.onFindMatchupDone(result);
        }
    }
}
