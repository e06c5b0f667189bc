/*
 * Serializable pair of benchmark breakdowns, one for the attack run and one for the defense run,
 * logged under "Bench".
 */
package com.e46.poke.battle;

import java.io.Serializable;

public class BenchmarkResult implements Serializable, AsyncOperationResult {
    public BreakdownResult attackTest;
    public BreakdownResult defenseTest;

    @Override
    public String getLogName() {
        return "Bench";
    }
}
