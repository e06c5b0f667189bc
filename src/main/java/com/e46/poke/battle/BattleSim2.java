/*
 * Simulates one battle between a challenger and a defender as two timelines of timed events, each
 * side holding one mutable event that is a fast attack, charge attack, dodge or pass-through.
 * simulate resets state through init, then repeatedly applies whichever side's event ends first,
 * advances timeMs to that end, and asks setNextChMove or setNextDefMove to overwrite that side's
 * event with its next action. Applying an event changes hit points, energy, damage totals and
 * counters, and records the hit when battleEvents is set. The two choosers read each other's
 * events and energy, and a dodge chosen by one side is stored as dodgeChance on the other side's
 * charge event, which uses it when the charge lands.
 */
package com.e46.poke.battle;

import com.e46.poke.MoveData;
import com.e46.poke.Random2;

import java.util.Vector;

public class BattleSim2 {

    /**
     * Remaining hit points; simulate stops once either falls to 1 or below, so the final values
     * can be negative after a large hit.
     */
    public int chHp;
    public int defHp;

    /**
     * Created once per simulate call and then rewritten in place by the move choosers rather than
     * replaced.
     */
    public BattleEvent2 currentChEvent;
    public BattleEvent2 currentDefEvent;

    // Energy is positive and capped at 100.
    public int chEnergy = 0;
    public int defEnergy = 0;

    /**
     * Count fast attacks scheduled so far, starting at 1 for the opening attack; the
     * pre-incremented value is passed to getFastMoveDelay as the attack number, so these count
     * scheduled rather than landed attacks.
     */
    public int chFastAttackCount = 0;
    public int defFastAttackCount = 0;

    public int chChargeAttackCount = 0;
    public int defChargeAttackCount = 0;

    /**
     * Charges whose dodge roll succeeded, a subset of the charge attack counts above.
     */
    public int chChargeAttackCountDodged = 0;
    public int defChargeAttackCountDodged = 0;

    /**
     * Simulation clock in milliseconds: the end of the last applied event, and at battle end the
     * end of the other side's event.
     */
    public long timeMs = 0;

    /**
     * Damage totals per side and move kind; dodged charges add only their reduced damage.
     */
    public long damByChFast = 0;
    public long damByChCharge = 0;
    public long damByDefFast = 0;
    public long damByDefCharge = 0;

    /**
     * Private, so subclasses that override the delay and damage methods still rely on it for
     * tie-breaks, dodge end times and pass-through choices.
     */
    private Random2 rand = new Random2();

    // When set before simulate, every hit is added in the order it lands, for replaying the
    // battle; the many simulations behind the calculations leave it null and record nothing.
    public Vector<BattleEvent> battleEvents;

    /**
     * The dodge window opens 700 ms before a charge's damage window and lasts 700 ms, closing as
     * the damage window starts; e.g. a charge starting at 10000 with damageWindowStartMs 3000
     * gives the window [12300, 13000).
     */
    long DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW = -700;
    long DODGE_WINDOW_LENGTH = 700;
    long DODGE_WINDOW_END_RELATIVE_TO_DAMAGE_WINDOW = 0;

    public BattleData battleData;

    // Convenience
    MoveData[] _fastMove;
    /**
     * In every underscore-prefixed array, index 0 is the challenger and 1 the defender, so shared
     * code picks a side with isChallengerEvent ? 0 : 1.
     */
    MoveData[] _chargeMove;
    MoveData chFastMove;
    MoveData defFastMove;
    MoveData chChargeMove;
    MoveData defChargeMove;
    /**
     * Damage per fast hit, fixed for the instance because it depends only on battleData.
     */
    int[] _fastDamage;
    int[] _energyForRecFastDam;

    /**
     * Filled by init from each monster's isInGym flag; it selects the slower gym timings and
     * simpler move choice over the faster ones.
     */
    boolean[] _isGymPlayer;

    /**
     * Fixed charge delays used only by the charge-time estimates.
     */
    long[] _minChargeMoveDelay;

