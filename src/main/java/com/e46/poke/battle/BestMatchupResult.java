/*
 * Serializable pair of task results, one from the attack test and one from the defender test,
 * logged as "BestAttackMatchup".
 */
package com.e46.poke.battle;

import java.io.Serializable;

public class BestMatchupResult implements Serializable, AsyncOperationResult {
    public BattleTaskResult attackTest;
    public BattleTaskResult defenderTest;

    @Override
    public String getLogName() {
        return "BestAttackMatchup";
    }
}
