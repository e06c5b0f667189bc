/*
 * Holds one timed action of one side (fast attack, charge attack, pass-through or dodge) with its
 * start and end times in ms and a dodge chance; toString prints side letter, time span and numeric
 * type, and clone copies every field.
 */
package com.e46.poke.battle;

// describes a timed action (fast attack, charge attack, wait or dodge) of one side in the battle.
public class BattleEvent2 {
    public long startTimeMs = 0;
    public long endMs = 0;
    /**
     * Holds one of the four TYPE_ constants below; fast attack by default.
     */
    public int type = TYPE_FAST_ATTACK;
    public static final int TYPE_FAST_ATTACK = 0;
    public static final int TYPE_CHARGE_ATTACK = 1;
    public static final int TYPE_PASSTHROUGH = 2;
    public static final int TYPE_DODGING = 3;
    public boolean isChallengerEvent = true;
    public double dodgeChance = 0.0;

    public BattleEvent2(int type, boolean isChallengerEvent, long startTimeMs, long endMs) {
        this.type = type;
        this.isChallengerEvent = isChallengerEvent;
        this.startTimeMs = startTimeMs;
        this.endMs = endMs;
    }

    public String toString() {
        String s = "";
        s += isChallengerEvent ? "C " : "D ";
        s += startTimeMs + " - " + endMs;
        s += ": " + type;
        return s;
    }

    public BattleEvent2 clone() {
        BattleEvent2 c = new BattleEvent2(type, isChallengerEvent, startTimeMs, endMs);
        // Copied separately because the constructor does not take a dodge chance.
        c.dodgeChance = this.dodgeChance;
        return c;
    }
}
