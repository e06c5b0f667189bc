/*
 * Background AsyncTask that benchmarks one challenger, passed as the first argument, against each
 * later argument as a defender. For each defender, FindMatch picks an interpolated CP, a clone of
 * the defender gets that CP, and every variant from the challenger's inflateToAllPossible list
 * fights it. Averaged sims fill one compare set per variant, while full sims of variants sharing
 * the base moveset are merged into one aggregate calculation per defender. Progress text goes to
 * the delegate on the UI thread, and the finished BreakdownResult is handed to
 * onBenchCalculationsDone in onPostExecute.
 */
package com.e46.poke.battle;

import android.os.AsyncTask;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Runs battles vs multiple same-level defenders
public class BenchmarkBattleTask extends AsyncTask<MonsterData, String, BreakdownResult> {
    /**
     * Names expected via setName; doInBackground compares name against these exact constant
     * references to choose the order of names in the progress text.
     */
    public static String ATTACK_TASK_NAME = "Attack";
    public static String DEFENSE_TASK_NAME = "Defense";
    private String logPrefix = "BenchBT_";
    BenchResultDelegate delegate;
    String name;
    PokeLogger pokeLogger;
    /**
     * Each defender's iteration, findMatch included, is padded by sleeping until it has taken at
     * least this many milliseconds.
     */
    private static long MIN_TIME_PER_DEFENDER = 150;
    private static long OK_TIME_PER_DEFENDER = 300;
    private static long TOO_LONG_TIME_PER_DEFENDER = 500;
    private static int MAX_BATTLE_COUNT_FOR_MATCH = 150;
    private static int MIN_BATTLE_COUNT_FOR_MATCH = 80;
    private static int MAX_BATTLE_COUNT_FOR_COMPARE = 150;
    private static double BATTLE_PER_MS_THRESHOLD = 4;

    public BenchmarkBattleTask(BenchResultDelegate delegate) {
        this.delegate = delegate;
    }

