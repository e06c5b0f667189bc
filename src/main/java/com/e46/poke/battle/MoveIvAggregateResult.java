/*
 * Holds the attack and defense move/IV results together and strips their calc sets before
 * transfer.
 */
package com.e46.poke.battle;

import java.io.Serializable;

public class MoveIvAggregateResult implements Serializable, AsyncOperationResult {
	public MoveIvResult attackTest;
	public MoveIvResult defenseTest;

	public MoveIvAggregateResult() {
		super();
	}

	@Override
	public String getLogName() {
		return "BestMove";
	}

	/**
	 * For each non-null test, prepareForDataStrip runs on all of its move and IV sets before any
	 * stripForTransfer call, and that order is kept within each test. A null test is skipped.
	 */
	public void stripForTransfer() {
		// attack test sets
		if (attackTest != null) {
			for (BattleCalcSet calcSet: attackTest.moveSet) {
				calcSet.prepareForDataStrip();
			}
			for (BattleCalcSet calcSet: attackTest.ivSet) {
				calcSet.prepareForDataStrip();
			}
			for (BattleCalcSet calcSet: attackTest.moveSet) {
				calcSet.stripForTransfer();
			}
			for (BattleCalcSet calcSet: attackTest.ivSet) {
				calcSet.stripForTransfer();
			}	
		}
		
		// defense test sets
		if (defenseTest != null) {
			for (BattleCalcSet calcSet: defenseTest.moveSet) {
				calcSet.prepareForDataStrip();
			}
			for (BattleCalcSet calcSet: defenseTest.ivSet) {
				calcSet.prepareForDataStrip();
			}
			for (BattleCalcSet calcSet: defenseTest.moveSet) {
				calcSet.stripForTransfer();
			}
			for (BattleCalcSet calcSet: defenseTest.ivSet) {
				calcSet.stripForTransfer();
			}
		}
	}
}