    /**
     * Precomputes per-side move tables and fast damage once; battle state is left to init, so the
     * same instance can run simulate repeatedly on the same battleData.
     */
    public BattleSim2(BattleData battleData) {

        this.battleData = battleData;

        _fastMove = new MoveData[]{
                battleData.chFastMove,
                battleData.defFastMove,
        };

        _chargeMove = new MoveData[]{
                battleData.chChargeMove,
                battleData.defChargeMove,
        };

        chFastMove = battleData.chFastMove;
        defFastMove = battleData.defFastMove;
        chChargeMove = battleData.chChargeMove;
        defChargeMove = battleData.defChargeMove;

        // E.g. combat strength 1.2 and effective damage 10 give floor(6.0) + 1 = 7 per hit, and
        // the receiver then gains ceil(3.5) = 4 energy.
        _fastDamage = new int[]{
                calculateFastDamage(battleData.chCombatStrength, battleData.chFastMoveB.effectiveDamage),
                calculateFastDamage(battleData.defCombatStrength, battleData.defFastMoveB.effectiveDamage),
        };

        // Energy the opponent gains from taking a fast attack.
        _energyForRecFastDam = new int[]{
                (int) Math.ceil(_fastDamage[0] * 0.5),
                (int) Math.ceil(_fastDamage[1] * 0.5),
        };

    }

    /**
     * Resets all per-battle state; it must run before any chooser or delay method, since they read
     * _isGymPlayer, which is filled here.
     */
    private void init() {

        currentChEvent = null;
        currentDefEvent = null;

        chEnergy = 0;
        defEnergy = 0;

        _isGymPlayer = new boolean[]{
                battleData.challenger.isInGym,
                battleData.defender.isInGym
        };

        chHp = battleData.challenger.getBattleHp();
        defHp = battleData.defender.getBattleHp();

        timeMs = 0;

        damByChFast = 0;
        damByChCharge = 0;
        damByDefFast = 0;
        damByDefCharge = 0;

        chFastAttackCount = 0;
        defFastAttackCount = 0;
        chChargeAttackCount = 0;
        defChargeAttackCount = 0;
        chChargeAttackCountDodged = 0;
        defChargeAttackCountDodged = 0;

        // Computed after _isGymPlayer is assigned because getMinChargeMoveDelay reads it.
        _minChargeMoveDelay = new long[] {
                getMinChargeMoveDelay(0),
                getMinChargeMoveDelay(1),
        };
    }

    /**
     * Runs one battle to its end and leaves the results in the public fields. The loop stops when
     * either side's hit points reach 1 or below, or when the next event to apply would end after
     * 99000 ms, leaving both sides standing.
     */
    public void simulate() {

        init();

        // Both opening fast attacks are attack number 1, matching the literal 1 passed to
        // getFastMoveDelay below.
        chFastAttackCount++;
        defFastAttackCount++;

        long chStartTime = timeMs + getFastMoveDelay(0, 1);
        long defStartTime = timeMs + getFastMoveDelay(1, 1);

        currentChEvent = new BattleEvent2(
                BattleEvent2.TYPE_FAST_ATTACK,
                true,
                chStartTime,
                chStartTime + chFastMove.durationMs);

        currentDefEvent = new BattleEvent2(
                BattleEvent2.TYPE_FAST_ATTACK,
                false,
                defStartTime,
                defStartTime + defFastMove.durationMs);

        while (true) {

            // Ties in event end time are broken randomly.
            boolean chIsNext = false;
            // The side whose event ends first acts next; equal end times go to a coin flip so
            // neither side is fixed to act first.
            if (currentChEvent.endMs > currentDefEvent.endMs) {
                chIsNext = false;
            } else if (currentChEvent.endMs == currentDefEvent.endMs) {
                chIsNext = rand.nextBoolean();
            } else {
                chIsNext = true;
            }
            if (chIsNext) {

                // This is the earlier of the two events, so passing 99000 here means neither side
                // has another event inside the time limit.
                if (currentChEvent.endMs > 99000) {
                    break;
                }

                applyChEvent();
                // The chooser below schedules the next move from this moment.
                timeMs = currentChEvent.endMs;

                // The other side's event counts only if its damage window began before this event
                // ended; e.g. an opposing fast move started at 4000 with damageWindowStartMs 500
                // is applied when timeMs is past 4500, otherwise its damage is dropped.
                if (chHp <= 1 || defHp <= 1) {
                    // We're at the end of the battle.
                    // Regardless of who won, we want the def event to finish firing.
                    if (isEventFired(currentDefEvent)) {
                        applyDefEvent();
                    }
                    // The clock moves to the other event's end even when that event did not fire.
                    timeMs = currentDefEvent.endMs;
                    break;
                }

                setNextChMove();

            } else {

                if (currentDefEvent.endMs > 99000) {
                    break;
                }

                applyDefEvent();
                timeMs = currentDefEvent.endMs;

                if (chHp <= 1 || defHp <= 1) {
                    // We're at the end of the battle.
                    // Regardless of who won, we want the ch event to finish firing.
                    if (isEventFired(currentChEvent)) {
                        applyChEvent();
                    }
                    timeMs = currentChEvent.endMs;
                    break;
                }

                setNextDefMove();
            }

        }
    }

