/*
 * Holds the attack and defense breakdowns of one best-move run, logged as BestMove.
 */
package com.e46.poke.battle;

import java.io.Serializable;

public class BestMoveResult implements Serializable, AsyncOperationResult {
    public BreakdownResult attackTest;
    public BreakdownResult defenseTest;

    @Override
    public String getLogName() {
        return "BestMove";
    }
}
