/*
 * A SimpleMatchupResult strategy that ranks attackers by how much prestige they earn against the
 * tested mon. selectOpponentsForTest orders evolved non-legendaries by type score alone and passes
 * the list to selectOpponents with counts 10 to 25 and threshold 0.9. After the task fills
 * aggregateSet, getFilteredCalcSet scores each calculation by the prestige earned per HP dealt
 * multiplied by the prestige earned per second spent. It then sorts the scored list and selects 8
 * to 15 entries with threshold 1.2.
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
public class BestTrainerMatchupResult extends SimpleMatchupResult {

    @Override
    public String getHeaderText(String pokeName) {
        return "Best trainers for prestige";
    }

    @Override
    public String getDescriptionText(String pokeName) {
        return "These are the strongest attackers that we found against " + pokeName +
            " (in terms of required Pokemon level for an equal matchup)";
    }

    @Override
    public String getLogName() {
        return "BestAtt";
    }

    @Override
    List<MonsterData> selectOpponentsForTest(MonsterData originalPoke) {
        List<MonsterData> allMonsters = Pokedex.sharedInstance.getAllEvolvedNonLegendaries();
        List<MonsterData> opponents = BattleHelper.selectOpponents(
                BattleHelper.getOpponentsInOrder(allMonsters, originalPoke, new PureTypeScoreCalculator()), 10, 25, 0.9, true
        );
        return opponents;
    }

    @Override
    public BattleCalcSet getFilteredCalcSet(MonsterData originalPoke) {
        ArrayList<BattleHelper.ScoredData<BattleCalculation>> sortedSet = new ArrayList<BattleHelper.ScoredData<BattleCalculation>>();
        Pokedex.sharedInstance.estimateLevelFromCp(originalPoke.name, originalPoke.cp, PokeIV.STRONG_IV);
        for (BattleCalculation calc : aggregateSet.calcs) {
            BattleHelper.ScoredData<BattleCalculation> scored = new BattleHelper.ScoredData<BattleCalculation>();
            // The type score is taken from the challenger's damage when the tested mon is outside
            // a gym, and from the defender's damage when it is in one.
            if (!originalPoke.isInGym) {
                calc.typeScore = calc.getChTypeScoreBasedOnDamage(); // Update type scores
            } else {
                calc.typeScore = calc.getDefTypeScoreBasedOnDamage();
            }
            scored.data = calc;
            double defenderLevel = Pokedex.sharedInstance.estimateLevelFromCp(
                    calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
            // Skips a defender that is already estimated at level 40 when the challenger wins more
            // than 0.75 of its battles.
            if (defenderLevel == 40.0 && calc.getChallengerWinPercent() > 0.75) {
                // Drop matchups that are super easy
                continue;
            }
            // The challenger score is used as the number of battles needed to beat the trainer,
            // and it multiplies both the HP cost and the time cost.
            double avgNumberOfBattlesToConquerTrainer = calc.getChScore();
            // Number of HP we need to deal to beat it
            double hpNeededToKillTrainer = calc.battleData.defender.hp * avgNumberOfBattlesToConquerTrainer;
            double timeNeedToKillTrainer = calc.getAvgBattleLength() / 1000 * avgNumberOfBattlesToConquerTrainer;
            // Example: challenger 2000 CP against defender 1000 CP gives 2.0, and challenger 900
            // CP against defender 1000 CP is raised to 1.0.
            double cpDiffMultiplier = ((double)calc.battleData.challenger.cp / (double)calc.battleData.defender.cp);
            // Clamp the CP ratio between 1 and 2
            cpDiffMultiplier = Math.min(2.0, Math.max(cpDiffMultiplier, 1.0));
            double prestigeEarnedPerHpLost = 500 * cpDiffMultiplier / hpNeededToKillTrainer;
            double prestigeEarnedPerSecLost = 500 * cpDiffMultiplier / timeNeedToKillTrainer;
            // Example: defender HP 150, challenger score 2, average length 30000 and multiplier 2
            // give 1000/300 × 1000/60 ≈ 3.33 × 16.67 ≈ 55.6.
            scored.sortScore = prestigeEarnedPerHpLost * prestigeEarnedPerSecLost;
            sortedSet.add(scored);
        }
        BattleHelper.sort(sortedSet);
        // The value itself is never used; an empty set gives 0.
        double medianItem = sortedSet.isEmpty() ? 0 : sortedSet
                .get(sortedSet.size()/2)
                .sortScore;
        // Keeps between 8 and 15 of the sorted calculations, using threshold 1.2.
        List<BattleCalculation> filteredCalcs = BattleHelper.selectOpponents(sortedSet, 8, 15, 1.2, true);
        BattleCalcSet filteredSet = new BattleCalcSet(filteredCalcs);
        return filteredSet;
    }

    @Override
    public boolean needsMaxCP() {
        return false;
    }

    /**
     * Weights the type score by max CP relative to 2000; for example, max CP 3000 and type score
     * 1.2 give 1.8.
     */
    class ScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {

        @Override
        public double getScore(MonsterData pokemon, double typeScore, int maxCp) {
            return (double)maxCp / 2000.0 * typeScore;
        }
    }

    /**
     * Returns the type score unchanged and ignores the CP.
     */
    class PureTypeScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {

        @Override
        public double getScore(MonsterData pokemon, double typeScore, int maxCp) {
            return typeScore;
        }
    }
}