    /**
     * True when the event's damage window start lies strictly before timeMs; dodging and
     * pass-through events return false because they deal no damage.
     */
    private boolean isEventFired(BattleEvent2 event) {
        boolean fired = false;
        if (event.type == BattleEvent2.TYPE_FAST_ATTACK) {
            fired = (event.startTimeMs + _fastMove[event.isChallengerEvent ? 0 : 1].damageWindowStartMs < timeMs);
        } else if (event.type == BattleEvent2.TYPE_CHARGE_ATTACK) {
            fired = (event.startTimeMs + _chargeMove[event.isChallengerEvent ? 0 : 1].damageWindowStartMs < timeMs);
        } else {
            fired = false;
        }
        return fired;
    }

    /**
     * Chooses the challenger's next action from timeMs. A gym challenger only picks between charge
     * and fast attack. Otherwise the checks run in order: react to a defender charge by dodging
     * inside its dodge window or by waiting or attacking before it, then possibly wait while the
     * defender can afford a charge, and finally charge or fast attack.
     */
    public void setNextChMove() {

        if (_isGymPlayer[0]) {

            boolean fanciesACharge = chFanciesACharge();

            if (fanciesACharge) {

                long startTime = timeMs + getChargeMoveDelay(0);

                currentChEvent.type = BattleEvent2.TYPE_CHARGE_ATTACK;
                currentChEvent.startTimeMs = startTime;
                currentChEvent.endMs = startTime + _chargeMove[0].durationMs;
                // Cleared so a dodge chance from an earlier charge does not carry over; only the
                // defender's chooser sets it again.
                currentChEvent.dodgeChance = 0;

            } else {

                long startTime = timeMs + getFastMoveDelay(0, ++chFastAttackCount);

                currentChEvent.type = BattleEvent2.TYPE_FAST_ATTACK;
                currentChEvent.startTimeMs = startTime;
                currentChEvent.endMs = startTime + _fastMove[0].durationMs;

            }
        } else {

            // The defender is charging; where timeMs falls relative to that charge's dodge window
            // decides the reaction.
            if (currentDefEvent.type == BattleEvent2.TYPE_CHARGE_ATTACK) {

                long dodgeWindowStart = currentDefEvent.startTimeMs + _chargeMove[1].damageWindowStartMs + DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
                // E.g. window [12300, 13000) and timeMs 12500 leave 500 ms, a dodge chance of
                // 500/1024 ≈ 0.49; a flashMissChance of 0.2 scales it to about 0.39.
                if (timeMs >= dodgeWindowStart && timeMs < dodgeWindowStart + DODGE_WINDOW_LENGTH) {
                    // Use dodge.
                    long remainingDodgeMillis = dodgeWindowStart + DODGE_WINDOW_LENGTH - timeMs;
                    // Written into the defender's charge event, which applyDefEvent rolls against;
                    // an earlier dodge within the window gives a higher chance.
                    currentDefEvent.dodgeChance = remainingDodgeMillis / 1024.0;
                    if (_chargeMove[1].flashMissChance != 0) {
                        currentDefEvent.dodgeChance *= (1.0f - _chargeMove[1].flashMissChance);
                    }

                    // Dodge ends a random time after the dodge window closes.
                    long dodgeEndTime = dodgeWindowStart + DODGE_WINDOW_LENGTH + rand.next9Bits() + 1;
                    // Applying a dodging event changes nothing, so it only keeps the challenger
                    // busy until a random moment after the dodge window closes.
                    currentChEvent.type = BattleEvent2.TYPE_DODGING;
                    currentChEvent.startTimeMs = dodgeEndTime - 500;
                    currentChEvent.endMs = dodgeEndTime;
                    return;
                } else if (timeMs > currentDefEvent.startTimeMs && timeMs < dodgeWindowStart) {
                    // Either pass through or fast attack.
                    if (dodgeWindowStart - timeMs <= _fastMove[0].durationMs + 300 &&
                            (timeMs - currentDefEvent.startTimeMs >= _fastMove[0].durationMs || !rand.nextBoolean())) {
                        // Passes through when the dodge window is at most one fast move plus 300
                        // ms away and either a fast-move duration has already passed since the
                        // charge began or a coin flip allows it; e.g. fast move 1000 ms and window
                        // 1200 ms away satisfy 1200 <= 1300, and the wait ends at the later of the
                        // window start and now + 300.
                        currentChEvent.type = BattleEvent2.TYPE_PASSTHROUGH;
                        currentChEvent.startTimeMs = timeMs;
                        currentChEvent.endMs = Math.max(dodgeWindowStart, timeMs + 300);
                        return;
                    } else {

                        long startTime = timeMs + getFastMoveDelay(0, ++chFastAttackCount);

                        currentChEvent.type = BattleEvent2.TYPE_FAST_ATTACK;
                        currentChEvent.startTimeMs = startTime;
                        currentChEvent.endMs = startTime + _fastMove[0].durationMs;
                        // Returning here skips the energy-wait and charge checks below.
                        return;
                    }

                }
            }


            // Opponent has energy for a charge: sometimes wait it out.
            if (defEnergy >= -_chargeMove[1].energyDelta) {
                // While the defender can afford its charge, a zero from next3Bits makes the
                // challenger wait until just past the defender event's start if it has not begun,
                // else just past its end, so the next choice sees that event under way.
                if (rand.next3Bits() == 0) {
                    if (timeMs < currentDefEvent.startTimeMs) {
                        currentChEvent.type = BattleEvent2.TYPE_PASSTHROUGH;
                        currentChEvent.startTimeMs = timeMs;
                        currentChEvent.endMs = currentDefEvent.startTimeMs + 1;
                        return;
                    } else {
                        currentChEvent.type = BattleEvent2.TYPE_PASSTHROUGH;
                        currentChEvent.startTimeMs = timeMs;
                        currentChEvent.endMs = currentDefEvent.endMs + 1;
                        return;
                    }
                }
            }

            // Reached when no dodge, pre-dodge action or wait was chosen.
            boolean fanciesACharge = chFanciesACharge();

            if (fanciesACharge) {

                long startTime = timeMs + getChargeMoveDelay(0);

                currentChEvent.type = BattleEvent2.TYPE_CHARGE_ATTACK;
                currentChEvent.startTimeMs = startTime;
                currentChEvent.endMs = startTime + _chargeMove[0].durationMs;
                currentChEvent.dodgeChance = 0;

            } else {

                long startTime = timeMs + getFastMoveDelay(0, ++chFastAttackCount);

                currentChEvent.type = BattleEvent2.TYPE_FAST_ATTACK;
                currentChEvent.startTimeMs = startTime;
                currentChEvent.endMs = startTime + _fastMove[0].durationMs;

            }
        }
    }

