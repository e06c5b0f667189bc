/*
 * Loads poke and move tables from JSON assets into one shared Pokedex and answers queries on that
 * data: name lookup tolerant of misread characters, image resource names, type effectiveness,
 * moveset lists, and CP/level arithmetic. init must run first; it builds the current poke map in
 * the constructor, then loads moves, then adds older poke tables keyed by version. Moveset
 * generation reads poke move ids and maps them to names through the move tables, so moves must be
 * loaded before any moveset query. The type tables, type indices and name-correction fragments are
 * static and filled once by the static block, so they exist before any instance does.
 */
package com.e46.poke;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pokedex {
    /**
     * Stays null until init succeeds with both primary assets. getMaxCP(String) and
     * getAllEvolvedNonLegendaries read this field rather than this, so they depend on init having
     * run.
     */
    public static Pokedex sharedInstance;
    /**
     * Outer key is the version number passed to addLegacyPokeJsonVersion; inner key is the poke's
     * Index string, so entries are matched to current ones by index, not by name.
     */
    Map<Integer, Map<String,PokeData>> pokeMapsByIdxPerVersion = new HashMap<>();
    /**
     * Current poke entries keyed by name, as built by the constructor; most lookups here throw if
     * the given name is absent.
     */
    Map<String,PokeData> pokeMap = new HashMap<>();
    /**
     * Names of enabled entries with gen at most 4 in String natural order; stays empty until the
     * constructor finishes.
     */
    String[] sortedPokeNames = new String[0];
    /**
     * Both move maps are filled by initMoves; a repeated name or index replaces the earlier entry.
     */
    Map<String,MoveData> moveMap = new HashMap<>();
    Map<Integer,MoveData> moveMapByIndex = new HashMap<>();
    /**
     * Per-character regex fragments substituted into each name to build its detect pattern.
     */
    static Map<Character, String> nameCorrectPatterns = new HashMap<>();
    /**
     * Entry i holds the multiplier for whole level i+1, so the 40 entries cover levels 1 to 40;
     * half levels are taken as the mean of two neighbouring entries by the methods below.
     */
    double[] cpMultipliers = new double[]{
            0.094 ,     // L1
            0.16639787,
            0.21573247,
            0.25572005,
            0.29024988,
            0.3210876 , // L6
            0.34921268,
            0.37523559,
            0.39956728,
            0.42250001, // L10
            0.44310755,
            0.46279839,
            0.48168495,
            0.49985844,
            0.51739395, // L15
            0.53435433,
            0.55079269,
            0.56675452,
            0.58227891,
            0.59740001, // L20
            0.61215729,
            0.62656713,
            0.64065295,
            0.65443563,
            0.667934, // L25
            0.68116492,
            0.69414365,
            0.70688421,
            0.71939909,
            0.7317, // L30
            0.73776948,
            0.74378943,
            0.74976104,
            0.75568551,
            0.76156384, // L35
            0.76739717,
            0.7731865,
            0.77893275,
            0.78463697,
            0.79030001, // L40
    };

    /**
     * Version of the primary poke data; generateMovesets stamps it on every Moveset it builds.
     */
    int currentVersion;
    /**
     * Each array is indexed by an attacking type's index from typeIndices; each row lists
     * defending type names.
     */
    static String[][] strongAgainst,weakAgainst,resistedBy;
    static Map<String, Integer> typeIndices;
    /**
     * Does nothing once sharedInstance is set. If either primary asset is empty, it returns with
     * sharedInstance still null, so a later call tries again.
     */
    public static void init(final Context activity) {
        if (Pokedex.sharedInstance == null) {
            JSONObject pokeJson = loadJsonFile(activity, "poke.current.json");
            JSONObject moveJson = loadJsonFile(activity, "moves.3.json");
            if (pokeJson == null || moveJson == null) {
                return;
            }
            // The constructor sets currentVersion to 3. That version number is also used below as
            // a key for poke.3.json, so version 3 appears both as the current data and as a legacy
            // table.
            Pokedex.sharedInstance = new Pokedex(pokeJson, 3);
            Pokedex.sharedInstance.initMoves(moveJson);

            // Each number becomes a key in pokeMapsByIdxPerVersion and the pokeVersion of movesets
            // generated from that table.
            Pokedex.sharedInstance.addLegacyPokeJsonVersion(loadJsonFile(activity,"poke.json"           ),1);
            Pokedex.sharedInstance.addLegacyPokeJsonVersion(loadJsonFile(activity,"poke.2.json"         ),2);
            Pokedex.sharedInstance.addLegacyPokeJsonVersion(loadJsonFile(activity,"poke.3.json"         ),3);
            Pokedex.sharedInstance.addLegacyPokeJsonVersion(loadJsonFile(activity,"poke.xmas.json"       ),4);
            Pokedex.sharedInstance.addLegacyPokeJsonVersion(loadJsonFile(activity,"poke.events.json"     ),5);
        }
    }

    /**
     * Reads one asset as a single JSON object. It returns null for an empty file. Read and parse
     * errors are rethrown as unchecked IllegalArgumentException, so they reach the caller of init.
     */
    static JSONObject loadJsonFile(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            // The \A delimiter matches only at the start of input, so the first token is the whole
            // stream.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            if (s.hasNext()) {
                String json = s.next();
                s.close();
                return new JSONObject(json);
            }
            s.close();
            return null;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Poke json file cannot be read: " + ex.getMessage());
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Poke json file cannot be parsed: " + ex.getMessage());
        }
    }

    /**
     * Builds the name-keyed map, gives every entry a detect pattern, then caches the sorted name
     * list; moves are not loaded here.
     */
    public Pokedex(JSONObject pokeJson, int version) {
        currentVersion = version;
        pokeMap = loadPokeData(pokeJson, false);

        // Each character is replaced by its correction fragment, if one is mapped, and the result
        // is anchored with $. For example, "Pidgey" becomes "P[il](d|cl)gey$", which also accepts
        // "Plclgey". Names are inserted without escaping, so any regex metacharacter in a name
        // acts as regex syntax.
        for (PokeData pokeData : pokeMap.values()) {
            String detectPattern = "";
            for (int i = 0; i < pokeData.name.length(); i++) {
                char c = pokeData.name.charAt(i);
                if (nameCorrectPatterns.containsKey(c)) {
                    detectPattern += nameCorrectPatterns.get(c);
                } else {
                    detectPattern += c;
                }
            }
            detectPattern += "$";
            pokeData.detectPattern = detectPattern;
        }
        // Hand-written patterns for three names; the data must contain these exact keys, or get
        // returns null and the assignment throws.
        pokeMap.get("Nidoran♀").detectPattern = "N[i|l]doran[♀qg]$";
        pokeMap.get("Mr Mime").detectPattern = "Mr[.]??[ ]??M[i|l]me$";
        pokeMap.get("Farfetchd").detectPattern = "Farfetch['‘]??d$";

        // TreeSet orders by String natural order, which is case-sensitive, and keeps each name
        // once.
        SortedSet<String> sortedPokeSet = new TreeSet<>();
        for (String key : pokeMap.keySet()) {
            PokeData pokedata = pokeMap.get(key);
            if (pokedata.isEnabled && pokedata.gen <= 4) {
                sortedPokeSet.add(key);
            }
        }
        sortedPokeNames = sortedPokeSet.toArray(new String[sortedPokeSet.size()]);
    }

    /**
     * Stores an older poke table keyed by Index, so getMovesForPoke can find the same poke in it
     * through the current entry's index.
     */
    void addLegacyPokeJsonVersion(JSONObject pokeJson, int version) {
        Map<String,PokeData> pokeMap = loadPokeData(pokeJson, true);
        pokeMapsByIdxPerVersion.put(version, pokeMap);
    }

    /**
     * Builds one PokeData per element of "pokes". Index is required; optional fields fall back to
     * defaults: name and types null, stats 0, move and evolution arrays empty, gen 1, enabled and
     * search-enabled true. A JSONException stops the loop, is printed, and the map built so far is
     * returned. A repeated key keeps the later entry.
     */
    Map<String,PokeData> loadPokeData(JSONObject pokeJson, boolean keyByIndex) {
        Map<String,PokeData> pokeMap = new HashMap<>();
        try {
            final JSONArray pokeArray = pokeJson.getJSONArray("pokes");
            for (int i = 0; i < pokeArray.length(); i++) {
                final PokeData pokeData = new PokeData();
                final JSONObject poke = (JSONObject) pokeArray.get(i);
                pokeData.index = poke.getString("Index");
                pokeData.name = poke.has("Name") ? poke.getString("Name") : null;
                pokeData.baseStamina = poke.has("BaseStamina") ? poke.getInt("BaseStamina") : 0;
                pokeData.baseAttack = poke.has("BaseAttack") ? poke.getInt("BaseAttack") : 0;
                pokeData.baseDefense = poke.has("BaseDefense") ? poke.getInt("BaseDefense") : 0;
                pokeData.type1 = poke.has("Type1") ? poke.getString("Type1") : null;
                pokeData.type2 = poke.has("Type2") ? poke.getString("Type2") : null;
                JSONArray quickMoves = poke.has("QuickMoves") ? poke.getJSONArray("QuickMoves") : new JSONArray();
                pokeData.fastMoves = new int[quickMoves.length()];
                for (int j = 0; j < quickMoves.length(); j++) {
                    pokeData.fastMoves[j] = quickMoves.getInt(j);
                }
                JSONArray chargeMoves = poke.has("ChargeMoves") ? poke.getJSONArray("ChargeMoves") : new JSONArray();
                pokeData.chargeMoves = new int[chargeMoves.length()];
                for (int j = 0; j < chargeMoves.length(); j++) {
                    pokeData.chargeMoves[j] = chargeMoves.getInt(j);
                }
                pokeData.evolveFrom = poke.has("From") ? poke.getString("From") : null;
                JSONArray evolveTos = poke.has("To") ? poke.getJSONArray("To") : new JSONArray();
                pokeData.evolveTo = new String[evolveTos.length()];
                for (int j = 0; j < evolveTos.length(); j++) {
                    pokeData.evolveTo[j] = evolveTos.getString(j);
                }
                // Legendary and mythical are folded into one flag, so later filters treat both
                // alike.
                boolean isLegend = poke.has("IsLegend") ? poke.getBoolean("IsLegend") : false;
                boolean isMythical = poke.has("IsMythical") ? poke.getBoolean("IsMythical") : false;
                pokeData.isLegendary = isLegend || isMythical;
                pokeData.isEnabled = poke.has("Enabled") ? poke.getBoolean("Enabled") : true;
                pokeData.isSearchEnabled = poke.has("SearchEnabled") ? poke.getBoolean("SearchEnabled") : true;
                pokeData.gen = poke.has("Gen") ? poke.getInt("Gen") : 1;
                pokeMap.put(keyByIndex ? pokeData.index : pokeData.name, pokeData);
            }
        } catch (JSONException ex) {
            System.out.println("Error parsing pokes: " + ex);
        }
        return pokeMap;
    }

    /**
     * Name, Type, Power, Index, DurationMs, both damage-window times and EnergyDelta are required;
     * the other fields default, with accuracy 1.0 and the rest 0. As in loadPokeData, a parse
     * error stops the loop and keeps the moves read so far.
     */
    void initMoves(JSONObject moveJson) {
        try {
            JSONArray moveArray = moveJson.getJSONArray("moves");
            for (int i = 0; i < moveArray.length(); i++) {

                final MoveData moveData = new MoveData();
                JSONObject move = (JSONObject) moveArray.get(i);
                moveData.index = move.getInt("Index");
                moveData.name = move.getString("Name");
                moveData.type = move.getString("Type");
                // The type name must match a key of typeIndices exactly, including capitalisation,
                // for the effectiveness tables to be usable.
                moveData.typeIndex = typeIndices.get(moveData.type);
                moveData.power = move.getInt("Power");
                moveData.accuracy = move.has("AccuracyChance") ? (float) move.getDouble("AccuracyChance") : 1.0f;
                moveData.staminaLossScalar = move.has("StaminaLossScalar") ? (float) move.getDouble("StaminaLossScalar") : 0;
                moveData.healScalar = move.has("HealScalar") ? (float) move.getDouble("HealScalar") : 0;
                moveData.critChance = move.has("CriticalChance") ? (float) move.getDouble("CriticalChance") : 0;
                moveData.durationMs = move.getInt("DurationMs");
                moveData.damageWindowStartMs = move.getInt("DamageWindowStartMs");
                moveData.damageWindowEndMs = move.getInt("DamageWindowEndMs");
                moveData.energyDelta = move.getInt("EnergyDelta");
                moveData.flashMissChance = move.has("FlashMissChance") ? (float) move.getDouble("FlashMissChance"): 0;

                moveMap.put(moveData.name, moveData);
                moveMapByIndex.put(moveData.index, moveData);
            }
        } catch (JSONException ex) {
            System.out.println("Error parsing moves: " + ex);
        }
    }

    public boolean contains(String pokeName) {
        return pokeMap.containsKey(pokeName);
    }

    public PokeData getPokeData(String pokeName) {
        return pokeMap.get(pokeName);
    }

    /**
     * Tries each entry's detect pattern against the raw text and returns the first entry whose
     * pattern matches the whole string. HashMap iteration order is unspecified, so if two patterns
     * accept the same text, which one wins is not fixed. Each pattern is compiled on first use and
     * cached in its PokeData. Returns null when nothing matches.
     */
    public String identifyName(String rawName) {
        for (PokeData pokeData : pokeMap.values()) {
            if (pokeData.compiledPattern == null) {
                pokeData.compiledPattern = Pattern.compile(pokeData.detectPattern);
            }
            Matcher matcher = pokeData.compiledPattern.matcher(rawName);
            if(matcher.matches()) {
                return pokeData.name;
            }
        }
        return null;
    }

    /**
     * Exact-key lookup with no correction for misread characters.
     */
    public String identifyNameSimple(String ocrName) {
        if (pokeMap.containsKey(ocrName)) {
            return ocrName;
        }
        return null;
    }

    public String getResourceName(String pokeName) {
        return getResourceName(pokeName, PokeResourceType.NORMAL);
    }

    /**
     * Builds a resource name as "p" + lower-case index + lower-case name, with ♀ replaced by "a",
     * ♂ by "o", spaces removed, and hyphens and parentheses replaced by "_". For example, "Mr
     * Mime" with index 122 gives "p122mrmime", or "p122mrmime_grey" for GREY. Returns null for an
     * unknown name.
     */
    public String getResourceName(String pokeName, PokeResourceType resType) {
        String resourceName;
        PokeData pokeData = pokeMap.get(pokeName);
        if (pokeData != null) {
            String pokeIdx = pokeData.index.toLowerCase();
            String resName = pokeData.name.toLowerCase().
                    replaceAll("♀", "a").
                    replaceAll("♂", "o").
                    replaceAll(" ", "").
                    replaceAll("[-()]", "_");
            if (resType == PokeResourceType.GREY) {
                resourceName = "p" + pokeIdx + resName + "_grey";
            } else if (resType == PokeResourceType.DARK) {
                resourceName = "p" + pokeIdx + resName + "_dark";
            } else {
                resourceName = "p" + pokeIdx + resName;
            }
        } else {
            resourceName = null;
        }
        return resourceName;
    }

    /**
     * Multiplies 1 by a factor for each listing of each defending type: 1.6 in strongAgainst,
     * 0.625 in weakAgainst, 0.390625 (0.625 squared) in resistedBy. For example, Fire (index 9)
     * against a Grass/Steel poke gives 1.6 × 1.6 = 2.56, and Electric (12) against a pure Ground
     * poke gives 0.390625. typeIndex must lie in 0 to 17, and pokeName must be in pokeMap.
     */
    public double getAttackEffectiveness(int typeIndex, String pokeName) {

        String[] strongs = strongAgainst[typeIndex];
        String[] weaks = weakAgainst[typeIndex];
        String[] resisted = resistedBy[typeIndex];

        PokeData targetPoke = pokeMap.get(pokeName);
        String type1 = targetPoke.type1;
        String type2 = targetPoke.type2;

        double modifier = 1;

        for (String strong : strongs) {
            if (strong.equals(type1)) {
                modifier *= 1.6;
            }
        }

        for (String weak : weaks) {
            if (weak.equals(type1)) {
                modifier *= 0.625;
            }
        }

        for (String res : resisted) {
            if (res.equals(type1)) {
                modifier *= 0.390625;
            }
        }

        // A single-type poke has type2 null and gets only the type1 factors.
        if (type2 != null) {

            for (String strong : strongs) {
                if (strong.equals(type2)) {
                    modifier *= 1.6;
                }
            }

            for (String weak : weaks) {
                if (weak.equals(type2)) {
                    modifier *= 0.625;
                }
            }

            for (String res : resisted) {
                if (res.equals(type2)) {
                    modifier *= 0.390625;
                }
            }
        }

        return modifier;
    }

    static {
        // Only lower-case i, l and d are mapped; i and l stand in for each other, and d may also
        // be read as "cl". Upper-case letters pass through unchanged.
        nameCorrectPatterns.put('i', "[il]");
        nameCorrectPatterns.put('l', "[il]");
        nameCorrectPatterns.put('d', "(d|cl)");

        // These indices select the rows of the three tables below and are stored in each
        // MoveData.typeIndex.
        typeIndices = new HashMap<>();
        typeIndices.put("Normal",0);
        typeIndices.put("Fighting",1);
        typeIndices.put("Flying",2);
        typeIndices.put("Poison",3);
        typeIndices.put("Ground",4);
        typeIndices.put("Rock",5);
        typeIndices.put("Bug",6);
        typeIndices.put("Ghost",7);
        typeIndices.put("Steel",8);
        typeIndices.put("Fire",9);
        typeIndices.put("Water",10);
        typeIndices.put("Grass",11);
        typeIndices.put("Electric",12);
        typeIndices.put("Psychic",13);
        typeIndices.put("Ice",14);
        typeIndices.put("Dragon",15);
        typeIndices.put("Dark",16);
        typeIndices.put("Fairy",17);

        // Row n lists the defending types that get the 1.6 factor against attacking type n; an
        // empty row means none.
        strongAgainst = new String[18][];
        strongAgainst[0] = new String[]{};
        strongAgainst[1] = new String[]{"Normal", "Rock", "Steel", "Ice", "Dark"};
        strongAgainst[2] = new String[]{"Fighting", "Bug", "Grass"};
        strongAgainst[3] = new String[]{"Grass", "Fairy"};
        strongAgainst[4] = new String[]{"Poison", "Rock", "Steel", "Fire", "Electric"};
        strongAgainst[5] = new String[]{"Flying", "Bug", "Fire", "Ice"};
        strongAgainst[6] = new String[]{"Grass", "Psychic", "Dark"};
        strongAgainst[7] = new String[]{"Ghost", "Psychic"};
        strongAgainst[8] = new String[]{"Rock", "Ice", "Fairy"};
        strongAgainst[9] = new String[]{"Bug", "Steel", "Grass", "Ice"};
        strongAgainst[10] = new String[]{"Ground", "Rock", "Fire"};
        strongAgainst[11] = new String[]{"Ground", "Rock", "Water"};
        strongAgainst[12] = new String[]{"Flying", "Water"};
        strongAgainst[13] = new String[]{"Fighting", "Poison"};
        strongAgainst[14] = new String[]{"Flying", "Ground", "Grass", "Dragon"};
        strongAgainst[15] = new String[]{"Dragon"};
        strongAgainst[16] = new String[]{"Ghost", "Psychic"};
        strongAgainst[17] = new String[]{"Fighting", "Dragon", "Dark"};

        // Defending types that get the 0.625 factor.
        weakAgainst= new String[18][];
        weakAgainst[0] = new String[]{"Rock", "Steel"};
        weakAgainst[1] = new String[]{"Flying", "Poison", "Bug", "Psychic", "Fairy"};
        weakAgainst[2] = new String[]{"Rock", "Steel", "Electric"};
        weakAgainst[3] = new String[]{"Poison", "Ground", "Rock", "Ghost"};
        weakAgainst[4] = new String[]{"Bug", "Grass"};
        weakAgainst[5] = new String[]{"Fighting", "Ground", "Steel", "Ice"};
        weakAgainst[6] = new String[]{"Fighting", "Flying", "Poison", "Ghost", "Steel", "Fire", "Fairy"};
        weakAgainst[7] = new String[]{"Dark"};
        weakAgainst[8] = new String[]{"Steel", "Fire", "Water", "Electric"};
        weakAgainst[9] = new String[]{"Rock", "Fire", "Water", "Dragon"};
        weakAgainst[10] = new String[]{"Water", "Grass", "Dragon"};
        weakAgainst[11] = new String[]{"Flying", "Poison", "Bug", "Steel", "Fire", "Grass", "Dragon"};
        weakAgainst[12] = new String[]{"Grass", "Electric", "Dragon"};
        weakAgainst[13] = new String[]{"Steel", "Psychic"};
        weakAgainst[14] = new String[]{"Steel", "Fire", "Water", "Ice"};
        weakAgainst[15] = new String[]{"Steel"};
        weakAgainst[16] = new String[]{"Fighting", "Dark", "Fairy"};
        weakAgainst[17] = new String[]{"Poison", "Steel", "Fire"};

        // Defending types that get the 0.390625 factor.
        resistedBy = new String[18][];
        resistedBy[0] = new String[]{"Ghost"};
        resistedBy[1] = new String[]{"Ghost"};
        resistedBy[2] = new String[]{};
        resistedBy[3] = new String[]{"Steel"};
        resistedBy[4] = new String[]{"Flying"};
        resistedBy[5] = new String[]{};
        resistedBy[6] = new String[]{};
        resistedBy[7] = new String[]{"Normal"};
        resistedBy[8] = new String[]{};
        resistedBy[9] = new String[]{};
        resistedBy[10] = new String[]{};
        resistedBy[11] = new String[]{};
        resistedBy[12] = new String[]{"Ground"};
        resistedBy[13] = new String[]{"Dark"};
        resistedBy[14] = new String[]{};
        resistedBy[15] = new String[]{"Fairy"};
        resistedBy[16] = new String[]{};
        resistedBy[17] = new String[]{};
    }

    /**
     * Returns the field's own array, so a caller that writes into it changes the shared list.
     */
    public String[] getAllPokeNames() {
        return sortedPokeNames;
    }

    public List<String> getFastMovesForPoke(String pokeName) {
        return getMovesForPoke(pokeName, true).getFastNamesRaw(pokeName);
    }

    /**
     * True when the move's index is not in the poke's current fast-move list. Both names must be
     * known, or this throws when it reaches the lookup.
     */
    public boolean isLegacyFastMove(String pokeName, String moveName) {
        MoveData moveData = moveMap.get(moveName);
        for (int moveId : pokeMap.get(pokeName).fastMoves) {
            if (moveData.index == moveId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as isLegacyFastMove, applied to the current charge-move list.
     */
    public boolean isLegacyChargeMove(String pokeName, String moveName) {
        MoveData moveData = moveMap.get(moveName);
        for (int moveId : pokeMap.get(pokeName).chargeMoves) {
            if (moveData.index == moveId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds every current fast×charge pair first. Then, for each legacy version holding this poke's
     * index, it adds old×old, current-fast×old-charge and old-fast×current-charge pairs, each
     * tagged with that version. For example, current {a}/{b} and old {c}/{d} yield (a,b), then
     * (c,d), (a,d) and (c,b). Pairs that exist in several versions are added once per version, and
     * version order follows HashMap key order.
     */
    public MovesetSet getMovesForPoke(String pokeName, boolean includeLegacy) {
        MovesetSet result = new MovesetSet();
        int[] fastMoveIds = pokeMap.get(pokeName).fastMoves;
        int[] chargeMoveIds = pokeMap.get(pokeName).chargeMoves;
        result.moves.addAll(generateMovesets(currentVersion, fastMoveIds, chargeMoveIds));

        if (includeLegacy) {
            String pokeIdx = pokeMap.get(pokeName).index;
            for (Integer key : pokeMapsByIdxPerVersion.keySet()) {
                PokeData oldPokeData = pokeMapsByIdxPerVersion.get(key).get(pokeIdx);
                if (oldPokeData == null) {
                    continue;
                }
                int[] oldFastMoveIds = oldPokeData.fastMoves;
                int[] oldChargeMoveIds = oldPokeData.chargeMoves;
                result.moves.addAll(generateMovesets(key, oldFastMoveIds, oldChargeMoveIds));
                result.moves.addAll(generateMovesets(key, fastMoveIds, oldChargeMoveIds));
                result.moves.addAll(generateMovesets(key, oldFastMoveIds, chargeMoveIds));
            }
        }

        return result;
    }

    /**
     * Cartesian product of fast and charge ids, in input order; for example, 2 fast × 3 charge ids
     * give 6 movesets. An empty array gives an empty list. Every id must be present in
     * moveMapByIndex.
     */
    public List<Moveset> generateMovesets(int pokeVersion, int[] fastMoveIds, int[] chargeMoveIds) {
        List<Moveset> result = new LinkedList<>();
        for (int fastId: fastMoveIds) {
            String fastName = moveMapByIndex.get(fastId).name;
            for (int chargeId: chargeMoveIds) {
                String chargeName = moveMapByIndex.get(chargeId).name;
                result.add(new Moveset(pokeVersion, currentVersion, fastName, chargeName));
            }
        }
        return result;
    }

    public List<String> getChargeMovesForPoke(String pokeName) {
        return getMovesForPoke(pokeName, true).getChargeNamesRaw(pokeName);
    }

    /**
     * Returns null rather than throwing for an unknown name.
     */
    public Integer getAttackIdForName(String attackName) {
        MoveData moveData = moveMap.get(attackName);
        return moveData != null ? moveData.index : null;
    }

    public MoveData getMoveData(String attackName) {
        return moveMap.get(attackName);
    }

    public MoveData getMoveDataByIndex(int index) {
        return moveMapByIndex.get(index);
    }

    public boolean isKnownMove(String moveName) {
        return moveMap.containsKey(moveName);
    }

    /**
     * Sums each field over the named moves and divides by the count, so every result is a plain
     * mean. Per move, effective damage is power × type bonus against defPoke × STAB, where STAB is
     * 1.2 when the move type equals either attacker type. damagePerSec is 1000 × mean damage /
     * mean duration, because durations are in milliseconds. For example, neutral non-STAB moves of
     * power 10 and 20 with 500 and 1500 ms give 15 / 1000 ms → 15 per second. Every name must be
     * in moveMap.
     */
    public MoveDataPair averageMoves(List<String> moves, PokeData attackPoke, PokeData defPoke) {
        final MoveData moveData = new MoveData();
        final MoveDataForBattle moveDataB = new MoveDataForBattle();
        moveData.energyDelta = 0;
        moveData.power = 0;
        moveData.accuracy = 0;
        moveData.critChance = 0;
        moveData.staminaLossScalar = 0;
        moveDataB.effectiveDamage = 0;
        moveDataB.damagePerSec = 0;
        moveData.durationMs = 0;
        moveDataB.typeBonus = 0;
        moveDataB.stabBonus = 0;
        moveData.damageWindowStartMs = 0;
        moveData.damageWindowEndMs = 0;
        moveData.name = "Unknown (averaged)";
        for (String moveName: moves) {
            MoveData move = this.moveMap.get(moveName);
            moveData.energyDelta += move.energyDelta;
            moveData.power += move.power;
            moveData.accuracy += move.accuracy;
            moveData.critChance += move.critChance;
            moveData.staminaLossScalar += move.staminaLossScalar;
            moveData.durationMs += move.durationMs;

            double typeBonus = this.getAttackEffectiveness(move.typeIndex, defPoke.name);
            moveDataB.typeBonus += typeBonus;
            double stabMultiplier = (move.type.equals(attackPoke.type1) || move.type.equals(attackPoke.type2)) ? 1.2 : 1.0;
            moveDataB.stabBonus += stabMultiplier;
            moveDataB.effectiveDamage += move.power * typeBonus * stabMultiplier;

            moveData.damageWindowStartMs += move.damageWindowStartMs;
            moveData.damageWindowEndMs += move.damageWindowEndMs;
        }
        moveData.energyDelta /= moves.size();
        moveData.power /= moves.size();
        moveData.accuracy /= moves.size();
        moveData.critChance /= moves.size();
        moveData.staminaLossScalar /= moves.size();
        moveData.durationMs /= moves.size();
        moveDataB.effectiveDamage /= moves.size();
        moveDataB.typeBonus /= moves.size();
        moveDataB.stabBonus /= moves.size();
        moveData.damageWindowStartMs /= moves.size();
        moveData.damageWindowEndMs /= moves.size();
        moveDataB.damagePerSec = 1000 * (moveDataB.effectiveDamage / moveData.durationMs);
        return new MoveDataPair(moveData, moveDataB);
    }

    /**
     * For example, "Grass / Poison", or just type1 when type2 is null.
     */
    public String getTypeStringForPoke(String pokeName) {
        String typeString = pokeMap.get(pokeName).type1;
        if (pokeMap.get(pokeName).type2 != null) {
            typeString += " / " + pokeMap.get(pokeName).type2;
        }
        return typeString;
    }

    /**
     * Returns the level (1 to cpMultipliers.length, in half steps) whose CP multiplier
     * is closest to the given one.
     * @param multiplier
     * @return
     */
    double getClosestLevelForMp(double multiplier) {
        int i;
        double level;
        for (i = 0; i < cpMultipliers.length; i++) {
            if (cpMultipliers[i] > multiplier) {
                break;
            }
        }
        // i is the first entry above the multiplier. If i is 0, the value is below the L1 entry
        // and level 1 is returned; if no entry is larger, level 40 is returned.
        if (i == 0) {
            level = 1;
        } else if (i == cpMultipliers.length) {
            level = cpMultipliers.length - 1 + 1;
        } else {
            // The value lies between entry i-1 (level i) and entry i (level i+1), and the midpoint
            // stands for level i+0.5. For example, 0.6 gives i=20 and midpoint ≈0.60478; 0.6 is
            // 0.0026 from entry 19 but 0.0048 from the midpoint, so level 20 is returned.
            double midPoint = (cpMultipliers[i] + cpMultipliers[i-1]) / 2;
            if (multiplier < midPoint) {
                if (Math.abs(multiplier-cpMultipliers[i-1]) < Math.abs(multiplier - midPoint)) {
                    level = i-1 + 1;
                } else {
                    level = i-1 + 1 + 0.5;
                }
            } else {
                if (Math.abs(multiplier-midPoint) < Math.abs(multiplier - cpMultipliers[i])) {
                    level = i-1 + 1 + 0.5;
                } else {
                    level = i + 1;
                }
            }
        }
        return level;
    }

    /**
     * Level 40 with maximum IVs; goes through sharedInstance, not this.
     */
    public int getMaxCP(String pokeName) {
        return sharedInstance.getMaxCP(pokeName, 40, PokeIV.MAX_IV);
    }

    /**
     * Uses cpMultipliers[39] for level 39 and above; below that, it uses the mean of entries level
     * and level+1. For example, level 20 averages the entries labelled L21 and L22. CP is
     * floor((A+ivA) × √(D+ivD) × √(S+ivS) × m² / 10). A negative level indexes out of range.
     */
    public int getMaxCP(PokeData pokeData, int level, PokeIV appraise) {
        double multiplier = cpMultipliers[39];
        if (level < 39) {
            multiplier = (cpMultipliers[level] + cpMultipliers[level+1]) / 2;
        }
        int cp = (int) Math.floor((pokeData.baseAttack + appraise.attackIV) *
                Math.sqrt(pokeData.baseDefense+appraise.defenseIV) *
                Math.sqrt(pokeData.baseStamina+appraise.staminaIV) *
                multiplier * multiplier/10);
        return cp;
    }

    /**
     * A whole level L uses entry L-1; a half level such as 20.5 uses the mean of entries 19 and
     * 20. level must lie from 1 to 40, because 40.5 would read past the array. For example, bases
     * of 100/100/100 with zero IVs at level 1 give 100 × 10 × 10 × 0.094² / 10 = 8.836 → 8.
     */
    public int getMaxCPForPokeLevel(String pokeName, double level, PokeIV appraise) {
        PokeData pokeData = getPokeData(pokeName);
        double multiplier;
        if (level == (int) level) {
            multiplier = cpMultipliers[(int) level - 1];
        } else {
            multiplier = (cpMultipliers[(int) level-1] + cpMultipliers[(int) level]) / 2;
        }
        int cp = (int) Math.floor((pokeData.baseAttack + appraise.attackIV) *
                Math.sqrt(pokeData.baseDefense+appraise.defenseIV) *
                Math.sqrt(pokeData.baseStamina+appraise.staminaIV) *
                multiplier * multiplier/10);
        return cp;
    }

    public int getMaxCP(String pokeName, int level, PokeIV appraise) {
        PokeData pokeData = getPokeData(pokeName);
        return getMaxCP(pokeData, level, appraise);
    }

    /**
     * Inverts the CP formula: m = √(10 × cp / ((A+ivA) × √(D+ivD) × √(S+ivS))). Because CP was
     * floored, the estimate can fall slightly low; for example, cp 8 with the stats above gives
     * √0.008 ≈ 0.0894.
     */
    public double estimateMultiplierFromCp(String pokeName, int cp, PokeIV appraise) {
        PokeData pokeData = getPokeData(pokeName);
        int baseAttack = (pokeData.baseAttack + appraise.attackIV);
        int baseDefense = (pokeData.baseDefense + appraise.defenseIV);
        int baseStamina = (pokeData.baseStamina + appraise.staminaIV);
        double multiplier = Math.sqrt(cp * 10.0 / (baseAttack * Math.sqrt(baseDefense) * Math.sqrt(baseStamina)));
        return multiplier;
    }

    /**
     * The estimated multiplier is snapped to the nearest half level. For example, 0.0894 lies
     * below the L1 entry, so level 1 is returned.
     */
    public double estimateLevelFromCp(String pokeName, int cp, PokeIV appraise) {
        double multiplier = estimateMultiplierFromCp(pokeName, cp, appraise);
        return getClosestLevelForMp(multiplier);
    }

    /**
     * Unlike getResourceName with DARK, this keeps the index's case and leaves hyphens and
     * parentheses in place. The two results agree only for names without those characters and for
     * indices without letters.
     */
    public String getResourceNameDarkGray(String pokeName) {
        String resourceName;
        PokeData pokeData = pokeMap.get(pokeName);
        if (pokeData != null) {
            String pokeIdx = pokeData.index;
            String resName = pokeData.name.toLowerCase().
                    replaceAll("♀", "a").
                    replaceAll("♂", "o").
                    replaceAll(" ", "");
            resourceName = "p" + pokeIdx + resName + "_dark";
        } else {
            resourceName = null;
        }
        return resourceName;
    }

    /**
     * Draws from sortedPokeNames, so only enabled entries of gen at most 4 are considered, in
     * alphabetical order. It keeps those with no evolutions that are search-enabled and not among
     * the four excluded names.
     */
    public List<MonsterData> getAllEvolvedNonLegendaries() {
        String[] names = sharedInstance.getAllPokeNames();
        List<MonsterData> result = new LinkedList<>();
        for (String name : names) {
            PokeData pokeData = sharedInstance.getPokeData(name);
            if (pokeData.evolveTo.length <= 0 && pokeData.isSearchEnabled && !pokeData.name.equals("Ditto") && pokeData.gen <= 4 && !pokeData.name.equals("Chansey") && !pokeData.name.equals("Blissey") && !pokeData.name.equals("Mew")) {
                MonsterData mon = new MonsterData(name, 1000, 0);
                result.add(mon);
            }
        }
        return result;
    }

    /**
     * For example, "Fire" → "type_fire_bg"; Android's getIdentifier returns 0 when no drawable has
     * that name.
     */
    public int getDrawableNameForType(String type, Context context) {
        String resName = "type_" + type.toLowerCase() + "_bg";
        return context.getResources().getIdentifier(resName, "drawable", "com.e46.poke");
    }

    /**
     * Reduces the displayed moves to their names and counts them by type.
     */
    public Map<String,Integer> getMoveTypes(List<DisplayedMove> moves) {
        List<String> moveNames = new LinkedList<>();
        for (DisplayedMove dMove : moves) {
            moveNames.add(dMove.name);
        }
        return getMoveTypesForNames(moveNames);
    }
    /**
     * Counts known moves per type name and skips unknown names. For example, two Fire moves and
     * one Normal move give {Fire=2, Normal=1}.
     */
    public Map<String,Integer> getMoveTypesForNames(List<String> moveNames) {
        Map<String,Integer> types = new HashMap<>();
        for (String name : moveNames) {
            MoveData moveData = getMoveData(name);
            if (moveData != null) {
                int i = types.get(moveData.type) != null ? types.get(moveData.type) : 0;
                types.put(moveData.type, i + 1);
            }
        }
        return types;
    }
}
