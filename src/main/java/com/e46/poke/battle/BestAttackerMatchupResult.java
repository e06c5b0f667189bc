/*
 * Matchup result that looks for strong attackers against the tested monster.
 * selectOpponentsForTest ranks all evolved non-legendaries with a score that weights type score by
 * max CP, then keeps a subset. getFilteredCalcSet scores the finished aggregate calculations by
 * relative level and by the share of the tested monster's HP lost, sorts them through BattleHelper
 * and keeps a subset.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.Pokedex;

import java.util.ArrayList;
import java.util.List;

// results that show all and find best
public class BestAttackerMatchupResult extends SimpleMatchupResult {

    @Override
    public String getHeaderText(String testedPokeName) {
        return "Best attackers";
    }

    @Override
    public String getDescriptionText(String testedPokeName) {
        return "These are the strongest attackers that we found against " + testedPokeName
                + " (in terms of required Pokemon level for an equal matchup)";
    }

    @Override
    public String getLogName() {
        return "BestAtt";
    }

    @Override
    List<MonsterData> selectOpponentsForTest(MonsterData currentPoke) {
        List<MonsterData> allEvolved = Pokedex.sharedInstance.getAllEvolvedNonLegendaries();
        ScoreCalculator calculator = new ScoreCalculator();
        // Candidates are ordered with ScoreCalculator, where maxCP 3000 and type score 1.2 give
        // 3000 / 2000 × 1.2 = 1.8.
        List<MonsterData> bestOpps =
                BattleHelper.selectOpponents(BattleHelper.getOpponentsInOrder(allEvolved, currentPoke, calculator),
                        10, 20, 0.9, true);
        return bestOpps;
    }

    @Override
    public BattleCalcSet getFilteredCalcSet(MonsterData currentPoke) {
        ArrayList<BattleHelper.ScoredData<BattleCalculation>> sortedSet = new ArrayList<>();
        // Level of the tested monster estimated from its current CP with STRONG_IV; every
        // calculation is compared against it.
        double maxLevel = Pokedex.sharedInstance.estimateLevelFromCp(currentPoke.name, currentPoke.cp, PokeIV.STRONG_IV);
        for (BattleCalculation calc : aggregateSet.calcs) {
            BattleHelper.ScoredData<BattleCalculation> scoredData = new BattleHelper.ScoredData<>();
            // Type score comes from the challenger's damage outside a gym and from the defender's
            // damage when the tested monster is in a gym.
            if (!currentPoke.isInGym) {
                calc.typeScore = calc.getChTypeScoreBasedOnDamage();
            } else {
                calc.typeScore = calc.getDefTypeScoreBasedOnDamage();
            }
            scoredData.data = calc;
            double otherMonLevel = Pokedex.sharedInstance.estimateLevelFromCp(calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
            // Level ratio, for example a tested level of 30 against an opponent level of 25 gives
            // 1.2.
            scoredData.sortScore = maxLevel / otherMonLevel;
            // Fraction of the tested monster's HP lost: 150 battle HP with 30 left on average
            // gives (150 − 30) / 150 = 0.8, which is also stored on the calculation.
            scoredData.score2 = ((double) currentPoke.getBattleHp() - calc.getAvgRemainingChHpInBattle()) / currentPoke.getBattleHp();
            calc.sortScore = scoredData.score2;
            sortedSet.add(scoredData);
        }
        BattleHelper.sort(sortedSet);

        // Needs at least one calculation; with an empty aggregate set this get throws
        // IndexOutOfBoundsException.
        double median = sortedSet.get(sortedSet.size() / 2).sortScore;

        List<BattleCalculation> filteredCalcs =
                BattleHelper.selectOpponents(sortedSet, 8, 15,0.8, true);
        BattleCalcSet newCalcSet = new BattleCalcSet(filteredCalcs);
        return newCalcSet;
    }

    @Override
    public String getAdditionalScoreHeaderText() {
        return "Caused dam.";
    }

    @Override
    public boolean needsMaxCP() {
        return false;
    }

    /**
     * Score used by selectOpponentsForTest to order candidate opponents.
     */
    class ScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {
        @Override
        public double getScore(MonsterData poke, double typeScore, int maxCP) {
            return maxCP / 2000.0 * typeScore;
        }
    }

    class PureTypeScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {
        @Override
        public double getScore(MonsterData poke, double typeScore, int maxCP) {
            return 1.0 / typeScore;
        }
    }
}
