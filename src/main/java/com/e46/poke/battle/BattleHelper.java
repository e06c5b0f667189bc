/*
 * Builds and scores pairings between a challenger and a defender. generateBattle fills in a
 * missing hp, derives level multipliers and combat strengths from CP and base stats, and turns
 * each side's fast and charge move into damage figures against the other species, using averaged
 * moves when none is named. The setup methods wrap these BattleData into BattleCalculation lists,
 * and executeBattlesForSet runs them through BattleSim2. Separately, type-effectiveness ratios
 * over move combinations rank candidate opponents, which sort and selectOpponents then order and
 * trim. Species, move and effectiveness data come from Pokedex.sharedInstance.
 */
package com.e46.poke.battle;

import com.e46.poke.MonsterData;
import com.e46.poke.MoveData;
import com.e46.poke.MoveDataForBattle;
import com.e46.poke.MoveDataPair;
import com.e46.poke.PokeData;
import com.e46.poke.PokeIV;
import com.e46.poke.Pokedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;

public class BattleHelper {

    /**
     * Returns one pairing's BattleData, and hp and hpEstimated are written to the objects returned
     * by clone(), not to the arguments. Hp must be known before the level multipliers are
     * computed, and both multipliers must exist before either combat strength.
     */
    public static BattleData generateBattle(MonsterData _challenger, MonsterData _defender)
    {
        MonsterData challenger = _challenger.clone();
        MonsterData defender = _defender.clone();

        // A zero hp is read as unknown and replaced with an estimate; left at zero, sqrt(hp) would
        // be zero and the level multiplier infinite.
        if (challenger.hp == 0)
        {
            challenger.hp = estimateHp(challenger);
            challenger.hpEstimated = true;
        }

        if (defender.hp == 0)
        {
            defender.hp = estimateHp(defender);
            defender.hpEstimated = true;
        }

        BattleData battleData = new BattleData(challenger, defender);

        PokeData chPoke = Pokedex.sharedInstance.getPokeData(challenger.name);
        PokeData defPoke = Pokedex.sharedInstance.getPokeData(defender.name);

        // Base stats have STRONG_IV added. The level multiplier solves cp = lm^1.5 * atk *
        // sqrt(def) * sqrt(hp) / 10 for lm; e.g. cp 1000, hp 100, atk 100 and def 100 give (10000
        // / (10 * 100 * 10))^(2/3) = 1.
        double chBaseAttack = chPoke.baseAttack + PokeIV.STRONG_IV.attackIV;
        double chBaseDefense = chPoke.baseDefense + PokeIV.STRONG_IV.defenseIV;
        battleData.chLevelMultiplier = Math.pow( (10*challenger.cp) / (Math.sqrt(challenger.hp) * chBaseAttack * Math.sqrt(chBaseDefense)), 2.0/3);

        double defBaseAttack = defPoke.baseAttack + PokeIV.STRONG_IV.attackIV;
        double defBaseDefense = defPoke.baseDefense + PokeIV.STRONG_IV.defenseIV;
        battleData.defLevelMultiplier = Math.pow( (10*defender.cp) / (Math.sqrt(defender.hp) * defBaseAttack * Math.sqrt(defBaseDefense)), 2.0/3);

        // Combat strength is a side's level-scaled attack over the opponent's level-scaled
        // defense; lm 1 and atk 200 against lm 1 and def 100 give 2.0.
        battleData.chCombatStrength = (battleData.chLevelMultiplier * chBaseAttack) / (battleData.defLevelMultiplier * defBaseDefense);
        battleData.defCombatStrength = (battleData.defLevelMultiplier * defBaseAttack) / (battleData.chLevelMultiplier * chBaseDefense);

        MoveData chFastMove, defFastMove, chChargeMove, defChargeMove;

        MoveDataForBattle chFastMoveB, defFastMoveB, chChargeMoveB, defChargeMoveB;

        // A named move is used only when it is set and known. Its typeBonus is taken against the
        // defender species, and stabBonus is 1.2 when the move type matches either of the
        // attacker's types. Example: power 10, typeBonus 1 and stab 1.2 give effectiveDamage 12,
        // which over a 500 ms move is 24 per second.
        if (challenger.fastAttackName != null && Pokedex.sharedInstance.isKnownMove(challenger.fastAttackName)) {
            chFastMove = Pokedex.sharedInstance.getMoveData(challenger.fastAttackName);
            chFastMoveB = new MoveDataForBattle();
            chFastMoveB.typeBonus = Pokedex.sharedInstance.getAttackEffectiveness(chFastMove.typeIndex, defPoke.name);
            chFastMoveB.stabBonus = chFastMove.type.equals(chPoke.type1) || chFastMove.type.equals(chPoke.type2) ? 1.2 : 1;
            chFastMoveB.effectiveDamage = chFastMove.power * chFastMoveB.typeBonus * chFastMoveB.stabBonus;
            chFastMoveB.damagePerSec = 1000 * (chFastMoveB.effectiveDamage / chFastMove.durationMs);
        } else {
            // Without a usable named move, every fast move the species can learn is passed to
            // averageMoves as attacker then target, and the pair's modeData and modeDataB are
            // used.
            List<String> fastNames = Pokedex.sharedInstance.getFastMovesForPoke(chPoke.name);

            MoveDataPair pair = Pokedex.sharedInstance.averageMoves(fastNames, chPoke, defPoke);
            chFastMove = pair.modeData;
            chFastMoveB = pair.modeDataB;
        }

        // The defender block mirrors the challenger's with roles swapped, so its bonuses are
        // measured against the challenger species; its known-move test is a non-null getMoveData
        // result.
        if (defender.fastAttackName != null && Pokedex.sharedInstance.getMoveData(defender.fastAttackName) != null) {
            defFastMove = Pokedex.sharedInstance.getMoveData(defender.fastAttackName);
            defFastMoveB = new MoveDataForBattle();
            defFastMoveB.typeBonus = Pokedex.sharedInstance.getAttackEffectiveness(defFastMove.typeIndex, chPoke.name);
            defFastMoveB.stabBonus = defFastMove.type.equals(defPoke.type1) || defFastMove.type.equals(defPoke.type2) ? 1.2 : 1;
            defFastMoveB.effectiveDamage = defFastMove.power * defFastMoveB.typeBonus * defFastMoveB.stabBonus;
            defFastMoveB.damagePerSec = 1000 * (defFastMoveB.effectiveDamage / defFastMove.durationMs);
        } else {
            List<String> fastNames = Pokedex.sharedInstance.getFastMovesForPoke(defPoke.name);

            MoveDataPair pair = Pokedex.sharedInstance.averageMoves(fastNames, defPoke, chPoke);
            defFastMove = pair.modeData;
            defFastMoveB = pair.modeDataB;
        }

        battleData.chFastMove = chFastMove;
        battleData.defFastMove = defFastMove;
        battleData.chFastMoveB = chFastMoveB;
        battleData.defFastMoveB = defFastMoveB;

        // Charge moves go through the same damage and fallback steps, drawing candidates from
        // getChargeMovesForPoke.
        if (challenger.chargeAttackName != null && Pokedex.sharedInstance.isKnownMove(challenger.chargeAttackName)) {
            chChargeMove = Pokedex.sharedInstance.getMoveData(challenger.chargeAttackName);
            chChargeMoveB = new MoveDataForBattle();
            chChargeMoveB.typeBonus = Pokedex.sharedInstance.getAttackEffectiveness(chChargeMove.typeIndex, defPoke.name);
            chChargeMoveB.stabBonus = chChargeMove.type.equals(chPoke.type1) || chChargeMove.type.equals(chPoke.type2) ? 1.2 : 1;
            chChargeMoveB.effectiveDamage = chChargeMove.power * chChargeMoveB.typeBonus * chChargeMoveB.stabBonus;
            chChargeMoveB.damagePerSec = 1000 * (chChargeMoveB.effectiveDamage / chChargeMove.durationMs);
        } else {
            List<String> chargeNames = Pokedex.sharedInstance.getChargeMovesForPoke(chPoke.name);

            MoveDataPair pair = Pokedex.sharedInstance.averageMoves(chargeNames, chPoke, defPoke);
            chChargeMove = pair.modeData;
            chChargeMoveB = pair.modeDataB;
        }

        if (defender.chargeAttackName != null && Pokedex.sharedInstance.getMoveData(defender.chargeAttackName) != null) {
            defChargeMove = Pokedex.sharedInstance.getMoveData(defender.chargeAttackName);
            defChargeMoveB = new MoveDataForBattle();
            defChargeMoveB.typeBonus = Pokedex.sharedInstance.getAttackEffectiveness(defChargeMove.typeIndex, chPoke.name);
            defChargeMoveB.stabBonus = defChargeMove.type.equals(defPoke.type1) || defChargeMove.type.equals(defPoke.type2) ? 1.2 : 1;
            defChargeMoveB.effectiveDamage = defChargeMove.power * defChargeMoveB.typeBonus * defChargeMoveB.stabBonus;
            defChargeMoveB.damagePerSec = 1000 * (defChargeMoveB.effectiveDamage / defChargeMove.durationMs);
        } else {
            List<String> chargeNames = Pokedex.sharedInstance.getChargeMovesForPoke(defPoke.name);

            MoveDataPair pair = Pokedex.sharedInstance.averageMoves(chargeNames, defPoke, chPoke);

            defChargeMove = pair.modeData;
            defChargeMoveB = pair.modeDataB;

        }

        battleData.chChargeMove = chChargeMove;
        battleData.defChargeMove = defChargeMove;
        battleData.chChargeMoveB = chChargeMoveB;
        battleData.defChargeMoveB = defChargeMoveB;

        return battleData;
    }

