/*
 * Records one battle's outcome: damage per side and move kind, charge-attack counts, remaining hp
 * and length.
 */
package com.e46.poke.battle;

import java.io.Serializable;

public class BattleResult implements Serializable {

    /**
     * Hp at or below 1 counts as fainted, and the challenger scores 1 whenever it ends above 1,
     * whatever the defender's hp.
     */
    public double calcChallengerWinPercent() {
        if (chRemainingHp <= 1 && defRemainingHp <= 1)
            // draw
            return 1/2.0;

        if (chRemainingHp <= 1)
            // challenger lost
            return 0;

        return 1; // challenger definitely won
    }

    long damByChFast;
    long damByChCharge;

    long damByDefFast;
    long damByDefCharge;

    int chChargeAttackCount, defChargeAttackCount;

    int defRemainingHp, chRemainingHp;
    long battleLength;
}
