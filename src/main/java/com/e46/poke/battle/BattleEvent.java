package com.e46.poke.battle;

// describes a leg of the battle: a quick exchange of fast attacks or a special attack of one side.
public class BattleEvent {

    public static enum Type {
        QuickExchange,
        ChSpecial,      // challenger special
        DefSpecial      // defender special
    };

    /**
     * Defaults to QuickExchange; planAnnounce groups runs of this type.
     */
    public Type type = Type.QuickExchange;
    public int damageOnCh = 0;
    public int damageOnDef = 0;
    /**
     * Set by BasicAnnouncer.planAnnounce; announceEvent returns text only when it is true.
     */
    public boolean newAnnounce = false;
    public int chStartHp = 0;
    public int defStartHp = 0;

    public BattleEvent() {

    }

    public static BattleEvent create(Type type, int damageOnCh, int damageOnDef) {
        BattleEvent b = new BattleEvent();
        b.type = type;
        b.damageOnCh = damageOnCh;
        b.damageOnDef = damageOnDef;
        return b;
    }
}