    /**
     * Estimates hp from CP alone, using STRONG_IV-adjusted base stats: multiplier = sqrt(10 * cp /
     * (sqrt(def) * atk * sqrt(sta))), and hp = multiplier * sta, rounded. Example: cp 1000 with
     * atk, def and sta all 100 gives sqrt(10000 / 10000) = 1, so hp is 100.
     */
    public static int estimateHp(MonsterData monsterData) {
        PokeData pokeData = Pokedex.sharedInstance.getPokeData(monsterData.name);

        double baseAttack = pokeData.baseAttack + PokeIV.STRONG_IV.attackIV;
        double baseDefense = pokeData.baseDefense + PokeIV.STRONG_IV.defenseIV;
        double baseStamina = pokeData.baseStamina + PokeIV.STRONG_IV.staminaIV;
        double multiplier = Math.sqrt((monsterData.cp*10) / (Math.sqrt(baseDefense) * baseAttack * Math.sqrt(baseStamina)));
        double hp = multiplier * baseStamina;
        return (int) Math.round(hp);
    }

    static double BATTLE_FAST_COUNT_TO_CHARGE_UP = 4;

    static double GENERAL_DAMAGE_MULTIPLIER = 0.5;

    public static String[]
            POPULAR_ATTACKERS =
            {
                "Dragonite", "Vaporeon", "Tyranitar", "Rhydon", "Exeggutor", "Gyarados", "Jolteon", "Arcanine", "Machamp"
            };


