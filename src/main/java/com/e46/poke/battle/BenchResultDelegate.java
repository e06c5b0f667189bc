/*
 * Callback interface receiving progress text and the final breakdown of a benchmark run.
 */
package com.e46.poke.battle;

public interface BenchResultDelegate {
    void onProgress(String update);
    void onBenchCalculationsDone(BreakdownResult result);
}
