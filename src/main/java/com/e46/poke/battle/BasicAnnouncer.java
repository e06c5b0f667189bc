package com.e46.poke.battle;

/**
 * Decides which battle events get a text line and picks that line, so runs of quick exchanges are
 * summarized instead of narrated one by one.
 */
public class BasicAnnouncer {

    // prepares the battle for a series of announced events
    public void planAnnounce(BattleSim battleSim) {
        // mark battle events to be announced
        final int preferredAnnounceLength = 4;
        final int minAnnounceLength = 3;
        int blockLength = 0;
        // The loop stops before the last event, so a run still open at the end is handled by the
        // check after the loop.
        for (int i=0; i<battleSim.battleEvents.size()-1; i++) {     // skip the last event
            // A run of QuickExchange events is closed either at 4 events, or at 3 when a non-quick
            // event arrives; shorter runs before a special event are not announced.
            if (blockLength >= preferredAnnounceLength || blockLength >= minAnnounceLength && battleSim.battleEvents.get(i).type != BattleEvent.Type.QuickExchange) { // if the block is long enough or any "interesting" event happens, we announce the quick exchanges
                if (i-blockLength >= 0) {       // guard against an invalid index
                    // Marks the first event of the closed run. Example: quick events at 0..3, then
                    // i=4, blockLength=4, so event 0 is announced.
                    battleSim.battleEvents.get(i-blockLength).newAnnounce = true;
                }
                blockLength = 0;
            }
            if (battleSim.battleEvents.get(i).type == BattleEvent.Type.QuickExchange) {
                blockLength ++;
            } else {
                // Special events are always announced and break any run of quick exchanges.
                battleSim.battleEvents.get(i).newAnnounce = true;
                blockLength = 0;
            }
        }
        // A run of at least 3 still open after the loop gets its first event marked; the last
        // event was never counted, so the run ends just before it.
        if (blockLength >= minAnnounceLength && battleSim.battleEvents.size()-1-blockLength >= 0) {
            battleSim.battleEvents.get(battleSim.battleEvents.size()-1-blockLength).newAnnounce = true;
        }
    }

    // returns a string for the event with index eventIdx, or null if the event is not to be announced.
    public String announceEvent(BattleSim battleSim, int eventIdx) {
        // Stays null for events not marked by planAnnounce, so callers must handle null.
        String ret = null;
        BattleEvent e = battleSim.battleEvents.get(eventIdx);
        if (e.newAnnounce) {
            if (e.type == BattleEvent.Type.QuickExchange) {
                // Uniform pick from 0..6; 6 falls to the default line.
                switch((int)(Math.floor(Math.random()*7))) {
                    case 0:
                        ret = battleSim.battleData.challenger.name + " and " + battleSim.battleData.defender.name + " are in close combat!";
                        break;
                    case 1:
                        ret = "The brave monsters attack each other, no mercy";
                        break;
                    case 2:
                        ret = battleSim.battleData.challenger.name + " and " + battleSim.battleData.defender.name + " are all over each other";
                        break;
                    case 3:
                        ret = "Quick attacks from both sides";
                        break;
                    case 4:
                        ret = battleSim.battleData.challenger.name + " hits " + battleSim.battleData.defender.name + "!";
                        break;
                    case 5:
                        ret = battleSim.battleData.defender.name + " hits " + battleSim.battleData.challenger.name + "!";
                        break;
                    default:
                        ret = "The combat goes on";
                }
            } else {
                String cName;
                String dName;

                // The attacker's name goes first: for DefSpecial the defender is the one using the
                // move.
                if (e.type == BattleEvent.Type.ChSpecial) {
                    cName = battleSim.battleData.challenger.name;
                    dName = battleSim.battleData.defender.name;
                } else if (e.type == BattleEvent.Type.DefSpecial) {
                    cName = battleSim.battleData.defender.name;
                    dName = battleSim.battleData.challenger.name;
                } else {
                    // Only reached for types other than the three known ones; returns null.
                    return ret;     // should never happen
                }

                // Uniform pick from 0..4; 4 falls to the default line.
                switch ((int) Math.floor(Math.random()*5)) {
                    case 0:
                        ret = cName + " charges on " + dName + "!";
                        break;
                    case 1:
                        ret = cName + " is attacking with a special move";
                        break;
                    case 2:
                        ret = cName + " delivers a big one";
                        break;
                    case 3:
                        ret = cName + " uses special move";
                        break;
                    default:
                        ret = cName + " pulls out a special move on " + dName;
                        break;
                }
            }
        }
        return ret;
    }

}