    public static String[]
            POPULAR_DEFENDERS =
            {
                    "Snorlax", "Vaporeon", "Dragonite", "Rhydon", "Arcanine", "Blissey", "Tyranitar", "Lapras", "Exeggutor"
            };

    /**
     * Clamps cp between 10 and the species' max CP at level 40 with MAX_IV. The lower bound is
     * applied last, so 10 wins even if that max CP were below it; cp 5 becomes 10.
     */
    public static int capCpForMonster(int cp, String name) {
        return Math.max(Math.min(cp, Pokedex.sharedInstance.getMaxCP(name, 40, PokeIV.MAX_IV)), 10);
    }

    /**
     * Same as the five-argument form, with adjustToZeroForLoss false.
     */
    public static ArrayList<BattleCalculation> setupBattleWithDefender(MonsterData baseChallenger, List<MonsterData> challengers, MonsterData defender, boolean useAverage) {
        return setupBattleWithDefender(baseChallenger, challengers, defender, useAverage, false);
    }

    /**
     * Builds the BattleCalculation list for one defender; every calc gets the given
     * adjustToZeroForLoss and interpretResultSharp true.
     */
    static
    public ArrayList<BattleCalculation> setupBattleWithDefender(MonsterData baseChallenger, List<MonsterData> challengers, MonsterData defender, boolean useAverage, boolean adjustToZeroForLoss)
    {
        ArrayList<BattleCalculation> calcs = new ArrayList<>();

        // if user has specified to use the average data
        if (useAverage)
        {
            // Average mode yields exactly one calc, from baseChallenger and the defender as given;
            // the challengers list is not read.
            BattleData battleData = BattleHelper.generateBattle(baseChallenger,defender);
            BattleCalculation battleCalc = new BattleCalculation(battleData);
            battleCalc.adjustToZeroForLoss = adjustToZeroForLoss;
            battleCalc.interpretResultSharp = true;

            calcs.add(battleCalc);
        }
        else
        {
            // else using all possible moves
            List<MonsterData> defenders = defender.inflateToAllPossible(true);

            for (MonsterData ch : challengers)
            {
                for (MonsterData def : defenders) {
                    BattleData battleData = BattleHelper.generateBattle(ch, def);
                    BattleCalculation battleCalc = new BattleCalculation(battleData);
                    battleCalc.adjustToZeroForLoss = adjustToZeroForLoss;
                    battleCalc.interpretResultSharp = true;

                    calcs.add(battleCalc);
                }
            }
        }

        return calcs;
    }

