/*
 * Defines the gym-attack benchmark: its opponents are the popular defenders, each marked as in a
 * gym, and its texts describe the roughly even CP found against each one.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;

import java.util.ArrayList;
import java.util.List;

public class GymAttackMatchupResult extends SimpleMatchupResult {

	@Override
	public String getHeaderText(String testedPokeName) {
		return "Battles vs top Gym opponents";
	}

	@Override
	public String getDescriptionText(String testedPokeName) {
		String description = "These are the most common top strength Gym defenders currently. When attacking a Gym, your " + testedPokeName 
				+ " has roughly 50/50 chance against these CP opponents.";
		return description;
	}

	@Override
	public String getLogName() {
		return "GymAttack";
	}

	@Override
	List<MonsterData> selectOpponentsForTest(
			MonsterData challenger) {
		String[] benchmarkList = BattleHelper.POPULAR_DEFENDERS;
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		for (String name : benchmarkList) {
			MonsterData defender = new MonsterData(name, 100, 0);
			// FindMatchupTask overwrites this flag with the opposite of the challenger's flag.
			defender.isInGym = true;
			monsters.add(defender);
		}
		return monsters;
	}
	
	@Override
	public boolean needsMaxCP() {
		return true;
	}
}
