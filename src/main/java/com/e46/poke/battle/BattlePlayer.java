/*
 * Reports per-move delays: one per fast-move index, one for the charge move.
 */
package com.e46.poke.battle;

public interface BattlePlayer {
    long getFastMoveDelay(int fastMoveIndex);
    long getChargeMoveDelay();

}
