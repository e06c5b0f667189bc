/*
 * Runs a grid of simulated battles off the UI thread to rate each moveset and IV level of one
 * tested monster against each given opponent. The first argument is the tested monster. It is
 * cloned at level 28 for six IV levels, and each clone is expanded into its movesets. Every
 * further argument is fought at two or three fixed levels with STRONG_IV. Each merged result goes
 * into both a per-IV group and a per-moveset group of the MoveIvResult, and progress text and the
 * result reach the delegate on the UI thread.
 */
package com.e46.poke.battle;

import android.os.AsyncTask;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.PokeLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Async task for testing moveset and IV together.
 * Plays the tested poke at level 28 with several IVs vs instances of the opponent at 20/28/36 levels
 * (20/36 when there are many movesets)
 */
public class MoveIvTask extends AsyncTask<MonsterData, String, MoveIvResult> {
    /**
     * Receives progress strings and the finished result; when null, both are dropped.
     */
    MoveIvDelegate delegate;

    private String logPrefix = "MoveIv_";
    String name;
    PokeLogger pokeLogger;

    public MoveIvTask(MoveIvDelegate delegate) {
        this.delegate = delegate;
    }

    public void setLogger(PokeLogger logger) {
        this.pokeLogger = logger;
    }

    public void setName(String name) {
        this.name = name;
    }


    public static String ATTACK_TASK_NAME = "Attack";
    public static String DEFENSE_TASK_NAME  = "Defense";

    @Override
    protected MoveIvResult doInBackground(MonsterData... args) {
        MoveIvResult result = new MoveIvResult(new ArrayList<BattleCalcSet>(), new ArrayList<BattleCalcSet>());
        MonsterData baseChallenger = args[0];
        String chName = baseChallenger.name;
        // A zero hp is replaced by an estimate, written into the caller's args[0] object, which is
        // also stored as testedPoke.
        if (baseChallenger.hp == 0) {
            baseChallenger.hp = BattleHelper.estimateHp(baseChallenger);
        }

        result.testedPoke = baseChallenger;


        double testPokeLevel = 28.0;
        PokeIV testedIvs[] = {
                PokeIV.MIN_IV,
                PokeIV.NOT_GOOD_IV,
                PokeIV.DECENT_IV,
                PokeIV.STRONG_IV,
                PokeIV.AMAZING_IV,
                PokeIV.MAX_IV
        };

        // Challengers are stored IV-major: all movesets of MIN_IV, then all of NOT_GOOD_IV, and so
        // on. The index arithmetic below relies on each IV expanding to the same movesets in the
        // same order.
        List<MonsterData> challengers = new LinkedList<>();
        for (PokeIV testedIv : testedIvs) {
            MonsterData clone = new MonsterData(chName, testPokeLevel, testedIv, args[0].isInGym);
            challengers.addAll(clone.inflateToAllPossible(true, true));
        }
        // challengers built, partition

        int noIvSets = testedIvs.length;
        // E.g. 24 challengers over 6 IVs gives 4 movesets.
        int noMoveSets = challengers.size() / noIvSets;

        Iterator<MonsterData> chIt = challengers.iterator();
        // Only the first noMoveSets challengers (the MIN_IV block) are read, one per moveset, to
        // mark the group whose moves match the tested monster's own.
        for (int i = 0 ; i < noMoveSets ; i ++) {
            MonsterData srcChallenger = chIt.next();
            BattleCalcSet battleCalcSet = new BattleCalcSet(new LinkedList<BattleCalculation>());
            if (srcChallenger.hasSameMove(args[0])) { // Detect the original tested poke
                battleCalcSet.highlight = true;
            }
            result.moveSet.add(battleCalcSet);
        }
        for (int i = 0 ; i < noIvSets ; i ++) {
            BattleCalcSet battleCalcSet = new BattleCalcSet(new LinkedList<BattleCalculation>());
            result.ivSet.add(battleCalcSet);
        }

        double[] testOpponentLevels;
        // More than 10 movesets drops the middle level, so 12 movesets make 6 × 12 × 2 = 144
        // battles per opponent instead of 216.
        if (noMoveSets <= 10) {
            testOpponentLevels = new double[]{20,28,36}; // These are the enemy levels we test against
        } else {
            testOpponentLevels = new double[] {20, 36};
        }

        for (int i=1; i<args.length; i++) {
            long startTime = System.currentTimeMillis();
            int totalBattleCount = 0;

            String defName = args[i].name;
            // A gym monster is named first, as the defending side.
            if (baseChallenger.isInGym) {
                publishProgress(defName + " vs " + baseChallenger.name);
            } else {
                publishProgress(baseChallenger.name + " vs " + defName);
            }

            for (double oppLevel : testOpponentLevels) {
                MonsterData defender = new MonsterData(defName, oppLevel, PokeIV.STRONG_IV, args[i].isInGym);
                result.defenders.add(defender);
                int chIdx = 0;
                // divide the results into moveset and IV groups
                for (MonsterData challenger : challengers) {
                    BattleCalculation calc = executeBattleWithDefender(challenger, defender, false);
                    totalBattleCount += calc.getBattleCount();
                    // chIdx / noMoveSets is the IV block and chIdx % noMoveSets the moveset within
                    // it. With 4 movesets, chIdx 9 falls in IV 2 (DECENT_IV), moveset 1. The same
                    // calc object is shared by both groups.
                    calc.battleData.challenger.iv = testedIvs[chIdx / noMoveSets];
                    result.ivSet.get(chIdx / noMoveSets).calcs.add(calc);
                    result.moveSet.get(chIdx % noMoveSets).calcs.add(calc);
                    chIdx++;
                }

            }
            long executionTime = System.currentTimeMillis() - startTime;
            // Each opponent's pass is padded to at least MIN_TIME_PER_DEFENDER ms; an interrupt
            // only prints its trace, and the loop goes on.
            if (executionTime < MIN_TIME_PER_DEFENDER) {
                try {
                    Thread.sleep(MIN_TIME_PER_DEFENDER - executionTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("[debug] Finished battle calculations for "+ defName + " in "+executionTime+"ms");
            System.out.println("[debug] Calculations used "+totalBattleCount);
        }
        return result;
    }

    private static long MIN_TIME_PER_DEFENDER = 150;


    /**
     * Sets up the challenger alone against the defender, runs the battles with a count of 12 (6
     * when simplifiedOnly), and merges them into one BattleCalculation.
     */
    private BattleCalculation executeBattleWithDefender(MonsterData challenger, MonsterData defender, boolean simplifiedOnly) {
        ArrayList<BattleCalculation> calcs = BattleHelper.setupBattleWithDefender(challenger, Collections.singletonList(challenger), defender, false);

        BattleCalcSet calcSet = new BattleCalcSet(calcs);

        BattleHelper.executeBattlesForSet(simplifiedOnly ? 6 : 12, calcSet);

        BattleCalculation finalCalc = BattleHelper.mergeCalcs(calcSet.calcs, challenger, defender);
        return finalCalc;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (delegate != null) {
            delegate.onProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(MoveIvResult result) {
        if (delegate!= null) {
            delegate.onMoveIvDone(result);
        }
    }


}