    public void setLogger(PokeLogger logger) {
        pokeLogger = logger;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected BreakdownResult doInBackground(MonsterData... pokes) {
        BreakdownResult result = new BreakdownResult(name);

        // Needs at least one argument: pokes[0] is the challenger and every later element is a
        // defender.
        MonsterData origCh = pokes[0]; // benchmarkPoke. some level
        List<MonsterData> chList = origCh.inflateToAllPossible(true); // todo: put into the battlecalcset itself
        BattleCalcSet aggregateSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
        result.aggregateSet = aggregateSet;

        // One compare set per challenger variant, in chList order, so index k collects the results
        // of chList.get(k) across all defenders; variants with the same move as the original get
        // the highlight flag.
        result.compareSet = new ArrayList<>();
        for (int i = 0; i < chList.size(); i++) {
            BattleCalcSet compare = new BattleCalcSet(new ArrayList<BattleCalculation>());
            MonsterData moveTest = chList.get(i);
            if (moveTest.hasSameMove(origCh)) {
                compare.highlight = true; // separate it
            }
            result.compareSet.add(compare);
        }

        int battleCount = MAX_BATTLE_COUNT_FOR_MATCH;
        int compareBattleCount = MAX_BATTLE_COUNT_FOR_COMPARE;

        // A single FindMatch, built from the original challenger, is reused for every defender.
        FindMatch fm = new FindMatch(origCh);
        for (int i = 1; i < pokes.length; i++) {
            long start = System.currentTimeMillis();
            int totalBattles = 0;
            MonsterData basePoke = pokes[i];
            if (name == ATTACK_TASK_NAME) {
                publishProgress(origCh.name + " vs " + basePoke.name);
            } else if (name == DEFENSE_TASK_NAME) {
                publishProgress(basePoke.name + " vs " + origCh.name);
            }

            int matchCp = fm.findMatchInterpolate(basePoke);
            // The matched CP is written to a clone rather than to pokes[i].
            MonsterData poke = basePoke.clone();
            poke.cp = matchCp;

            for (BattleCalcSet calcSet : fm.calcMap.values()) {
                totalBattles += calcSet.totalResultCount;
            }
            System.out.println("[debug] Total calculations used by findMatch " + totalBattles);

            long findMatchDuration = System.currentTimeMillis() - start;
            // A findMatch that finishes within the same millisecond gives findMatchDuration of 0, so this
            // divides to Infinity (or NaN with zero battles).
            double battlePerMs = (double) totalBattles / findMatchDuration;

            System.out.println("[debug] battlePerMs: " + battlePerMs);
            if (battlePerMs < BATTLE_PER_MS_THRESHOLD) {
            }

            // Seed calculation for this defender, built from the original challenger against the
            // CP-matched clone; full-sim results of qualifying variants are merged into it.
            BattleCalculation mergeCalc = new BattleCalculation(BattleHelper.generateBattle(origCh, poke));
            // Restarts at 0 for each defender and advances once per variant, matching the chList
            // order of compareSet.
            int countForThisDefender = 0;
            for (MonsterData chPoke : chList) {
                BattleCalculation cppCalc = executeBattleWithDefender(chPoke, poke, true);
                totalBattles += cppCalc.getBattleCount();
                result.compareSet.get(countForThisDefender++).calcs.add(cppCalc);

                // Only merge challengers that share the base moveset
                if ((origCh.fastAttackName == null || chPoke.fastAttackName == origCh.fastAttackName) && (origCh.chargeAttackName == null || chPoke.chargeAttackName == origCh.chargeAttackName)) {
                    BattleCalculation onelineTestCalc = executeBattleWithDefender(chPoke, poke, false);
                    totalBattles += onelineTestCalc.getBattleCount();
                    mergeCalc.mergeInPlace(onelineTestCalc);
                }
            }
            // aggregateSet gets exactly one calculation per defender, in argument order starting
            // from pokes[1].
            result.aggregateSet.calcs.add(mergeCalc);

            // Measured from before findMatch, so this covers matching plus all variant battles for
            // this defender.
            long duration = System.currentTimeMillis() - start;

            if (i == 1 && duration > OK_TIME_PER_DEFENDER) {
                double over = (double)(duration - OK_TIME_PER_DEFENDER) / (double)(TOO_LONG_TIME_PER_DEFENDER - OK_TIME_PER_DEFENDER);
                over = Math.min(1.0, over);
                battleCount = MIN_BATTLE_COUNT_FOR_MATCH + (int)((double)(MAX_BATTLE_COUNT_FOR_MATCH - MIN_BATTLE_COUNT_FOR_MATCH) * (1.0 - over));
            }

            if (duration < MIN_TIME_PER_DEFENDER) {
                try {
                    // Pads short iterations, so a defender finished in 90 ms sleeps 60 ms; an
                    // interrupt is only printed and the loop carries on.
                    Thread.sleep(MIN_TIME_PER_DEFENDER - duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            System.out.println("[debug] Finished battle calculations for " + basePoke.name + " in " + duration + "ms");
            System.out.println("[debug] Total calculations used by benchmark " + totalBattles);
        }

        return result;
    }

    /**
     * Builds a fresh calculation for the origCh/poke pairing and folds every given calculation
     * into it with mergeInPlace.
     */
    private BattleCalculation
    mergeCalcs(List<BattleCalculation> calcs, MonsterData origCh, MonsterData poke) {
        BattleData battleData = BattleHelper.generateBattle(origCh, poke);
        BattleCalculation mergeCalc = new BattleCalculation(battleData);
        for (BattleCalculation calc : calcs) {
            mergeCalc.mergeInPlace(calc);
        }
        return mergeCalc;
    }

    /**
     * Sets up calculations for one variant against the defender with aggregation off, runs four
     * rounds with the averaged or the full simulator depending on stochastic, then collapses them
     * into one calculation for that pairing.
     */
    private BattleCalculation
    executeBattleWithDefender(MonsterData chPoke, MonsterData poke, boolean stochastic) {
        ArrayList<BattleCalculation> chToCompare = BattleHelper.setupBattleWithDefender(chPoke, Collections.singletonList(chPoke), poke, false/*aggregate*/);

        BattleCalcSet calcSet = new BattleCalcSet(chToCompare);
        if (stochastic) {
            executeBattlesForSetApproximate(4, calcSet);
        } else {
            executeBattlesForSet(4, calcSet);
        }
        BattleCalculation calc = mergeCalcs(calcSet.calcs, chPoke, poke);

        return calc;
    }

    /**
     * Each round creates a fresh BattleSim2Averaged per calculation and records its result, so
     * calcSet receives battleCountPerConfig times calcs.size() results.
     */
    private void executeBattlesForSetApproximate(int battleCountPerConfig, BattleCalcSet calcSet) {
        for (int i = 0; i < battleCountPerConfig; i++) {
            for (BattleCalculation calc : calcSet.calcs) {
                BattleSim2 battleSim = new BattleSim2Averaged(calc.battleData);
                battleSim.simulate();
                calcSet.addResult(calc, battleSim);
            }
        }
    }

    /**
     * Same round structure as the approximate version, but each run uses a full BattleSim2.
     */
    private void executeBattlesForSet(int battleCountPerConfig, BattleCalcSet calcSet) {
        for (int i = 0; i < battleCountPerConfig; i++) {
            for (BattleCalculation calc : calcSet.calcs) {
                BattleSim2 battleSim = new BattleSim2(calc.battleData);
                battleSim.simulate();
                calcSet.addResult(calc, battleSim);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (delegate != null) {
            delegate.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(BreakdownResult result) {
        if (delegate != null) {
            delegate.onBenchCalculationsDone(result);
        }
    }
}
