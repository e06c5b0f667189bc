package com.e46.poke.battle;

import java.io.Serializable;

// holds the complete data for one attacker vs one defender sim run
// method addBattleResult() will add another battle result

public class BattleCalculation implements Serializable {
    // adjust hp in all calcs to be zero when they lose (convenient for some comparisons)
    public boolean adjustToZeroForLoss = false;

    // fights against multiple opponents should add up; method getChallengerWinPercent() will divide by no of calculations
    public double chWinPercentSum = 0;
    // more battle data will be averaged; methods getXyz() will divide each times battle_count. 
    public double battleLengthSum = 0;
    /**
     * Every sum below is divided by this count in the getters; merges and clones must keep them in
     * step.
     */
    long battleCount = 0;
    long battleWithChChargeLengthSum = 0;
    long battleWithDefChargeLengthSum = 0;
    long chRemainingHpSum = 0;
    long defRemainingHpSum = 0;
    long damByChFastSum = 0;
    long damByChChargeSum = 0;
    long damByDefFastSum = 0;
    long damByDefChargeSum = 0;
    long chChargeAttackCountSum = 0;
    long defChargeAttackCountSum = 0;
    long chChargeAttackDodgedSum = 0;
    long defChargeAttackDodgedSum = 0;

    public BattleData battleData;
    public boolean interpretResultSharp = false;
    public double typeScore = 0;
    public double sortScore = 0;
    public double chScore = -1;

    public BattleCalculation(BattleData data) {
        this.battleData = data;
    }

    /**
     * Adds all sums from another calculation of the same matchup; battleData, scores and flags of
     * this object stay as they are.
     */
    public void mergeInPlace(BattleCalculation otherCalc) {
        // merge the otherCalc to this one
        this.battleCount += otherCalc.battleCount;

        this.chWinPercentSum += otherCalc.chWinPercentSum;
        this.battleLengthSum += otherCalc.battleLengthSum;
        this.chRemainingHpSum += otherCalc.chRemainingHpSum;
        this.defRemainingHpSum += otherCalc.defRemainingHpSum;
        this.damByChFastSum += otherCalc.damByChFastSum;
        this.damByChChargeSum += otherCalc.damByChChargeSum;
        this.damByDefFastSum += otherCalc.damByDefFastSum;
        this.damByDefChargeSum += otherCalc.damByDefChargeSum;
        this.chChargeAttackCountSum += otherCalc.chChargeAttackCountSum;
        this.defChargeAttackCountSum += otherCalc.defChargeAttackCountSum;
        this.chChargeAttackDodgedSum += otherCalc.chChargeAttackDodgedSum;
        this.defChargeAttackDodgedSum += otherCalc.defChargeAttackDodgedSum;

        this.battleWithChChargeLengthSum += otherCalc.battleWithChChargeLengthSum;
        this.battleWithDefChargeLengthSum += otherCalc.battleWithDefChargeLengthSum;
    }

    // adds the result data from one battle. 
    public double addBattleResult(BattleSim2 battleResult) {
        battleCount ++;
        battleLengthSum += battleResult.timeMs;
        // TODO: think: this is not a nice place to decide if 0 HP or not
        int chRemainingHp = battleResult.chHp, defRemainingHp = battleResult.defHp;
        double chWinPercent = calcChallengerWinPercent(chRemainingHp, defRemainingHp);
        // With adjustToZeroForLoss, the loser's HP counts as 0 even if the sim left a small rest.
        this.chRemainingHpSum += (adjustToZeroForLoss && chWinPercent == 0.0) ? 0 : chRemainingHp;
        this.defRemainingHpSum += (adjustToZeroForLoss && chWinPercent == 1.0) ? 0 : defRemainingHp;
        this.chWinPercentSum += chWinPercent;
        this.damByChFastSum += battleResult.damByChFast;
        this.damByChChargeSum += battleResult.damByChCharge;
        this.damByDefFastSum += battleResult.damByDefFast;
        this.damByDefChargeSum += battleResult.damByDefCharge;
        this.chChargeAttackCountSum += battleResult.chChargeAttackCount;
        this.defChargeAttackCountSum += battleResult.defChargeAttackCount;
        this.chChargeAttackDodgedSum += battleResult.chChargeAttackCountDodged;
        this.defChargeAttackDodgedSum += battleResult.defChargeAttackCountDodged;
        // Only battles with at least one charge attack add to the length used for the charge
        // frequency.
        if (battleResult.chChargeAttackCount > 0) battleWithChChargeLengthSum += battleResult.timeMs;
        if (battleResult.defChargeAttackCount > 0) battleWithDefChargeLengthSum += battleResult.timeMs;
        
        return chWinPercent;
    }

