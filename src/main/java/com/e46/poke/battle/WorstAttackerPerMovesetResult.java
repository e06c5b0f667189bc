/*
 * Reuses the best-attacker moveset result to list attackers that fare badly against the tested
 * monster, counting only opponents whose max CP reaches minCpForOpponent.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.Pokedex;

import java.util.List;

/**
 * Results of 'worst attackers' moveset calculation.
 */
public class WorstAttackerPerMovesetResult extends BestAttackerPerMovesetResult {

    int minCpForOpponent;

    public WorstAttackerPerMovesetResult(boolean byDamage, int minCp) {
        super(byDamage);
        this.minCpForOpponent = minCp;
    }

    @Override
    public String getHeaderText(String pokename) {

        return "Worst attackers";
    }

    @Override
    public String getDescriptionText(String name) {
        return "Attackers that have disadvantage against " + name + " and should be avoided. \n(Considered only" +
                " Pokemon with " + minCpForOpponent + "+ max CP)";
    }

    @Override
    public String getLogName() {
        return "WorstAtt";
    }

    @Override
    List<MonsterData> selectOpponentsForTest(MonsterData challenger) {
        List<MonsterData> opponentList = Pokedex.sharedInstance.getAllEvolvedNonLegendaries();

        // The unqualified BattleBasedScoreCalculator resolves to the nested subclass below, so
        // low-CP opponents enter the ranking with a score of 0.
        List<BattleHelper.ScoredData<MonsterData>> sorted = BattleHelper.getOpponentsInOrderPerMove(opponentList, challenger, new BattleBasedScoreCalculator(challenger));
        // The factor given to selectOpponents follows the inherited shouldSortForBest flag: 0.5
        // when set, 1.5 otherwise.
        List<MonsterData> reducedOpponents = BattleHelper.selectOpponents(sorted, 15, 100, shouldSortForBest ? 0.5 : 1.5, true);
        return reducedOpponents;
    }

    /**
     * Zeroes the score of opponents whose max CP is below the minimum.
     */
    class BattleBasedScoreCalculator extends BestAttackerPerMovesetResult.BattleBasedScoreCalculator {

        BattleBasedScoreCalculator(MonsterData testedPoke) {
            super(testedPoke);
        }

        @Override
        public double getScore(MonsterData pkm, double typeScore, int maxCP) {
            double result = super.getScore(pkm, typeScore, maxCP);
            // As an inner class it reads minCpForOpponent from the enclosing result. With minCp
            // 2000, an opponent of max CP 1900 scores 0 whatever its battle score.
            if (maxCP < minCpForOpponent) {
                result = 0;
            }
            return result;
        }
    }
}
