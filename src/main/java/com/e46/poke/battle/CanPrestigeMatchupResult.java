/*
 * A SimpleMatchupResult strategy for friendly gym training: it looks for defenders that the tested
 * mon can match while having a lower CP. selectOpponentsForTest scores candidates with
 * ScoreCalculator and passes false to selectOpponents, keeping 10 to 20 entries with threshold
 * 1.1. getFilteredCalcSet drops defenders that could not reach 2000 CP at a scaled level. It
 * scores the rest by defender CP divided by tested CP and selects 8 to 15 entries with threshold
 * 1.3.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.Pokedex;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts by Pokemon strength against baseChallenger
 */
public class CanPrestigeMatchupResult extends SimpleMatchupResult {

    @Override
    public String getHeaderText(String pokeName) {
        return "Training options for " + pokeName;
    }

    @Override
    public String getDescriptionText(String pokeName) {
        return "We found these defenders, against which your " + pokeName +
            " can provide a comparable matchup while having a lower CP which is desirable for friendly Gym training. " +
            "Note that this doesn't necessarily mean these are all good options in practice due to time and potion costs of longer training sessions.";
    }

    @Override
    public String getLogName() {
        return "PresAtt";
    }

    @Override
    List<MonsterData> selectOpponentsForTest(MonsterData originalPoke) {
        List<MonsterData> allMonsters = Pokedex.sharedInstance.getAllEvolvedNonLegendaries();
        List<MonsterData> opponents = BattleHelper.selectOpponents(
                BattleHelper.getOpponentsInOrder(allMonsters, originalPoke, new ScoreCalculator()), 10, 20, 1.1, false
        );
        return opponents;
    }

    @Override
    public BattleCalcSet getFilteredCalcSet(MonsterData originalPoke) {
        ArrayList<BattleHelper.ScoredData<BattleCalculation>> sortedSet = new ArrayList<BattleHelper.ScoredData<BattleCalculation>>();
        double originalPokeLevel = Pokedex.sharedInstance.estimateLevelFromCp(
                originalPoke.name, originalPoke.cp, PokeIV.STRONG_IV);
        for (BattleCalculation calc : aggregateSet.calcs) {
            double defenderLevel = Pokedex.sharedInstance.estimateLevelFromCp(
                    calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
            // Scale maxLevelCovered by difference between our pokemon level and our estimate on the defender level
            double maxLevelCovered = Math.min(40.0, 40.0 / originalPokeLevel * defenderLevel);
            // Drop if can't reach 2000 cp
            if (Pokedex.sharedInstance.getMaxCPForPokeLevel(
                    calc.battleData.defender.name, maxLevelCovered, PokeIV.STRONG_IV
            ) < 2000) {
                continue;
            }
            BattleHelper.ScoredData<BattleCalculation> scored = new BattleHelper.ScoredData<BattleCalculation>();
            // The type score follows the tested mon's side: challenger damage outside a gym,
            // defender damage inside one.
            if (!originalPoke.isInGym) {
                calc.typeScore = calc.getChTypeScoreBasedOnDamage(); // Update type scores
            } else {
                calc.typeScore = calc.getDefTypeScoreBasedOnDamage();
            }
            scored.data = calc;
            // Example: defender 1500 CP against tested 1000 CP gives 1.5.
            scored.sortScore = (double)calc.battleData.defender.cp / (double)originalPoke.cp;
            sortedSet.add(scored);
        }
        BattleHelper.sort(sortedSet);
        List<BattleCalculation> filteredCalcs = BattleHelper.selectOpponents(sortedSet, 8, 15, 1.3, true);
        BattleCalcSet filteredSet = new BattleCalcSet(filteredCalcs);
        return filteredSet;
    }

    @Override
    public boolean needsMaxCP() {
        return false;
    }

    /**
     * Favours candidates with a low type score and a high max CP.
     */
    class ScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {

        @Override
        public double getScore(MonsterData pokemon, double typeScore, int maxCp) {
            // Mons that can't reach 2000 CP score zero
            return maxCp < 2000 ? 0.0 :
                    1.0 / typeScore * (maxCp / 2000.0);
        }
    }
}
