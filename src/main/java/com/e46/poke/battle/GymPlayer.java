/*
 * Move timing for the gym side: the first three fast moves wait 1000 ms, while later fast moves
 * and all charge moves wait 1500 to 2499 ms.
 */
package com.e46.poke.battle;

import java.util.Random;

public class GymPlayer implements BattlePlayer {
	private Random rand;

	public GymPlayer() {
		rand = new Random();
	}

	@Override
	public long getFastMoveDelay(int attackCount) {		
		return (attackCount < 3) ? 1000 : rand.nextInt(1000) + 1500;
	}
	
	@Override
	public long getChargeMoveDelay() {
		return rand.nextInt(1000) + 1500;
	}
}