    /**
     * Mirrors setNextChMove with the sides swapped: it reads the challenger's event and energy and
     * writes any dodge chance into the challenger's charge event.
     */
    public void setNextDefMove() {

        if (_isGymPlayer[1]) {


            boolean fanciesACharge = defFanciesACharge();

            if (fanciesACharge) {

                long startTime = timeMs + getChargeMoveDelay(1);

                currentDefEvent.type = BattleEvent2.TYPE_CHARGE_ATTACK;
                currentDefEvent.startTimeMs = startTime;
                currentDefEvent.endMs = startTime + _chargeMove[1].durationMs;
                // Reset here; setNextChMove's dodge branch sets it again if the challenger dodges
                // this charge.
                currentDefEvent.dodgeChance = 0;

            } else {

                long startTime = timeMs + getFastMoveDelay(1, ++defFastAttackCount);

                currentDefEvent.type = BattleEvent2.TYPE_FAST_ATTACK;
                currentDefEvent.startTimeMs = startTime;
                currentDefEvent.endMs = startTime + _fastMove[1].durationMs;

            }
        } else {

            if (currentChEvent.type == BattleEvent2.TYPE_CHARGE_ATTACK) {

                long dodgeWindowStart = currentChEvent.startTimeMs + _chargeMove[0].damageWindowStartMs + DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
                if (timeMs >= dodgeWindowStart && timeMs < dodgeWindowStart + DODGE_WINDOW_LENGTH) {
                    // Use dodge.
                    long remainingDodgeMillis = dodgeWindowStart + DODGE_WINDOW_LENGTH - timeMs;
                    // Stored on the challenger's charge so applyChEvent rolls the dodge when that
                    // charge lands.
                    currentChEvent.dodgeChance = remainingDodgeMillis / 1024.0;
                    if (_chargeMove[0].flashMissChance != 0) {
                        currentChEvent.dodgeChance *= (1.0f - _chargeMove[0].flashMissChance);
                    }

                    // Dodge ends a random time after the dodge window closes.
                    long dodgeEndTime = dodgeWindowStart + DODGE_WINDOW_LENGTH + rand.next9Bits() + 1;
                    currentDefEvent.type = BattleEvent2.TYPE_DODGING;
                    currentDefEvent.startTimeMs = dodgeEndTime - 500;
                    currentDefEvent.endMs = dodgeEndTime;
                    return;
                } else if (timeMs > currentChEvent.startTimeMs && timeMs < dodgeWindowStart) {
                    // Either pass through or fast attack.
                    if (dodgeWindowStart - timeMs <= _fastMove[1].durationMs + 300 &&
                            (timeMs - currentChEvent.startTimeMs >= _fastMove[1].durationMs || !rand.nextBoolean())) {
                        currentDefEvent.type = BattleEvent2.TYPE_PASSTHROUGH;
                        currentDefEvent.startTimeMs = timeMs;
                        currentDefEvent.endMs = Math.max(dodgeWindowStart, timeMs + 300);
                        return;
                    } else {

                        long startTime = timeMs + getFastMoveDelay(1, ++defFastAttackCount);

                        currentDefEvent.type = BattleEvent2.TYPE_FAST_ATTACK;
                        currentDefEvent.startTimeMs = startTime;
                        currentDefEvent.endMs = startTime + _fastMove[1].durationMs;
                        return;
                    }

                }
            }


            // Opponent has energy for a charge: sometimes wait it out.
            if (chEnergy >= -_chargeMove[0].energyDelta) {
                // Same waiting rule as for the challenger, keyed on the challenger's energy and
                // event times.
                if (rand.next3Bits() == 0) {
                    if (timeMs < currentChEvent.startTimeMs) {
                        currentDefEvent.type = BattleEvent2.TYPE_PASSTHROUGH;
                        currentDefEvent.startTimeMs = timeMs;
                        currentDefEvent.endMs = currentChEvent.startTimeMs + 1;
                        return;
                    } else {
                        currentDefEvent.type = BattleEvent2.TYPE_PASSTHROUGH;
                        currentDefEvent.startTimeMs = timeMs;
                        currentDefEvent.endMs = currentChEvent.endMs + 1;
                        return;
                    }
                }
            }

            boolean fanciesACharge = defFanciesACharge();

            if (fanciesACharge) {

                long startTime = timeMs + getChargeMoveDelay(1);

                currentDefEvent.type = BattleEvent2.TYPE_CHARGE_ATTACK;
                currentDefEvent.startTimeMs = startTime;
                currentDefEvent.endMs = startTime + _chargeMove[1].durationMs;
                currentDefEvent.dodgeChance = 0;

            } else {

                long startTime = timeMs + getFastMoveDelay(1, ++defFastAttackCount);

                currentDefEvent.type = BattleEvent2.TYPE_FAST_ATTACK;
                currentDefEvent.startTimeMs = startTime;
                currentDefEvent.endMs = startTime + _fastMove[1].durationMs;

            }
        }
    }

