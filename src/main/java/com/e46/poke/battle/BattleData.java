/*
 * Pairs a challenger and a defender MonsterData with derived per-battle values (move objects,
 * combat strengths, level multipliers) and converts the pair to and from JSON, string maps and an
 * Android Bundle. Only the two monsters travel through these conversions, so an object rebuilt by
 * fromJsonString or fromStringMap has null moves and zero strengths and multipliers until they are
 * set again. cloneSwapped exchanges every challenger field with its defender counterpart, clone
 * copies them unchanged, and stripForTransfer drops the move objects while keeping the monsters.
 */
package com.e46.poke.battle;

import android.os.Bundle;

import com.e46.poke.MonsterData;
import com.e46.poke.MoveData;
import com.e46.poke.MoveDataForBattle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// holds the data we need for battle, and can be serialized to/from json/stringMap
public class BattleData implements Serializable {

    /**
     * Top-level JSON keys; toJson writes all three, but fromJsonString reads only the challenger
     * and defender entries.
     */
    static final String CHALLENGER_KEY = "ch";
    static final String DEFENDER_KEY = "def";
    static final String BATTLE_KEY = "b";

    public MonsterData challenger;
    public MonsterData defender;
    // calculated data:
    public MoveData chFastMove;
    public MoveData chChargeMove;
    public MoveData defFastMove;
    public MoveData defChargeMove;
    /**
     * The battle variants of the moves; BattleCalculation divides each side's average damage by
     * their typeBonus, so they must be set before its type scores are computed.
     */
    public MoveDataForBattle chFastMoveB;
    public MoveDataForBattle chChargeMoveB;
    public MoveDataForBattle defFastMoveB;
    public MoveDataForBattle defChargeMoveB;
    // challenger CP strength multiplier
    public double chCombatStrength = 0;
    // defender CP strength multiplier
    public double defCombatStrength = 0;
    /**
     * Not written by toJson or toStringMap, so these stay 0 in any object built from those
     * formats.
     */
    public double chLevelMultiplier = 0;
    public double defLevelMultiplier = 0;

    // both challenger and defender hardcoded into a battle. 
    public BattleData(MonsterData challenger, MonsterData defender) {
        // Monsters are kept by reference; the derived fields keep their defaults until a caller
        // fills them.
        this.challenger = challenger;
        this.defender = defender;
    }

    // for json serialization

    // generate a json object from challenger and defender data
    public JSONObject toJson() {
        // On a JSONException the stack trace is printed and null is returned instead of a partial
        // object.
        JSONObject jsonObj = new JSONObject();
        try {
            JSONObject chJsonObj = challenger.toJson();
            JSONObject defJsonObj = defender.toJson();
            // The battle entry is always written empty, so readers get no derived values from it.
            JSONObject battleJsonObj = new JSONObject();        // can hold additional battle data
            jsonObj.put(CHALLENGER_KEY, chJsonObj);
            jsonObj.put(DEFENDER_KEY, defJsonObj);
            jsonObj.put(BATTLE_KEY, battleJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObj = null;
        }
        return jsonObj;
    }

    // generate json-formatted string from challenger and defender data
    public String toJsonString() {
        JSONObject chDefJsonObj = this.toJson();
        String str = chDefJsonObj.toString();
        return str;
    }

    // create BattleData from json string
    static public BattleData fromJsonString(String str) {
        BattleData battleData;
        try {
            // getJSONObject throws when a key is missing, so a string lacking either monster makes
            // this method return null.
            JSONObject chDefJsonObj = new JSONObject(str);
            JSONObject chJsonObj = chDefJsonObj.getJSONObject(CHALLENGER_KEY);
            MonsterData challenger = MonsterData.fromJson(chJsonObj);
            JSONObject defJsonObj = chDefJsonObj.getJSONObject(DEFENDER_KEY);
            MonsterData defender = MonsterData.fromJson(defJsonObj);
            battleData = new BattleData(challenger, defender);
        } catch (JSONException e) {
            e.printStackTrace();
            battleData = null;
        }
        return battleData;
    }


    // for string map serialization
    static public BattleData fromStringMap(Map<String, String> map, String chStartStr, String defStartStr) {
        // Both monsters are read from the same map, told apart only by the start string passed for
        // each side.
        MonsterData challenger = MonsterData.fromStringMap(map, chStartStr);
        MonsterData defender = MonsterData.fromStringMap(map, defStartStr);
        BattleData battleData = new BattleData(challenger, defender);
        return battleData;
    }

    public Bundle getAsBundle() {
        Bundle bundle = this.challenger.getAsBundle("Challenger");
        // putAll lets defender entries replace challenger entries with an equal key.
        bundle.putAll(this.defender.getAsBundle("Defender"));
        return bundle;
    }

    public Map<String, String> toStringMap(String chStartStr, String defStartStr, boolean useEstimateHp) {
        Map<String, String> ret = new HashMap<String, String>();
        // Defender entries put later overwrite challenger entries with equal keys, so the two
        // start strings need to differ for both monsters to survive.
        Map<String, String> temp = challenger.toStringMap(chStartStr, useEstimateHp);
        ret.putAll(temp);
        temp = defender.toStringMap(defStartStr, useEstimateHp);
        ret.putAll(temp);
        return ret;
    }

    public BattleData cloneSwapped() {
        // Every challenger field takes its defender value and the reverse, so swapping twice
        // restores the original layout; BattleCalculation.cloneSwapped mirrors its sums to match.
        BattleData chDefData = new BattleData (defender, challenger);
        chDefData.chFastMove = defFastMove;
        chDefData.defFastMove = chFastMove;
        chDefData.chChargeMove = defChargeMove;
        chDefData.defChargeMove = chChargeMove;
        chDefData.chFastMoveB = defFastMoveB;
        chDefData.defFastMoveB = chFastMoveB;
        chDefData.chChargeMoveB = defChargeMoveB;
        chDefData.defChargeMoveB = chChargeMoveB;
        chDefData.chCombatStrength = defCombatStrength;
        chDefData.defCombatStrength = chCombatStrength;
        chDefData.chLevelMultiplier = defLevelMultiplier;        // needed later when simulating
        chDefData.defLevelMultiplier = chLevelMultiplier;
        return chDefData;
    }

    /**
     * Shallow copy: monsters and move objects are shared with the original, only the numeric
     * fields are independent.
     */
    public BattleData clone() {
        BattleData chDefData = new BattleData(challenger, defender);
        chDefData.chFastMove = chFastMove;
        chDefData.defFastMove = defFastMove;
        chDefData.chChargeMove = chChargeMove;
        chDefData.defChargeMove = defChargeMove;
        chDefData.chFastMoveB = chFastMoveB;
        chDefData.defFastMoveB = defFastMoveB;
        chDefData.chChargeMoveB = chChargeMoveB;
        chDefData.defChargeMoveB = defChargeMoveB;
        chDefData.chCombatStrength = chCombatStrength;
        chDefData.defCombatStrength = defCombatStrength;
        chDefData.chLevelMultiplier = chLevelMultiplier;        // needed later when simulating
        chDefData.defLevelMultiplier = defLevelMultiplier;
        return chDefData;
    }

    /**
     * Clears only the eight move references; monsters, combat strengths and level multipliers are
     * kept.
     */
    public void stripForTransfer() {
        this.chFastMove = null;
        this.defFastMove = null;
        this.chChargeMove = null;
        this.defChargeMove = null;
        this.chFastMoveB = null;
        this.defFastMoveB = null;
        this.chChargeMoveB = null;
        this.defChargeMoveB = null;
    }
}
