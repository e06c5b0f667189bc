/*
 * Callback interface receiving progress text and the finished task result of a best-matchup run.
 */
package com.e46.poke.battle;

public interface BestMatchupDelegate {
    void onProgress(String update);
    void onBestMatchupDone(BattleTaskResult result);
}