    /**
     * Returns false unless chEnergy covers the charge cost, the negated energyDelta (e.g. 50 for
     * -50). With enough energy, a non-gym challenger charges for sure at 100 and otherwise on a
     * coin flip; a gym challenger uses the coin flip even at 100.
     */
    protected boolean chFanciesACharge() {
        boolean fanciesACharge = false;
        if (!_isGymPlayer[0]) {

            if (chEnergy >= -_chargeMove[0].energyDelta) {
                fanciesACharge = (chEnergy == 100) ? true : rand.nextBoolean();
            }

        } else {
            if (chEnergy >= -_chargeMove[0].energyDelta) {
                fanciesACharge = rand.nextBoolean();
            }
        }
        return fanciesACharge;
    }

    /**
     * Same rule for the defender; the initial true is overwritten on every path.
     */
    protected boolean defFanciesACharge() {
        boolean fanciesACharge = true;
        if (!_isGymPlayer[1]) {

            if (defEnergy >= -_chargeMove[1].energyDelta) {
                fanciesACharge = (defEnergy == 100) ? true : rand.nextBoolean();
            } else {
                fanciesACharge = false;
            }

        } else {
            if (defEnergy >= -_chargeMove[1].energyDelta) {
                fanciesACharge = rand.nextBoolean();
            } else {
                fanciesACharge = false;
            }
        }
        return fanciesACharge;
    }

