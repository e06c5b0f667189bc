/*
 * Serializable holder pairing a task name with the aggregate set of battle calculations produced
 * for it.
 */
package com.e46.poke.battle;

import java.io.Serializable;

public class BattleTaskResult implements Serializable {
    public String name;
    public BattleCalcSet aggregateSet;

    public BattleTaskResult(String name) {
        this.name = name;
    }
}
