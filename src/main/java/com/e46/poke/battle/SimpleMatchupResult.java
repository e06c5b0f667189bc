/*
 * Shared base for best and worst matchup results. Subclasses pick the opponents to test and supply
 * header and description texts. The base holds the aggregate calculation set and display flags
 * that default to false.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for best attacker/defender calculation result
 */
public abstract class SimpleMatchupResult implements Serializable, AsyncOperationResult {

    public BattleCalcSet aggregateSet;

    public abstract boolean needsMaxCP();

    public boolean needsMovesetDisplay() {
        return false;
    }

    public boolean needsDamageList() {
        return false;
    }

    abstract List<MonsterData> selectOpponentsForTest(MonsterData challenger);

    public abstract String getHeaderText(String pokeName);

    /**
     * Returns aggregateSet itself, not a filtered copy, after overwriting each calc's typeScore.
     * The challenger-side damage score is used, or the defender-side one when the tested monster
     * is in a gym.
     */
    public BattleCalcSet getFilteredCalcSet(MonsterData originalTestedPoke) {
        for (BattleCalculation calc : aggregateSet.calcs) {
            if (!originalTestedPoke.isInGym) {
                calc.typeScore =  calc.getChTypeScoreBasedOnDamage();
            } else {
                calc.typeScore =  calc.getDefTypeScoreBasedOnDamage();
            }
        }
        return aggregateSet;
    }

    public List<BattleCalculation> getSwappedSet() {
        ArrayList<BattleCalculation> result = new ArrayList<>();
        for (BattleCalculation calc : aggregateSet.calcs) {
            result.add(calc.cloneSwapped());        }
        return result;
    }

    public abstract String getDescriptionText(String pokeName);

    public String getAdditionalScoreHeaderText() {
        return "";
    }
}