    /**
     * Estimates when the defender's next charge opens its dodge window, or returns -1 when none is
     * expected. A started charge whose window is still ahead returns that window start; an
     * unstarted scheduled charge returns its window start if energy allows and a coin flip agrees.
     * Otherwise it adds the current move's energyDelta (the charge move's for any non-fast event)
     * and, above the charge cost and on a coin flip, returns end + minimum delay +
     * damageWindowStartMs - 700, e.g. 5000 + 100 + 3000 - 700 = 7400.
     */
    public long estimateNextDefChargeTime() {

        if (currentDefEvent.type == BattleEvent2.TYPE_CHARGE_ATTACK) {
            if (timeMs > currentDefEvent.startTimeMs) { // Otherwise, this charge is in the future.
                long damageWindowStart = currentDefEvent.startTimeMs + _chargeMove[1].damageWindowStartMs;
                if (damageWindowStart + DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW > timeMs) {
                    return damageWindowStart + DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
                }
            } else {
                if (defEnergy >= -_chargeMove[1].energyDelta && rand.nextBoolean()) {
                    return currentDefEvent.startTimeMs + _chargeMove[1].damageWindowStartMs +
                            DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
                }
            }

            // Else, do the fan check.
        }

        MoveData move = (currentDefEvent.type == BattleEvent2.TYPE_FAST_ATTACK) ? _fastMove[1] : _chargeMove[1];
        double estimatedEnergy = defEnergy + move.energyDelta;
        boolean expectingACharge = false;
        if (estimatedEnergy > -_chargeMove[1].energyDelta && rand.nextBoolean()) {
            expectingACharge = true;
        }

        long estMinFinishTime = -1;
        if (expectingACharge) {
            estMinFinishTime = currentDefEvent.endMs + _minChargeMoveDelay[1] + _chargeMove[1].damageWindowStartMs +
                    DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
        }

        return estMinFinishTime;
    }