    // calculates the avg % that this is a challenger win (from 0.0 to 1.0)
    public double getChallengerWinPercent() {
        return battleCount > 0 ? chWinPercentSum / battleCount : 0;
    }

    // the avg. length of a sim run in battle (in ms)
    public int getAvgBattleLength() {
        return battleCount > 0 ? (int)Math.round(battleLengthSum / battleCount) : 0;
    }

    // challenger avg. damage for fast attack
    public long getAvgChFastDamageInBattle() {
        return battleCount > 0 ? Math.round((double) damByChFastSum / battleCount) : 0;
    }
    // challenger avg. damage for charge attack
    public long getAvgChChargeDamageInBattle() {
        return battleCount > 0 ? Math.round((double) damByChChargeSum / battleCount) : 0;
    }
    // defender avg. damage for fast attack
    public long getAvgDefFastDamageInBattle() {
        return battleCount > 0 ? Math.round((double) damByDefFastSum / battleCount) : 0;
    }
    // defender avg. damage for charge attack
    public long getAvgDefChargeDamageInBattle() {
        return battleCount > 0 ? Math.round((double) damByDefChargeSum / battleCount) : 0;
    }
    // the avg. remaining hp, challenger, in a sim battle
    public long getAvgRemainingChHpInBattle() {
        return battleCount > 0 ? Math.round((double) chRemainingHpSum / battleCount) : 0;
    }
    // the avg. remaining hp, defender, in a sim battle
    public long getAvgRemainingDefHpInBattle() {
        return battleCount > 0 ? Math.round((double) defRemainingHpSum / battleCount) : 0;
    }
    // challenger avg. time between charge attacks (in ms), -1 if none
    public long getAvgChChargeFrequency() {
        // Total length of battles with charges divided by charge count; -1 when no charge attack
        // happened.
        return chChargeAttackCountSum == 0 ? -1 : Math.round((double) battleWithChChargeLengthSum / chChargeAttackCountSum);
    }
    // defender avg. time between charge attacks (in ms), -1 if none
    public long getAvgDefChargeFrequency() {
        return defChargeAttackCountSum == 0 ? -1 : Math.round((double) battleWithDefChargeLengthSum / defChargeAttackCountSum);
    }
    // challenger percent of avoided charge attacks (0.0 = no dodge, 1.0 = always dodged)
    public double getChChargeDodgeRatio() {
        // Returns -1, not 0.0, when there were no charge attacks.
        return chChargeAttackCountSum == 0 ? -1 : (double)chChargeAttackDodgedSum / chChargeAttackCountSum;
    }
    // defender percent of avoided charge attacks (0.0 = no dodge, 1.0 = always dodged)
    public double getDefChargeDodgeRatio() {
        return defChargeAttackCountSum == 0 ? -1 : (double)defChargeAttackDodgedSum / defChargeAttackCountSum;
    }
    public long getBattleCount() {
        return battleCount;
    }

    // WINRATE FUNCTIONS
    // calculates what percentage of sims are a challenger win. very simple calculation
    public double calcChallengerWinPercent(int chHp, int defHp) {
        double chWinPercent = 0.0;
        // HP of 1 or less counts as defeated. When both are defeated it is a draw worth 0.5.
        if (chHp > 1 || defHp > 1) {
            if (battleData.defender.isInGym) {
                // Gym defender: the challenger wins only by bringing the defender down.
                chWinPercent = defHp <= 1 ? 1.0 : 0.0;
            } else {
                if (battleData.challenger.isInGym) {
                    // Gym challenger: it wins unless it is itself defeated.
                    chWinPercent = chHp <= 1 ? 0.0 : 1.0;
                } else {
                    // Neither in a gym: both alive counts as a draw, 0.5.
                    chWinPercent = defHp > 1 ? (chHp <= 1 ? 0.0 : 0.5) : 1.0;
                }
            }
        } else {    // both have 0 hp (or maybe less)
            chWinPercent = 0.5;
        }

        return chWinPercent;
    }

