/*
 * Replaces the search with a fixed guess: half the challenger's CP, capped at the defender's max
 * and floored at 10, so 1500 gives 750.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.Pokedex;

public class HalfCpMatch extends FindMatch {

	HalfCpMatch(MonsterData baseChallenger) {
		super(baseChallenger);
	}
	
	@Override
	public int findMatchInterpolate(MonsterData baseDefender) {
		int maxCp = Pokedex.sharedInstance.getMaxCP(baseDefender.name);
		return Math.max(Math.min(baseChallenger.cp / 2, maxCp), 10);
	}
}
