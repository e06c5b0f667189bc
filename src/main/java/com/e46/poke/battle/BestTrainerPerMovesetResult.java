/*
 * A SimpleMatchupResult strategy that finds trainers dealing the most damage to the tested mon
 * while at half its CP. selectOpponentsForTest orders candidates per move with
 * BattleBasedScoreCalculator, which runs two simulations for each candidate, and keeps 15 to 100
 * entries with threshold 0.5. getFilteredCalcSet then scores every calculation in aggregateSet by
 * the share of the tested mon's battle HP that was removed, sorts them and selects 10 to 50
 * entries with threshold 0.6. The flag methods turn on the moveset display and the damage list.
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
public class BestTrainerPerMovesetResult extends SimpleMatchupResult {

    @Override
    public String getHeaderText(String pokeName) {
        return "Best trainers";
    }

    @Override
    public String getDescriptionText(String pokeName) {
        return "These are the strongest trainers that we found against " + pokeName +
                " in terms of most damage dealt on half CP. Note that time and potion costs may vary!";
    }

    @Override
    public String getLogName() {
        return "BestTr";
    }

    @Override
    List<MonsterData> selectOpponentsForTest(MonsterData originalPoke) {
        List<MonsterData> allMonsters = Pokedex.sharedInstance.getAllEvolvedNonLegendaries();
        List<MonsterData> opponents = BattleHelper.selectOpponents(
                BattleHelper.getOpponentsInOrderPerMove(allMonsters, originalPoke, new BattleBasedScoreCalculator(originalPoke)), 15, 100, 0.5, true
        );
        return opponents;
    }

    @Override
    public BattleCalcSet getFilteredCalcSet(MonsterData originalPoke) {
        ArrayList<BattleHelper.ScoredData<BattleCalculation>> sortedSet = new ArrayList<BattleHelper.ScoredData<BattleCalculation>>();
        Pokedex.sharedInstance.estimateLevelFromCp(originalPoke.name, originalPoke.cp, PokeIV.STRONG_IV);
        for (BattleCalculation calc : aggregateSet.calcs) {
            BattleHelper.ScoredData<BattleCalculation> scored = new BattleHelper.ScoredData<BattleCalculation>();
            if (!originalPoke.isInGym) {
                calc.typeScore = calc.getChTypeScoreBasedOnDamage(); // Update type scores
            } else {
                calc.typeScore = calc.getDefTypeScoreBasedOnDamage();
            }
            scored.data = calc;
            // Share of the tested poke's battle HP that was removed
            double chSeverity = ((double)originalPoke.getBattleHp() - calc.getAvgRemainingChHpInBattle())
                    / originalPoke.getBattleHp();
            scored.sortScore = chSeverity;
            // Stored on the calculation as well, so the score stays with it after selectOpponents
            // returns the bare calculations.
            calc.sortScore = chSeverity;
            sortedSet.add(scored);
        }
        BattleHelper.sort(sortedSet);

        double medianItem = sortedSet
                .get(sortedSet.size()/2)
                .sortScore;

        // Keeps between 10 and 50 entries, using threshold 0.6.
        List<BattleCalculation> filteredCalcs = BattleHelper.selectOpponents(sortedSet, 10, 50, 0.6, true);
        BattleCalcSet filteredSet = new BattleCalcSet(filteredCalcs);
        return filteredSet;
    }

    @Override
    public boolean needsMovesetDisplay() {
        return true;
    }

    @Override
    public boolean needsDamageList() {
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

    /**
     * Scores a candidate by simulating it as the challenger against the tested mon, which is the
     * defender.
     */
    class BattleBasedScoreCalculator implements BattleHelper.MonsterDataScoreCalculator {
        // Tested pokemon
        MonsterData originalPoke;
        double originalPokeLevel;

        BattleBasedScoreCalculator(MonsterData originalPoke) {
            this.originalPoke = originalPoke;
            originalPokeLevel = Pokedex.sharedInstance.estimateLevelFromCp(
                    originalPoke.name, originalPoke.cp, PokeIV.STRONG_IV);
        }

        @Override
        public double getScore(MonsterData pokemon, double typeScore, int maxCp) {
            // The maxCp argument is replaced by the Pokedex value for the candidate.
            maxCp = Pokedex.sharedInstance.getMaxCP(pokemon.name);
            // Use half of original poke cp
            // Bound the used value between 10 and maxcp of our new pokemon
            pokemon.cp = Math.max(Math.min(originalPoke.cp / 2, maxCp), 10);
            pokemon.setHpValid(0);
            // Only the first calculation from the setup is simulated.
            BattleCalculation calc = BattleHelper.setupBattleWithDefender(pokemon, null, originalPoke, true).get(0);
            BattleSim2 battleSim = new BattleSim2(calc.battleData);
            battleSim.simulate();
            calc.addBattleResult(battleSim);
            BattleSim2 battleSim1 = new BattleSim2(calc.battleData);
            battleSim1.simulate();
            calc.addBattleResult(battleSim1);
            // The challenger score here comes from exactly two simulated battles.
            double score = calc.getChScore();
            return score;
        }
    }
}