    // NEW SCORE
    // calculates a score for the challenger. the higher, the better
    public double getChScore() {
        // -1 means not computed; after stripForTransfer this cache is the only source, since
        // battleData is null.
        if (chScore != -1) return chScore;

        // the core of the calculation - current model
        double chHpScore = (double)getAvgRemainingChHpInBattle() / battleData.challenger.getBattleHp();
        double defHpScore = (double)getAvgRemainingDefHpInBattle() / battleData.defender.getBattleHp();
        // Defender HP lost divided by challenger HP lost. Example: defender keeps 20%, challenger
        // 60%: 0.8/0.4 = 2.0. If the challenger keeps full HP the divisor is 0.
        chScore = (1-defHpScore) / (1-chHpScore);

        return chScore;
    }

    /**
     * Builds the same results seen from the defender's side; adjustToZeroForLoss and cached scores
     * are not copied.
     */
    public BattleCalculation cloneSwapped() {
        BattleCalculation o = new BattleCalculation(battleData.cloneSwapped());    // make sure battleData is updated before
        // Win values per battle are in 0..1, so the other side's sum is the count minus this sum.
        // Example: 10 battles, sum 7 gives 3.
        o.chWinPercentSum = battleCount - this.chWinPercentSum;
        o.battleLengthSum = this.battleLengthSum;
        o.battleCount = this.battleCount;
        o.battleWithChChargeLengthSum = this.battleWithDefChargeLengthSum;
        o.battleWithDefChargeLengthSum = this.battleWithChChargeLengthSum;
        o.chRemainingHpSum = this.defRemainingHpSum;
        o.defRemainingHpSum = this.chRemainingHpSum;
        o.damByChFastSum = this.damByDefFastSum;
        o.damByChChargeSum = this.damByDefChargeSum;
        o.damByDefFastSum = this.damByChFastSum;
        o.damByDefChargeSum = this.damByChChargeSum;
        o.chChargeAttackCountSum = this.defChargeAttackCountSum;
        o.defChargeAttackCountSum = this.chChargeAttackCountSum;
        o.chChargeAttackDodgedSum = this.defChargeAttackDodgedSum;
        o.defChargeAttackDodgedSum = this.chChargeAttackDodgedSum;
        o.interpretResultSharp = this.interpretResultSharp;
        return o;
    }

    public double getChTypeScoreBasedOnDamage() {
        double origChFastMoveDamage = getAvgChFastDamageInBattle();
        double origChChargeMoveDamage = getAvgChChargeDamageInBattle();
        double origDefFastMoveDamage = getAvgDefFastDamageInBattle();
        double origDefChargeMoveDamage = getAvgDefChargeDamageInBattle();
        // Dividing by typeBonus gives damage without the type effect; weighting by typeBonus below
        // then gives the damage-weighted average bonus.
        double chFastMoveDamage = origChFastMoveDamage / battleData.chFastMoveB.typeBonus;
        double chChargeMoveDamage = origChChargeMoveDamage / battleData.chChargeMoveB.typeBonus;
        double defFastMoveDamage = origDefFastMoveDamage / battleData.defFastMoveB.typeBonus;
        double defChargeMoveDamage = origDefChargeMoveDamage / battleData.defChargeMoveB.typeBonus;
        double chTypeBonus = (battleData.chFastMoveB.typeBonus*chFastMoveDamage + battleData.chChargeMoveB.typeBonus*chChargeMoveDamage) / (chFastMoveDamage + chChargeMoveDamage);
        double defTypeBonus = (battleData.defFastMoveB.typeBonus*defFastMoveDamage + battleData.defChargeMoveB.typeBonus*defChargeMoveDamage) / (defFastMoveDamage + defChargeMoveDamage);
        // Ratio of the two average bonuses minus 1, so 0 means even. Example: 1.4 vs 1.0 gives
        // 0.4.
        double typeScore = 1.0/defTypeBonus * chTypeBonus - 1;      // challenger type bonus relative to the defender's
        return typeScore;
    }

    public double getDefTypeScoreBasedOnDamage() {
        double typeScore = getChTypeScoreBasedOnDamage();
        // Inverts the ratio: 0.4 becomes 1/1.4-1, about -0.29.
        typeScore = 1.0/(typeScore + 1) - 1;    // simply reverse the score
        return typeScore;
    }

    public void stripForTransfer() {
        if (battleData != null) {
            // Must run while battleData is still set, since getChScore reads both monsters' battle
            // HP.
            chScore = getChScore(); // keep the score, it can't be calculated without battleData
            battleData = null;
        }
    }
}
