/*
 * Holds one Pokemon as entered or read: name, CP, HP, moves and gym flag, plus an error and a
 * phase for each stat. Candidate setters let a higher phase overwrite an earlier guess, while the
 * valid setters fix a value and reset its phase to 0. The object converts to and from JSON, a
 * prefixed string map whose moves are Pokedex ids, and a prefixed Bundle. inflateToAllPossible
 * expands an unset name or unset moves into concrete copies built from the Pokedex movesets.
 */
package com.e46.poke;

import android.os.Bundle;
import android.text.TextUtils;

import com.e46.poke.battle.BattleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonsterData implements Serializable {

    /**
     * Sentinel move name. The code compares it with ==, so a move field must hold this same String
     * object to count as a request to optimize.
     */
    public static String BEST_MOVE = "Find best moves";

    public String name;
    public String nameError = null;
    /**
     * Phase of the current name guess; it is 0 at construction and after setNameValid.
     */
    public int namePhase = 0;

    public int cp = 0;
    public String cpError = null;
    public int cpPhase = 0;

    public int hp = 0;
    public String hpError = null;
    public int hpPhase = 0;
    /**
     * When true, hp is a guess, and toJson and non-estimating toStringMap leave hp out.
     */
    public boolean hpEstimated = false;

    public String fastAttackName = null;
    public String chargeAttackName = null;

    public PokeIV iv = null;
    public boolean isInGym = false;

    public MonsterData() {
        name = "Unknown";
    }

    public MonsterData(String name, int cp, int hp) {
        this.name = name;
        this.cp = cp;
        this.hp = hp;
    }

    /**
     * CP is the Pokedex maximum for this level and IV. hp stays 0, and the iv argument is not
     * stored in the iv field.
     */
    public MonsterData(String name, double level, PokeIV iv, boolean isInGym) {
        this(name, Pokedex.sharedInstance.getMaxCPForPokeLevel(name, level, iv), 0);
        this.isInGym = isInGym;
    }

    /**
     * Copies name, CP, HP, moves, gym flag and hpEstimated; iv, errors and phases stay at their
     * defaults.
     */
    public MonsterData clone() {
        MonsterData copy = new MonsterData();
        copy.name = name;
        copy.cp = cp;
        copy.hp = hp;
        copy.fastAttackName = fastAttackName;
        copy.chargeAttackName = chargeAttackName;
        copy.isInGym = isInGym;
        copy.hpEstimated = hpEstimated;

        return copy;
    }

    /**
     * HP is not checked, so a monster with hp 0 can still be valid.
     */
    public boolean isValid() {
        return nameError == null &&
                cpError == null &&
                hpError == null &&
                !"Unknown".equals(this.name) &&
                this.cp != 0;
    }

    public boolean isNameValid() {
        return nameError == null &&
                !"Unknown".equals(this.name);
    }

    public void setNameValid(String name) {
        this.name = name;
        nameError = null;
        namePhase = 0;
    }

    public void setNameCandidate(String name, int phase, String nameError) {
        // Only a strictly higher phase replaces the guess. After a phase 2 candidate, a phase 1 or
        // 2 candidate is ignored. After setNameValid, any candidate with phase 1 or more replaces
        // the name.
        if (phase > namePhase) {
            this.name = name;
            this.nameError = nameError;
            this.namePhase = phase;
        }
    }

    public void setCpValid(int cp) {
        this.cp = cp;
        cpError = null;
        cpPhase = 0;
    }

    public void setCpCandidate(int cp, int phase, String cpError) {
        if (phase > cpPhase) {
            this.cp = cp;
            this.cpError = cpError;
            this.cpPhase = phase;
        }
    }

    public void setHpValid(int hp) {
        this.hp = hp;
        hpError = null;
        hpPhase = 0;
        hpEstimated = false;
    }

    public void setHpCandidate(int hp, int phase, String hpError) {
        if (phase > hpPhase) {
            this.hp = hp;
            this.hpError = hpError;
            this.hpPhase = phase;
            // A read HP candidate clears the estimate flag, so that HP is serialized again.
            hpEstimated = false;
        }
    }

    public int getBattleHp() {
        // With isInGym set, hp 120 gives 240.
        return (this.isInGym) ? hp * 2 : hp;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", name);
            result.put("cp", cp);
            // Unknown or estimated HP is left out, so fromJson reads it back as 0. For example, hp
            // 0 with only a fast move gives {"name":..,"cp":300,"fm":..}.
            if (hp != 0 && !hpEstimated) result.put("hp", hp);
            if (fastAttackName != null) result.put("fm", fastAttackName);
            if (chargeAttackName != null) result.put("cm", chargeAttackName);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public String toJsonString() {
        JSONObject monsterJson = toJson();
        return monsterJson.toString();
    }

    public static MonsterData fromJsonString(String jsonString) {
        MonsterData result;
        try {
            JSONObject json = new JSONObject(jsonString);
            result = MonsterData.fromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Reverses toStringMap. With prefix "a" it reads "aname", "acp", and the optional "ahp", "afa"
     * and "aca", turning move ids back into names through the Pokedex. A missing or non-numeric cp
     * throws NumberFormatException.
     */
    public static MonsterData fromStringMap(Map<String, String> stringMap, String typePrefix) {
        MonsterData monster = new MonsterData();
        monster.name = stringMap.get(typePrefix + "name");
        String cp = stringMap.get(typePrefix + "cp");
        monster.cp = Integer.parseInt(cp);

        String hp = stringMap.get(typePrefix + "hp");
        if (hp != null) monster.hp = Integer.parseInt(hp);

        if (stringMap.containsKey(typePrefix + "fa")) {
            String fa = stringMap.get(typePrefix + "fa");
            monster.fastAttackName = Pokedex.sharedInstance.getMoveDataByIndex(Integer.parseInt(fa)).name;
        }

        if (stringMap.containsKey(typePrefix + "ca")) {
            String ca = stringMap.get(typePrefix + "ca");
            monster.chargeAttackName = Pokedex.sharedInstance.getMoveDataByIndex(Integer.parseInt(ca)).name;
        }

        return monster;
    }

    public static MonsterData fromJson(JSONObject json) {
        MonsterData result;
        try {
            String name = json.getString("name");
            int cp = json.getInt("cp");
            int hp = 0;
            if (json.has("hp")) hp =json.getInt("hp");
            result = new MonsterData(name, cp, hp);
            if (json.has("fm")) result.fastAttackName = json.getString("fm");
            if (json.has("cm")) result.chargeAttackName = json.getString("cm");
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public Bundle getAsBundle(String prefix) {
        Bundle params = new Bundle();
        params.putString(prefix + "PokeName", name);
        params.putLong(prefix + "PokeCP", cp);
        params.putLong(prefix + "PokeHP", hp);
        if (fastAttackName != null)
            params.putString(prefix + "PokeFastAttack", fastAttackName);
        else
            params.putString(prefix + "PokeFastAttack", "Not specified");

        if (chargeAttackName != null)
            params.putString(prefix + "PokeChargeAttack", chargeAttackName);
        else
            params.putString(prefix + "PokeChargeAttack", "Not specified");

        // Example: nameError "bad name" and hpError "bad hp" give "bad name, bad hp, ", which is
        // trimmed below to "bad name, bad hp". The ErrorMsg key carries no prefix.
        String errorMsg = "";
        if (nameError != null) errorMsg += nameError + ", ";
        if (cpError != null) errorMsg += cpError + ", ";
        if (hpError != null) errorMsg += hpError + ", ";

        if (errorMsg != "") {
            // strip the trailing ", "
            errorMsg = errorMsg.substring(0, errorMsg.length() - 2);
            params.putString("ErrorMsg", errorMsg);
        }

        return params;
    }

    /**
     * When useEstimateHp is true an HP is always sent, estimated via BattleHelper if hp is 0;
     * otherwise unknown or estimated HP is left out.
     */
    public Map<String, String> toStringMap(String typePrefix, boolean useEstimateHp) {
        Map<String, String> dictionary = new HashMap<>();
        dictionary.put(typePrefix + "name", name);
        dictionary.put(typePrefix + "cp", String.valueOf(cp));
        if (useEstimateHp) {
            if (hp != 0) {
                dictionary.put(typePrefix + "hp", String.valueOf(hp));
            } else {
                // The estimate is used only when hp is 0; a nonzero hp is sent even if hpEstimated
                // is set.
                dictionary.put(typePrefix + "hp", String.valueOf(BattleHelper.estimateHp(this)));
            }

        } else {
            if (hp != 0 && !hpEstimated) dictionary.put(typePrefix + "hp", String.valueOf(hp));
        }


        if (fastAttackName != null) {
            // Moves travel as Pokedex ids so that fromStringMap can look them up by index.
            int faIndex = Pokedex.sharedInstance.getAttackIdForName(fastAttackName);
            dictionary.put(typePrefix + "fa", String.valueOf(faIndex));
        }

        if (chargeAttackName != null) {
            int caIndex = Pokedex.sharedInstance.getAttackIdForName(chargeAttackName);

            dictionary.put(typePrefix + "ca", String.valueOf(caIndex));

        }

        return dictionary;
    }

    /**
     * Example: fast "Tackle" with no charge move gives "Tackle\nTesting all charge moves".
     */
    public String getSingleLineMoveString() {
        String singleLine;
        if (fastAttackName == null && chargeAttackName == null) {
            singleLine = "Testing all moves";
        } else {
            singleLine = "";
            singleLine += (fastAttackName == null ? "Testing all fast moves" : fastAttackName);
            singleLine += "\n";
            singleLine += (chargeAttackName == null ? "Testing all charge moves" : chargeAttackName);
        }

        return singleLine;
    }

    public List<MonsterData> inflateToAllPossible(boolean includeLegacy) {
        // Passes allowNotLearnable as false, so only learnable movesets pass the filter, apart
        // from the extra requested pair added at the end.
        return inflateToAllPossible(false, includeLegacy);
    }

    /**
     * A null name expands to every Pokemon and a null or BEST_MOVE move to every learnable one.
     */
    public List<MonsterData> inflateToAllPossible(boolean allowNotLearnable, boolean includeLegacy) {
        List<MonsterData> allMonsters = new ArrayList<>();
        String[] possibleNames;
        if (name == null) {
            possibleNames = Pokedex.sharedInstance.getAllPokeNames();
        } else {
            possibleNames = new String[1];
            possibleNames[0] = name;
        }

        for (String pokeName : possibleNames) {
            MovesetSet possibleMoves = Pokedex.sharedInstance.getMovesForPoke(pokeName, includeLegacy);
            // A move counts as covered when some learnable moveset of this Pokemon uses it; an
            // unset move counts as covered.
            boolean fastMoveCovered = fastAttackName == null;
            if (fastAttackName != null) {
                for (Moveset fullSet : possibleMoves.moves) {
                    if (fastAttackName.equals(fullSet.fastAttackName)) fastMoveCovered = true;
                }
            }

            boolean chargeMoveCovered = chargeAttackName == null;
            if (chargeAttackName != null) {
                for (Moveset fullSet : possibleMoves.moves) {
                    if (chargeAttackName.equals(fullSet.chargeAttackName)) chargeMoveCovered = true;
                }
            }

            boolean exactMovesetCovered = false;
            for (Moveset fullSet : possibleMoves.moves) {

                // A set move filters by name only when it is covered; an uncovered or BEST_MOVE
                // move lets every moveset through on its side. Example: with movesets A/X, A/Y and
                // B/X and a request for A/Z, Z is uncovered, so the charge side is open and the
                // fast side keeps A, giving A/X and A/Y.
                if (allowNotLearnable
                        || ((fastAttackName == BEST_MOVE || fastAttackName == null || !fastMoveCovered || fastAttackName.equals(fullSet.fastAttackName))
                         && (chargeAttackName == BEST_MOVE || chargeAttackName == null || !chargeMoveCovered || chargeAttackName.equals(fullSet.chargeAttackName)))
                        ) {

                    // Cloning keeps CP, HP and gym flag, so every expanded entry carries the same
                    // stats.
                    MonsterData filled = clone();
                    filled.name = pokeName;
                    filled.fastAttackName = fullSet.fastAttackName;
                    filled.chargeAttackName = fullSet.chargeAttackName;

                    allMonsters.add(filled);

                    if (filled.fastAttackName.equals(fastAttackName) && filled.chargeAttackName.equals(chargeAttackName))
                        exactMovesetCovered = true;
                }
            }

            // In the example, A/Z is not among the learnable sets, so it is added as a third
            // entry. A BEST_MOVE request never gets this extra entry.
            if (fastAttackName != null && chargeAttackName != null && !exactMovesetCovered
                    && fastAttackName != BEST_MOVE && chargeAttackName != BEST_MOVE) {
            // add the illegal moves setting
                MonsterData filled = clone();
                filled.name = pokeName;
                filled.fastAttackName = fastAttackName;
                filled.chargeAttackName = chargeAttackName;

                allMonsters.add(filled);
            }
        }

        return allMonsters;
    }
    /**
     * True when the name or either move is unset or BEST_MOVE, which are the cases
     * inflateToAllPossible expands.
     */
    public boolean inflatesToMore(){
        return (fastAttackName == MonsterData.BEST_MOVE
                || chargeAttackName == MonsterData.BEST_MOVE
                || name == null
                || fastAttackName == null
                || chargeAttackName == null);
    }

    public boolean asksToOptimize() {
        return (fastAttackName == MonsterData.BEST_MOVE
                || chargeAttackName == MonsterData.BEST_MOVE);
    }

    public boolean hasSameMove(MonsterData optimal) {
        // TextUtils.equals treats two nulls as equal, so two unset moves match.
        return TextUtils.equals(fastAttackName, optimal.fastAttackName) && TextUtils.equals(chargeAttackName, optimal.chargeAttackName);
    }
}