    /**
     * Generates a fresh calculation for the original pair and folds each given calc into it with
     * mergeInPlace, in list order; an empty list returns the fresh calculation as is.
     */
    public static BattleCalculation mergeCalcs(List<BattleCalculation> battleCalculations, MonsterData origCh, MonsterData origDef)
    {
        BattleData battleData = BattleHelper.generateBattle(origCh, origDef);
        BattleCalculation mergedCalc = new BattleCalculation(battleData);

        for (BattleCalculation calc: battleCalculations)
            mergedCalc.mergeInPlace(calc);

        return mergedCalc;
    }

    public static void executeBattlesForSet(int requestedTotalBattleCount, BattleCalcSet calcSet) {
        // Integer division splits the requested total evenly, drops the remainder, and keeps at
        // least one round. 100 over 7 calcs gives 14 rounds (98 sims), and 3 over 5 calcs gives 1
        // round (5 sims). An empty calcs list makes the division throw ArithmeticException.
        int battleCountPerConfig = Math.max(1, (int) Math.floor(requestedTotalBattleCount / calcSet.calcs.size()));

        for (int i = 0; i < battleCountPerConfig; ++i) {
            // Each round runs every calc once with a new BattleSim2, so results for different
            // calcs are added interleaved rather than grouped.
            for (BattleCalculation battleCalc : calcSet.calcs) {
                BattleSim2 battleSim = new BattleSim2(battleCalc.battleData);
                battleSim.simulate();
                calcSet.addResult(battleCalc, battleSim);
            }
        }

    }

    /**
     * Averages the type ratio over every move combination of both species, after inflating each
     * with inflateToAllPossible(true).
     */
    public static float getTypeEfficiencyScoreAllMoves(MonsterData challenger, MonsterData defender)
    {
        List<MonsterData> challengers = challenger.inflateToAllPossible(true);
        List<MonsterData> defenders = defender.inflateToAllPossible(true);

        return getTypeEfficiencyBetweenMonSets(challengers, defenders);
    }

    /**
     * Scores one challenger, with its moves as set, against a ready-made list of defender
     * variants.
     */
    public static float getTypeEfficiencyScoreSingleMove(MonsterData challenger, List<MonsterData> defenders)
    {
        List<MonsterData> challengers = Collections.singletonList(challenger);
        return getTypeEfficiencyBetweenMonSets(challengers, defenders);
    }

