/*
 * Holds the move and IV calc sets of one test, the tested monster, and a list of defenders that
 * starts empty.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MoveIvResult implements Serializable, AsyncOperationResult {
	public List<BattleCalcSet> moveSet;
	public List<BattleCalcSet> ivSet;
	public MonsterData testedPoke;
	public List<MonsterData> defenders = new LinkedList<MonsterData>();

	public MoveIvResult(List<BattleCalcSet> moveSet,
			List<BattleCalcSet> ivSet) {
		super();
		this.moveSet = moveSet;
		this.ivSet = ivSet;
	}

	@Override
	public String getLogName() {
		return "MoveIv";
	}
}