    /**
     * Challenger counterpart; any current charge whose dodge window still lies ahead of timeMs
     * returns that window start, without the started/unstarted split or coin flip used for the
     * defender.
     */
    public long estimateNextChChargeTime() {

        if (currentChEvent.type == BattleEvent2.TYPE_CHARGE_ATTACK) {
                long damageWindowStart = currentChEvent.startTimeMs + _chargeMove[0].damageWindowStartMs;
                if (damageWindowStart + DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW > timeMs) {
                    return damageWindowStart + DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
                }

            // Else, do the fan check.
        }

        MoveData move = (currentChEvent.type == BattleEvent2.TYPE_FAST_ATTACK) ? _fastMove[0] : _chargeMove[0];
        double estimatedChEnergy = chEnergy + move.energyDelta;
        boolean expectingACharge = false;
        if (estimatedChEnergy > -_chargeMove[0].energyDelta && rand.nextBoolean()) {
            expectingACharge = true;
        }

        long estMinFinishTime = -1;
        if (expectingACharge) {
            estMinFinishTime = currentChEvent.endMs + _minChargeMoveDelay[0] + _chargeMove[0].damageWindowStartMs +
                    DODGE_WINDOW_START_RELATIVE_TO_DAMAGE_WINDOW;
        }

        return estMinFinishTime;
    }

    /**
     * Appends a replay entry only when battleEvents is set; the two damage arguments are the
     * amounts dealt to the challenger and to the defender.
     */
    private void record(BattleEvent.Type type, int damageOnCh, int damageOnDef) {
        if (battleEvents != null) {
            battleEvents.add(BattleEvent.create(type, damageOnCh, damageOnDef));
        }
    }

    /**
     * Applies the challenger's current event at its end. A fast attack hits the defender, adds the
     * move's energyDelta to the challenger and gives the defender half the damage rounded up, both
     * capped at 100. A charge rolls the dodge, spends its energy cost without going below 0 and
     * gives the defender half the damage dealt, capped at 100.
     */
    void applyChEvent() {
        switch(currentChEvent.type) {
            case BattleEvent2.TYPE_FAST_ATTACK:
                defHp -= _fastDamage[0];
                damByChFast += _fastDamage[0];
                record(BattleEvent.Type.QuickExchange, 0, _fastDamage[0]);
                chEnergy += _fastMove[0].energyDelta;
                if (chEnergy > 100) {
                    chEnergy = 100;
                }
                defEnergy += _energyForRecFastDam[0];
                if (defEnergy > 100) {
                    defEnergy = 100;
                }

                break;
            case BattleEvent2.TYPE_CHARGE_ATTACK:

                chChargeAttackCount++;
                // dodgeChance is nonzero only if the defender's chooser took the dodge branch
                // during this charge, so undodged charges roll against 0.
                boolean isDodged = rand.testForChance(currentChEvent.dodgeChance);
                if (isDodged) {
                    chChargeAttackCountDodged++;
                }
                int damage = calculateChargeDamage(
                        battleData.chCombatStrength,
                        battleData.chChargeMoveB.effectiveDamage,
                        isDodged,
                        currentChEvent.dodgeChance);
                defHp -= damage;
                damByChCharge += damage;
                record(BattleEvent.Type.ChSpecial, 0, damage);

                chEnergy = Math.max(0, chEnergy + _chargeMove[0].energyDelta);
                // E.g. a dodged hit of 11 gives the defender ceil(5.5) = 6 energy.
                defEnergy = Math.min(100, defEnergy + (int) Math.ceil(0.5 * damage));
                break;
            case BattleEvent2.TYPE_PASSTHROUGH:
                // Nothing to do.
                break;
            case BattleEvent2.TYPE_DODGING:
                // Nothing to do.
                break;
            default:
                break;
        }
    }

