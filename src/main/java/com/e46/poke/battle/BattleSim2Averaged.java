/*
 * Variant of the simulator that replaces random move delays with fixed ones, random charge choices
 * with an energy threshold, and the effect of a dodge roll on charge damage with its expected
 * value. Tie-breaks, dodge end times and non-gym waiting still draw from the base class's random
 * source, and the base still rolls and counts dodges even though the damage here no longer depends
 * on that roll.
 */
package com.e46.poke.battle;

public class BattleSim2Averaged extends BattleSim2 {
    public BattleSim2Averaged(BattleData battleData) {
        super(battleData);
    }

    @Override
    protected int calculateChargeDamage(double combatStrength, double effectiveDamage, boolean didDodge, double dodgeChance) {
        // E.g. base damage 40 with dodgeChance 0.5 gives ceil((0.5 + 0.125) × 40) = 25 whether or
        // not the roll came up dodged.
        int chargeDamage = (int) Math.floor(0.5 * combatStrength * effectiveDamage) + 1;
        // Expected damage: full when not dodged, a quarter when dodged.
        chargeDamage = (int)Math.ceil(((1 - dodgeChance) + 0.25 * dodgeChance) * chargeDamage);
        return chargeDamage;
    }

    @Override
    protected long getFastMoveDelay(int playerId, int attackNumber) {
        if (_isGymPlayer[playerId]) {
            // The first attacks wait a full turn.
            if (attackNumber < 3) {
                return 1000;
            } else {
                return 2000;
            }

        } else {
            return 150;
        }

    }

    @Override
    protected long getChargeMoveDelay(int playerId) {
        if (_isGymPlayer[playerId]) {
            return 2000;
        } else {
            return 250;
        }
    }

    @Override
    protected boolean chFanciesACharge() {
        boolean fanciesACharge = false;
        // Charges at full energy or once energy covers the charge cost plus one more fast move's
        // gain, e.g. cost 50 and gain 8 need 58; gym status plays no part here.
        if (chEnergy == 100 ||
                chEnergy >= (-_chargeMove[0].energyDelta) + _fastMove[0].energyDelta) {
            fanciesACharge = true;
        }
        return fanciesACharge;
    }

    @Override
    protected boolean defFanciesACharge() {
        boolean fanciesACharge = false;

        if (defEnergy == 100 ||
                defEnergy >= (-_chargeMove[1].energyDelta) + _fastMove[1].energyDelta) {
            fanciesACharge = true;
        }
        return fanciesACharge;
    }
}
