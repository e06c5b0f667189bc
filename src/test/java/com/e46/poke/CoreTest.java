/*
 * Robolectric tests of the calculation core, run with no screens. They cover one-on-one battle
 * simulation and merging of its partial results, CP and level arithmetic, the order of listed
 * movesets, stripping of calc sets, monster inflation and parsing, repeated simulation, and
 * trainer matchup filtering. Each test builds MonsterData from a name, a CP and a third number. It
 * turns a pair of them into BattleData through BattleHelper and then checks the results through
 * getters.
 */
package com.e46.poke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e46.poke.battle.BattleCalcSet;
import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.battle.BattleData;
import com.e46.poke.battle.BattleEvent;
import com.e46.poke.battle.BattleHelper;
import com.e46.poke.battle.BattleSim2;
import com.e46.poke.battle.BattleTask;
import com.e46.poke.battle.BestTrainerMatchupResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    Pokedex dex;

    @Before
    public void loadData() {
        // Pokedex.init has to run before sharedInstance is read. It needs an Android Context,
        // which Robolectric supplies through RuntimeEnvironment.
        Pokedex.init(RuntimeEnvironment.getApplication());
        dex = Pokedex.sharedInstance;
    }

    @Test
    public void oneVsOneBattleAsStatActivityRunsIt() {
        MonsterData ch = new MonsterData("Dragonite", 2500, 0);
        ch.fastAttackName = "Dragon Breath";
        ch.chargeAttackName = "Outrage";
        MonsterData def = new MonsterData("Snorlax", 2200, 0);
        def.fastAttackName = "Lick";
        def.chargeAttackName = "Body Slam";

        BattleData battleData = BattleHelper.generateBattle(ch, def);
        // executeSync runs on the test thread and hands back a list of partial calculations rather
        // than one total.
        List<BattleCalculation> calcs = new BattleTask(null).executeSync(battleData.challenger, battleData.defender, 0);
        // The parts are folded into a single calculation built from the same BattleData, so the
        // assertions below see totals over every part.
        BattleCalculation calc = new BattleCalculation(battleData);
        for (BattleCalculation part : calcs) {
            calc.mergeInPlace(part);
        }

        assertTrue(calc.getBattleCount() > 0);
        double win = calc.getChallengerWinPercent();
        // The win percent is a fraction from 0 to 1, not a value out of 100.
        assertTrue(win >= 0 && win <= 1);
        assertTrue(calc.getAvgRemainingChHpInBattle() <= battleData.challenger.getBattleHp());
        assertTrue(calc.getAvgRemainingDefHpInBattle() <= battleData.defender.getBattleHp());
        assertTrue(calc.getAvgChFastDamageInBattle() + calc.getAvgChChargeDamageInBattle() > 0);
    }

    @Test
    public void cpAndLevelRules() {
        // Dragonite 263/201/182 at level 20 with STRONG_IV (11/11/11), multiplier 0.59740001
        int whole = dex.getMaxCPForPokeLevel("Dragonite", 20, PokeIV.STRONG_IV);
        // Base stats plus 11 give 274, 212 and 193. The result is 274 × √212 × √193 × multiplier²
        // / 10, which is about 19780.06 / 10 and floors to 1978.
        assertEquals((int) Math.floor(274 * Math.sqrt(212) * Math.sqrt(193) * 0.59740001 * 0.59740001 / 10), whole);
        int half = dex.getMaxCPForPokeLevel("Dragonite", 20.5, PokeIV.STRONG_IV);
        // Half levels are valid inputs, and each step of half a level raises the CP.
        assertTrue(half > whole);
        // With a delta of 0, estimateLevelFromCp must give back the exact whole and half levels
        // that produced each CP.
        assertEquals(20.0, dex.estimateLevelFromCp("Dragonite", whole, PokeIV.STRONG_IV), 0);
        assertEquals(20.5, dex.estimateLevelFromCp("Dragonite", half, PokeIV.STRONG_IV), 0);
        // At level 40 with MAX_IV, both CP methods must agree.
        assertEquals(dex.getMaxCPForPokeLevel("Dragonite", 40, PokeIV.MAX_IV), dex.getMaxCP("Dragonite", 40, PokeIV.MAX_IV));
    }

    @Test
    public void movesetListingPutsLegacyMovesLastWithMark() {
        MovesetSet moves = dex.getMovesForPoke("Pidgeot", true);
        List<DisplayedMove> charge = moves.getChargeNames("Pidgeot");
        // Pidgeot lists four charge moves. The first three are not legacy, and the last is the
        // legacy one, whose displayed name gets " (L)" added.
        assertEquals(4, charge.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(!charge.get(i).isLegacy);
        }
        assertEquals("Air Cutter (L)", charge.get(3).getDisplayedName());
        assertEquals(2, moves.getFastNames("Pidgeot").size());
        // Dragon Tail is expected at index 2 of Gyarados's fast moves.
        assertTrue(dex.getFastMovesForPoke("Gyarados").indexOf("Dragon Tail") == 2);
    }

    @Test
    public void strippedCalcSetKeepsItsRemainingHpApartFromDamage() {
        MonsterData ch = new MonsterData("Machamp", 2000, 0);
        MonsterData def = new MonsterData("Tyranitar", 2200, 0);
        BattleData battleData = BattleHelper.generateBattle(ch, def);
        BattleCalcSet set = new BattleCalcSet(new BattleTask(null).executeSync(battleData.challenger, battleData.defender, 0));
        // Both averages are read before stripping so they can be compared after each step.
        long remainingHp = set.getAvgRemainingChHpInBattle();
        long damage = set.getAvgChDamageInBattles();

        // prepareForDataStrip must leave average damage as it was, and the later stripForTransfer
        // must leave remaining HP as it was.
        set.prepareForDataStrip();
        assertEquals(damage, set.getAvgChDamageInBattles());
        set.stripForTransfer();
        assertEquals(remainingHp, set.getAvgRemainingChHpInBattle());
    }

    @Test
    public void monstersInflateToLearnableMovesetsAndKnownNames() {
        MonsterData bestFast = new MonsterData("Rhydon", 2000, 0);
        bestFast.fastAttackName = MonsterData.BEST_MOVE;
        bestFast.chargeAttackName = "Earthquake";
        // Inflation replaces the BEST_MOVE placeholder with concrete fast moves and keeps the
        // fixed charge move in every result.
        for (MonsterData set : bestFast.inflateToAllPossible(true)) {
            assertFalse(MonsterData.BEST_MOVE.equals(set.fastAttackName));
            assertEquals("Earthquake", set.chargeAttackName);
        }
        // A name unknown to the Pokedex still parses, but the monster reports itself invalid.
        assertFalse(MonsterData.fromJsonString("{\"name\":\"Unknown\",\"cp\":500}").isValid());
    }

    @Test
    public void repeatedSimulationCountsOnlyItsOwnBattle() {
        MonsterData ch = new MonsterData("Gyarados", 2500, 0);
        ch.fastAttackName = "Bite";
        ch.chargeAttackName = "Crunch";
        BattleSim2 sim = new BattleSim2(BattleHelper.generateBattle(ch, new MonsterData("Snorlax", 2500, 0)));
        sim.simulate();
        // The event list is swapped out between runs, so it holds only the second battle.
        // chChargeAttackCount must therefore be reset by simulate, or it would count charges from
        // both runs.
        sim.battleEvents = new Vector<>();
        sim.simulate();
        int charges = 0;
        for (BattleEvent event : sim.battleEvents) {
            if (event.type == BattleEvent.Type.ChSpecial) charges++;
        }
        assertEquals(charges, sim.chChargeAttackCount);
    }

    @Test
    public void trainerMatchupWithNoOpponentsLeftIsEmpty() {
        BestTrainerMatchupResult result = new BestTrainerMatchupResult();
        // An aggregate built from an empty list must filter to an empty result for any opponent.
        result.aggregateSet = new BattleCalcSet(new ArrayList<BattleCalculation>());
        assertTrue(result.getFilteredCalcSet(new MonsterData("Snorlax", 2000, 0)).calcs.isEmpty());
    }
}