    /**
     * Defender counterpart with the same rules; the fast case clamps with Math.min rather than if
     * statements, to the same effect.
     */
    void applyDefEvent() {
        switch(currentDefEvent.type) {
            case BattleEvent2.TYPE_FAST_ATTACK:

                chHp -= _fastDamage[1];
                damByDefFast += _fastDamage[1];
                record(BattleEvent.Type.QuickExchange, _fastDamage[1], 0);
                defEnergy = Math.min(100, defEnergy + _fastMove[1].energyDelta);
                chEnergy = Math.min(100, chEnergy + _energyForRecFastDam[1]);
                break;
            case BattleEvent2.TYPE_CHARGE_ATTACK:

                defChargeAttackCount++;
                boolean isDodged = rand.testForChance(currentDefEvent.dodgeChance);
                if (isDodged) {
                    defChargeAttackCountDodged++;
                }
                int damage = calculateChargeDamage(
                        battleData.defCombatStrength,
                        battleData.defChargeMoveB.effectiveDamage,
                        isDodged,
                        currentDefEvent.dodgeChance);
                chHp -= damage;
                damByDefCharge += damage;
                record(BattleEvent.Type.DefSpecial, damage, 0);

                defEnergy = Math.max(0, defEnergy + _chargeMove[1].energyDelta);
                chEnergy = Math.min(100, chEnergy + (int) Math.ceil(0.5 * damage));
                break;
            case BattleEvent2.TYPE_PASSTHROUGH:
                // Nothing to do.
                break;
            case BattleEvent2.TYPE_DODGING:
                // Nothing to do.
                break;
            default:
                break;
        }
    }

    /**
     * Flooring then adding 1 makes each hit deal at least 1 when the product is non-negative.
     */
    protected int calculateFastDamage(double combatStrength, double effectiveDamage) {
        return (int) (Math.floor(0.5 * combatStrength * effectiveDamage) + 1);
    }

    /**
     * A dodge cuts the hit to a quarter rounded up, e.g. 41 becomes ceil(10.25) = 11; dodgeChance
     * is ignored here, while BattleSim2Averaged's override uses it.
     */
    protected int calculateChargeDamage(double combatStrength, double effectiveDamage,
                                        boolean didDodge, double dodgeChance) {
        int chargeDamage = (int) Math.floor(0.5 * combatStrength * effectiveDamage) + 1;
        if (didDodge) {
            // A dodged charge deals a quarter of its damage.
            chargeDamage = (int)Math.ceil(0.25 * chargeDamage);

        }
        return chargeDamage;
    }

    /**
     * Pause before a fast move starts. Gym sides wait 1000 ms for attack numbers 1 and 2, the
     * opening attack and the next one scheduled, then 1488 plus next10Bits; other sides wait 22
     * plus next8Bits.
     */
    protected long getFastMoveDelay(int playerId, int attackNumber) {
        if (_isGymPlayer[playerId]) {
            // The first attacks wait a full turn.
            if (attackNumber < 3) {
                return 1000;
            } else {
                return 1488 + rand.next10Bits();
            }

        } else {
            return 22 + rand.next8Bits();
        }

    }

    /**
     * Pause before a charge starts: 1488 plus next10Bits for gym sides, 122 plus next8Bits
     * otherwise.
     */
    protected long getChargeMoveDelay(int playerId) {
        if (_isGymPlayer[playerId]) {
            return 1488 + rand.next10Bits();
        } else {
            return 122 + rand.next8Bits();
        }
    }

    /**
     * Fixed charge delays for the estimates: 1500 ms for gym sides, 100 ms otherwise.
     */
    protected long getMinChargeMoveDelay(int playerId) {
        return (_isGymPlayer[playerId]) ? 1500 : 100;
    }

}
