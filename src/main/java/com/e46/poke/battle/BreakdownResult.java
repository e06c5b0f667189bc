package com.e46.poke.battle;

import java.util.ArrayList;

/**
 * A task result that can also carry several calc sets for side-by-side comparison.
 */
public class BreakdownResult extends BattleTaskResult {
    // Used to easily compare attack sets and defense sets
    public ArrayList<BattleCalcSet> compareSet;

    public BreakdownResult(String aName) {
        super(aName);
    }
}
