package com.e46.poke.battle;

import java.util.Random;

/**
 * Simulated human attacker whose delays are short and random.
 */
public class HumanPlayer implements BattlePlayer {
	private Random rand;

	public HumanPlayer() {
		rand = new Random();
	}

	@Override
	public long getFastMoveDelay(int attackCount) {
		// random delay from 1 to 299
		return rand.nextInt(299) + 1;
	}
	
	@Override
	public long getChargeMoveDelay() {
		// random delay from 150 to 349
		return rand.nextInt(200) + 150;
	}
}
