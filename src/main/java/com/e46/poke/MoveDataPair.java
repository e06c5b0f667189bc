/*
 * Pairs a move's fixed data with its computed battle figures as one Serializable value.
 */
package com.e46.poke;

import java.io.Serializable;

public class MoveDataPair implements Serializable {
    public MoveData modeData;
    public MoveDataForBattle modeDataB;
    public MoveDataPair(MoveData data, MoveDataForBattle dataB) {
        modeData = data;
        modeDataB = dataB;
    }
}
