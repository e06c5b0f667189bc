/*
 * Matchup result that ranks attackers per moveset against the tested monster, in a direction
 * picked by the constructor flag. selectOpponentsForTest scores each evolved non-legendary by
 * rescaling it to the tested monster's estimated level and running two full simulations against
 * it, then keeps a subset of the ordered results. getFilteredCalcSet rescores the finished
 * aggregate calculations by level ratio and HP, sorts them and keeps a subset; with the flag off,
 * both the level ratio and the HP score are inverted.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.Pokedex;

import java.util.ArrayList;
import java.util.List;

// results that show all and find best
public class BestAttackerPerMovesetResult extends SimpleMatchupResult {
    /**
     * The initial true is always overwritten by the constructor argument.
     */
    boolean shouldSortForBest = true;

    public BestAttackerPerMovesetResult(boolean attack) {
        shouldSortForBest = attack;
    }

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
        BattleBasedScoreCalculator calculator = new BattleBasedScoreCalculator(currentPoke);
        List<BattleHelper.ScoredData<MonsterData>> results = BattleHelper.getOpponentsInOrderPerMove(allEvolved, currentPoke, calculator);
        // Both branches take the same ordered results; only the third selectOpponents argument
        // differs, 0.5 when sorting for best and 1.5 otherwise.
        if (shouldSortForBest) {
            List<MonsterData> bestOpps =
                    BattleHelper.selectOpponents(results, 15, 100, 0.5, true);
            return bestOpps;
        } else {
            List<MonsterData> bestOpps =
                    BattleHelper.selectOpponents(results, 15, 100, 1.5, true);
            return bestOpps;
        }
    }

    @Override
    public BattleCalcSet getFilteredCalcSet(MonsterData currentPoke) {
        ArrayList<BattleHelper.ScoredData<BattleCalculation>> sortedSet = new ArrayList<>();
        // Tested monster's level, estimated from its current CP with STRONG_IV.
        double maxLevel = Pokedex.sharedInstance.estimateLevelFromCp(currentPoke.name, currentPoke.cp, PokeIV.STRONG_IV);
        for (BattleCalculation calc : aggregateSet.calcs) {
            BattleHelper.ScoredData<BattleCalculation> scoredData = new BattleHelper.ScoredData<>();
            if (!currentPoke.isInGym) {
                calc.typeScore = calc.getChTypeScoreBasedOnDamage();
            } else {
                calc.typeScore = calc.getDefTypeScoreBasedOnDamage();
            }
            scoredData.data = calc;
            double otherMonLevel = Pokedex.sharedInstance.estimateLevelFromCp(calc.battleData.defender.name, calc.battleData.defender.cp, PokeIV.STRONG_IV);
            // Sorting for best uses the tested level over the opponent level and the share of HP
            // lost, the same formulas as BestAttackerMatchupResult.
            if (shouldSortForBest) {
                scoredData.sortScore = maxLevel / otherMonLevel;
                scoredData.score2 = ((double) currentPoke.getBattleHp() - calc.getAvgRemainingChHpInBattle()) / currentPoke.getBattleHp();
                calc.sortScore = scoredData.score2;
            } else {
                // Inverted ranking: tested level 30 against opponent level 25 gives 25 / 30 ≈
                // 0.83, and 30 of 150 HP remaining gives score2 0.2 and calc.sortScore 0.8.
                scoredData.sortScore = otherMonLevel / maxLevel;
                scoredData.score2 = (double) calc.getAvgRemainingChHpInBattle() / currentPoke.getBattleHp();
                calc.sortScore = 1.0 - scoredData.score2;
            }
            sortedSet.add(scoredData);
        }
        BattleHelper.sort(sortedSet);

        // Needs at least one calculation; with an empty aggregate set this get throws
        // IndexOutOfBoundsException.
        double median = sortedSet.get(sortedSet.size() / 2).sortScore;

        List<BattleCalculation> filteredCalcs =
                BattleHelper.selectOpponents(sortedSet, 10, 50,0.6, true);

        BattleCalcSet newCalcSet = new BattleCalcSet(filteredCalcs);
        return newCalcSet;
    }

    @Override
    public boolean needsMovesetDisplay() {
        return true;
    }

    @Override
    public String getAdditionalScoreHeaderText() {
        return "Caused dam.";
    }

    @Override
    public boolean needsMaxCP() {
        return false;
    }

    class ScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {
        @Override
        public double getScore(MonsterData poke, double typeScore, int maxCP) {
            return Math.pow(maxCP / 2000.0, 1.3) * typeScore;
        }
    }

    /**
     * Scores a candidate by an actual battle against the tested monster and writes the
     * level-matched CP onto the passed candidate object as a side effect.
     */
    class BattleBasedScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {

        MonsterData testedPoke;
        double maxLevel;

        BattleBasedScoreCalculator(MonsterData testedPoke) {
            this.testedPoke = testedPoke;
            // Computed once at construction, so later CP changes to testedPoke do not affect the
            // scoring level.
            maxLevel = Pokedex.sharedInstance.estimateLevelFromCp(testedPoke.name, testedPoke.cp, PokeIV.STRONG_IV);
        }

        @Override
        public double getScore(MonsterData poke, double typeScore, int maxCP) {
            // put the opponent at the same level as the tested poke
            poke.cp = Pokedex.sharedInstance.getMaxCPForPokeLevel(poke.name, maxLevel, PokeIV.STRONG_IV);
            poke.setHpValid(0);
            // With aggregation on and no compare list, only the first returned calculation is
            // used.
            ArrayList<BattleCalculation> calcs = BattleHelper.setupBattleWithDefender(poke, null, testedPoke, true);

            BattleCalculation calc = calcs.get(0);
            // Two independent full simulations are recorded on the same calculation before its
            // score is read.
            BattleSim2 battleSim = new BattleSim2(calc.battleData);
            battleSim.simulate();
            calc.addBattleResult(battleSim);

            BattleSim2 battleSim1 = new BattleSim2(calc.battleData);
            battleSim1.simulate();
            calc.addBattleResult(battleSim1);
            // Outside best mode the score is inverted, so a challenger score of 2.0 becomes 0.5,
            // and a score of 0.0 yields Infinity.
            if (shouldSortForBest) {
                return calc.getChScore();
            } else {
                return 1.0 / calc.getChScore();
            }
        }
    }

    class PureTypeScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {
        @Override
        public double getScore(MonsterData poke, double typeScore, int maxCP) {
            return 1.0 / typeScore;
        }
    }
}