    /**
     * For each challenger-defender pair, the ratio is the product of the challenger's two move
     * effectivenesses on the defender, divided by the product of the defender's two on the
     * challenger. The result is the mean over all pairs. Example: 1.25 and 1 against 0.8 and 1
     * gives 1.25 / 0.8 = 1.5625. Every fast and charge move name must resolve through getMoveData,
     * since typeIndex is read from its result directly.
     */
    public static float getTypeEfficiencyBetweenMonSets(List<MonsterData> challengers, List<MonsterData> defenders) {
        float netEfficiency = 0;

        for (MonsterData ch : challengers) {
            // get the move types
            int chFastIdx = Pokedex.sharedInstance.getMoveData(ch.fastAttackName).typeIndex;
            int chChargeIdx = Pokedex.sharedInstance.getMoveData(ch.chargeAttackName).typeIndex;

            for (MonsterData def : defenders) {
                // get the move types
                int defFastIdx = Pokedex.sharedInstance.getMoveData(def.fastAttackName).typeIndex;
                int defChargeIdx = Pokedex.sharedInstance.getMoveData(def.chargeAttackName).typeIndex;


                float efficiency = 1;

                efficiency *= Pokedex.sharedInstance.getAttackEffectiveness(chFastIdx, def.name);
                efficiency *= Pokedex.sharedInstance.getAttackEffectiveness(chChargeIdx, def.name);

                efficiency /= Pokedex.sharedInstance.getAttackEffectiveness(defFastIdx, ch.name);
                efficiency /= Pokedex.sharedInstance.getAttackEffectiveness(defChargeIdx, ch.name);
                netEfficiency += efficiency;
            }
        }

        // An empty challengers or defenders list makes this zero, and the float division then
        // yields NaN.
        int totalBattles = challengers.size() * defenders.size();

        return netEfficiency / totalBattles;
    }

    /**
     * Scores each candidate by its all-moves type ratio against the opponent, then sorts
     * descending when bestToWorst and ascending otherwise. Collections.sort is stable, so equal
     * scores keep candidate order.
     */
    public static List<ScoredData<MonsterData>> getOpponentsInTypeEfficiencyOrder(List<MonsterData> candidates,
                                                         MonsterData opponent,
                                                         boolean bestToWorst)
    {
        List<ScoredData<MonsterData>> pairs = new ArrayList<>();
        for (MonsterData candidate : candidates)
        {
            ScoredData<MonsterData> pair = new ScoredData<>();
            pair.data = candidate;
            pair.sortScore = BattleHelper.getTypeEfficiencyScoreAllMoves(candidate, opponent);
            pairs.add(pair);
        }

        if (bestToWorst)
        {
            Collections.sort(pairs, new Comparator<ScoredData<MonsterData>>() {
                @Override
                public int compare(ScoredData<MonsterData> a, ScoredData<MonsterData>  b) {
                    return a.sortScore > b.sortScore ? -1 : a.sortScore < b.sortScore ? 1 : 0;
                }
            });
        }
        else
        {
            Collections.sort(pairs, new Comparator<ScoredData<MonsterData>>() {
                @Override
                public int compare(ScoredData<MonsterData> a, ScoredData<MonsterData> b) {
                    return a.sortScore > b.sortScore ? 1 : a.sortScore < b.sortScore ? -1 : 0;
                }
            });
        }

        return pairs;
    }



    /**
     * Pairs a value with a primary sortScore and a secondary score2; score2 only matters as the
     * tie-breaker in sort().
     */
    static class ScoredData<T>
    {
        T data;
        double sortScore;
        double score2;
    }


    /**
     * Ranks species, one entry per candidate, by the caller's score, which receives the all-moves
     * type ratio and the max CP from getMaxCP(name). Highest scores come first, via sort().
     */
    static public List<ScoredData<MonsterData>> getOpponentsInOrder(List<MonsterData> candidates,
                                                                               MonsterData opponent,
                                                                               MonsterDataScoreCalculator scoreCalc)
    {
        List<ScoredData<MonsterData>> pairs = new ArrayList<>();
        for (MonsterData candidate : candidates)
        {
            ScoredData<MonsterData> pair = new ScoredData<>();
            pair.data = candidate;
            double typeScore = BattleHelper.getTypeEfficiencyScoreAllMoves(candidate, opponent);
            int maxCp = Pokedex.sharedInstance.getMaxCP(candidate.name);
            pair.sortScore = scoreCalc.getScore(candidate, typeScore, maxCp);
            pairs.add(pair);
        }

        sort(pairs);

        return pairs;
    }

