/*
 * Derives hp over a battle from a recorded event list: cacheHps walks the events from the starting
 * hps, and getResult reports the final values.
 */
package com.e46.poke.battle;

import java.util.Vector;

public class BattleSim {

    public Vector<BattleEvent> battleEvents = new Vector<>();
    public BattleData battleData;

    public int finalChHp, finalDefHp;

    public BattleSim(BattleData battleData) {
        this.battleData = battleData;
    }

    /**
     * Events apply in list order and nothing clamps hp, so it can go negative: starting at 100,
     * damage 30 then 80 gives start values 100 and 70 and a final -10.
     */
    public void cacheHps()
    {
        int chHp = battleData.challenger.hp;
        int defHp = battleData.defender.hp;

        for (BattleEvent event : battleEvents)
        {
            event.chStartHp = chHp;
            event.defStartHp = defHp;

            chHp -= event.damageOnCh;
            defHp -= event.damageOnDef;
        }

        finalChHp = chHp;
        finalDefHp = defHp;
    }

    public BattleResult getResult()
    {
        cacheHps();

        BattleResult result = new BattleResult();

            result.chRemainingHp = finalChHp;
            result.defRemainingHp = finalDefHp;
            // battleLength is the number of events.
            result.battleLength = battleEvents.size();

        return result;
    }

}
