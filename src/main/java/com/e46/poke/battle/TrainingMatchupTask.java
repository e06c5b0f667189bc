/*
 * Runs the FindMatchupTask search for training, choosing opponents through a HalfCpMatch built
 * from the challenger passed in.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;

/**
 * Async task for finding matchups in training
 */
public class TrainingMatchupTask extends FindMatchupTask {

    public TrainingMatchupTask(FindMatchupDelegate delegate, long minTimePerOpponent) {
        super(delegate, minTimePerOpponent);
    }

    @Override
    protected FindMatch createMatchStrategy(MonsterData ch) {
        return new HalfCpMatch(ch);
    }
}