    /**
     * Like getOpponentsInOrder, but each candidate is inflated into its move combinations and each
     * combination is scored separately against all opponent variants, so one species can appear
     * several times.
     */
    public static List<ScoredData<MonsterData>> getOpponentsInOrderPerMove(List<MonsterData> candidates, MonsterData opponent, MonsterDataScoreCalculator scoreCalc)
    {
        List<ScoredData<MonsterData>> pairs = new ArrayList<>();

        // inflate the opponent once for all candidates
        List<MonsterData> inflatedOpponents = opponent.inflateToAllPossible(true);

        for (MonsterData data : candidates)
        {
            List<MonsterData> monWithAllMoves = data.inflateToAllPossible(true);

            for (MonsterData candidate : monWithAllMoves)
            {
                ScoredData<MonsterData> pair = new ScoredData<>();
                pair.data = candidate;
                double typeScore = BattleHelper.getTypeEfficiencyScoreSingleMove(candidate, inflatedOpponents);
                int maxCp = Pokedex.sharedInstance.getMaxCP(candidate.name);
                pair.sortScore = scoreCalc.getScore(candidate, typeScore, maxCp);
                pairs.add(pair);
            }
        }

        sort(pairs);

        return pairs;
    }

    /**
     * Turns a monster, its type ratio and its max possible CP into a sortScore; larger scores rank
     * earlier in sort().
     */
    interface MonsterDataScoreCalculator
    {
        double getScore(MonsterData monster, double typeEfficiency, int maxPossibleCp);
    }

    /**
     * Takes entries from the front of an already sorted list: the first minCount unconditionally,
     * then further ones while the index stays below maxCount and the score passes the threshold.
     * The threshold loop stops at the first failure, so later passing entries are not picked.
     */
    public static <T> List<T> selectOpponents(List<ScoredData<T>> pairs, int minCount, int maxCount, double scoreThreshold, boolean selectHighest)
    {
        List<T> result = new LinkedList<>();

        int i;
        for (i = 0; i < pairs.size() && i < minCount; i++)
        {
            result.add(pairs.get(i).data);
        }

        // For lowest-first lists the bound is inverted: with scoreThreshold 2, entries continue
        // while sortScore is below 0.5, while for highest-first lists they continue while it is
        // above 2. maxCount caps the index, so the minCount entries count toward it.
        if (!selectHighest)
        {
            for (; i < pairs.size() && i < maxCount && pairs.get(i).sortScore < 1.0/scoreThreshold; i++)
            {
                result.add(pairs.get(i).data);
            }
        }
        else
        {
            for (; i < pairs.size() && i < maxCount && pairs.get(i).sortScore > (scoreThreshold); i++)
            {
                result.add(pairs.get(i).data);
            }
        }

        return result;
    }

    static class FindMatchResult
    {
        SortedMap<Integer, BattleCalcSet> calcMap;
        int matchCp;
    }

    /**
     * Sorts in place, descending by sortScore, with ties broken descending by score2; fully equal
     * entries compare as 0 and keep their order.
     */
    public static <T> void sort(List<ScoredData<T>> sortedSet) {
        Collections.sort(sortedSet, new Comparator<ScoredData<T>>() {
            @Override
            public int compare(ScoredData<T> a, ScoredData<T>  b) {
                int i = -1;
                // i starts at -1, meaning a ranks first. It becomes 1 when a scores lower, or ties
                // on sortScore and scores lower on score2, and 0 when both scores tie.
                if (!(a.sortScore > b.sortScore))
                {
                    if (a.sortScore < b.sortScore)
                    {
                        i = 1;
                    }
                    else if (!(a.score2 > b.score2))
                    {
                        i = a.score2 < b.score2 ? 1 : 0;
                    }
                }
                return i;
            }
        });
    }
}
