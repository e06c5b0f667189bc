/*
 * Runs the battle simulations off the UI thread and hands the results to a delegate.
 * doInBackground takes the challenger and defender, and executeSync expands each into its possible
 * variants, builds one BattleCalculation per pairing and, unless the challenger asks to optimize,
 * simulates every pairing in rounds until the planned round count or the time cap is reached.
 * onPostExecute then passes the list to the delegate on the UI thread.
 */
package com.e46.poke.battle;

import android.os.AsyncTask;
import android.os.Bundle;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeLogger;

import java.util.ArrayList;
import java.util.List;

public class BattleTask extends AsyncTask<MonsterData, Integer, ArrayList<BattleCalculation>> {

    BattleResultDelegate delegate;
    ArrayList<BattleCalculation> calcs = new ArrayList<>();

    private String logPrefix = "BattleTask_";
    PokeLogger pokeLogger;

    /**
     * The work is padded to at least the minimum and cut off once a round finishes past the
     * maximum.
     */
    private static long MIN_ANIMATION_TIME_MS = 500;
    private static long MAX_ANIMATION_TIME_MS = 1200;

    public void setLogger(PokeLogger pokeLogger) {
        this.pokeLogger = pokeLogger;
    }

    public BattleTask(BattleResultDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected ArrayList<BattleCalculation> doInBackground(MonsterData... pokemons) {
        MonsterData baseChallenger = pokemons[0];
        MonsterData baseDefender = pokemons[1];

        calcs = executeSync(baseChallenger, baseDefender, MIN_ANIMATION_TIME_MS);

        return calcs;
    }

    /**
     * With asksToOptimize set, or with no pairings, the calculations come back with no battles
     * added.
     */
    public ArrayList<BattleCalculation> executeSync(
            MonsterData baseChallenger, MonsterData baseDefender, long minExecutionTime) {
        ArrayList<BattleCalculation> calcs = new ArrayList<>();

        List<MonsterData> challengers =
                baseChallenger.inflateToAllPossible(true);
        List<MonsterData> defenders =
                baseDefender.inflateToAllPossible(true);

        for (MonsterData challenger : challengers) {
            for (MonsterData defender : defenders) {

                BattleData battleData = BattleHelper.generateBattle(challenger, defender);
                BattleCalculation battleCalc = new BattleCalculation(battleData);
                battleCalc.interpretResultSharp = true;

                calcs.add(battleCalc);
            }
        }

        int battleCountPerConfig;

        // Timing starts after the pairings are built, so only simulation time counts toward the
        // cap and the padding.
        long startTime = System.currentTimeMillis();

        if (!baseChallenger.asksToOptimize() && calcs.size() > 0) {
            // At least 100 rounds, more when there are fewer than 18 pairings, then rounded to the
            // nearest ten; e.g. 7 pairings give 1800/7 = 257, rounded to 260.
            battleCountPerConfig = Math.max(100, 1800 / calcs.size());

            if (battleCountPerConfig > 10) {
                battleCountPerConfig = (int) Math.round(battleCountPerConfig / 10.0) * 10;
            }

            // Each round simulates every pairing once with a fresh simulator, so stopping at the
            // time cap still leaves all pairings with the same number of results.
            for (int i = 0; i < battleCountPerConfig; i++) {
                for (BattleCalculation battleCalc : calcs) {
                    BattleSim2 battleSim = new BattleSim2(battleCalc.battleData);
                    battleSim.simulate();

                    battleCalc.addBattleResult(battleSim);
                }

                // Checked only after a full round; the logged fraction is the finished round index
                // over the planned count.
                if ((System.currentTimeMillis() - startTime) > MAX_ANIMATION_TIME_MS) {
                    if (pokeLogger != null) {
                        Bundle b = new Bundle();
                        b.putFloat("PercentCompleted", ((float) i) / battleCountPerConfig);
                        pokeLogger.logEvent(logPrefix + "MaxTimeHit", b);
                    }
                    break;
                }
            }
        }

        long endTime = System.currentTimeMillis();

        long executionTime = endTime - startTime;
        System.out.println("Finished battle calculations in " + executionTime + "ms");
        // Sleeps out the remainder, e.g. 180 ms of work against a 500 ms minimum sleeps 320 ms; an
        // interrupt only prints the trace and the results are still returned.
        if (executionTime < minExecutionTime) {
            try {
                Thread.sleep(minExecutionTime - executionTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return calcs;
    }

    @Override
    protected void onPostExecute(ArrayList<BattleCalculation> result) {
        if (delegate != null) {
            delegate.onBattleCalculationsDone(result);
        }
    }
}
