/*
 * Callback that receives the finished list of battle calculations.
 */
package com.e46.poke.battle;

import java.util.ArrayList;

public interface BattleResultDelegate {
    void onBattleCalculationsDone(ArrayList<BattleCalculation> calcs);
}
