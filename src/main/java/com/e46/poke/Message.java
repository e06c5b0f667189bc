/*
 * Wraps a JSON envelope with three short keys: "ver" for the format version, "t" for a type code
 * and "p" for a payload object. One constructor parses received text, and the other builds an
 * envelope from a payload and a Type. Both catch JSON failures and store the message in error. The
 * getters fall back to INVALID_VERSION, UNKNOWN or null when a key is missing or malformed. Two
 * static helpers convert between a flat string map and an a=b&c=d query string.
 */
package com.e46.poke;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public static int CURRENT_VERSION = 1;
    /**
     * A missing or malformed version reads as this value, which is above CURRENT_VERSION.
     */
    public static int INVALID_VERSION = Integer.MAX_VALUE;

    public enum Type {
        UNKNOWN,
        CHALLENGE,
        BATTLE,
        SETUP,
        CHALLENGE_BATTLE,
        PRACTICE_BATTLE,
        GYM_BATTLE
    }

    static String TYPE_KEY = "t";
    static String VERSION_KEY = "ver";
    static String PAYLOAD_KEY = "p";

    static String TYPE_CHALLENGE_VALUE = "C";
    static String TYPE_BATTLE_VALUE = "B";
    static String TYPE_SETUP_VALUE = "S";
    static String TYPE_CHALLENGE_BATTLE_VALUE = "CB";
    static String TYPE_PRACTICE_BATTLE_VALUE = "PB";

    JSONObject dict;
    String error = null;

    /**
     * On bad JSON, dict stays null and error holds the message, so callers must check getError
     * before calling the other methods.
     */
    public Message(String s) {

        try {
            dict = new JSONObject(s);

        } catch (JSONException e) {
            e.printStackTrace();
            error = e.getMessage();
        }
    }

    public Message(JSONObject payload, Type m) {
        try {
            dict = new JSONObject();
            dict.put(VERSION_KEY, CURRENT_VERSION);
            dict.put(PAYLOAD_KEY, payload);
            switch (m) {
                case BATTLE: dict.put(TYPE_KEY, TYPE_BATTLE_VALUE); break;
                case CHALLENGE: dict.put(TYPE_KEY, TYPE_CHALLENGE_VALUE);  break;
                case SETUP: dict.put(TYPE_KEY, TYPE_SETUP_VALUE);  break;
                case CHALLENGE_BATTLE: dict.put(TYPE_KEY, TYPE_CHALLENGE_BATTLE_VALUE); break;
                case PRACTICE_BATTLE: dict.put(TYPE_KEY, TYPE_PRACTICE_BATTLE_VALUE); break;
                // GYM_BATTLE and UNKNOWN land here as "unknown", which getType reads back as
                // UNKNOWN.
                default: dict.put(TYPE_KEY, "unknown"); break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            error = e.getMessage();
        }

    }


    public String toString() {
        return dict.toString();
    }

    public String getError() {
        return error;
    }

    public int getVersion() {
        int v = INVALID_VERSION;

        try {
            v = dict.getInt(VERSION_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    public Type getType() {
        Type t = Type.UNKNOWN;
        try {
            String type = dict.getString(TYPE_KEY);

            if (type.equals(TYPE_BATTLE_VALUE)) t = Type.BATTLE;
            else if (type.equals(TYPE_CHALLENGE_VALUE)) t = Type.CHALLENGE;
            else if (type.equals(TYPE_SETUP_VALUE)) t = Type.SETUP;
            else if (type.equals(TYPE_CHALLENGE_BATTLE_VALUE)) t = Type.CHALLENGE_BATTLE;
            else if (type.equals(TYPE_PRACTICE_BATTLE_VALUE)) t = Type.PRACTICE_BATTLE;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return t;
    }

    public String getPayloadAsString() {
        String result = null;
        try {
            JSONObject payload = dict.getJSONObject(PAYLOAD_KEY);
            result = payload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Example: "an=Pikachu&acp=500" gives {an=Pikachu, acp=500}, and a repeated key keeps its last
     * value. An empty string or a piece without "=" throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> queryStringToMap(String s) {

        HashMap<String, String> params = new HashMap<String, String>();

        String[] kvs = s.split("&");

        for (int i = 0; i < kvs.length; i++) {
            String [] kv = kvs[i].split("=");
            params.put(kv[0], kv[1]);
        }

        return params;
    }

    /**
     * Joins pairs in the map's iteration order with no escaping, so {an=Pikachu, acp=500} gives
     * either "an=Pikachu&acp=500" or the reverse. Values holding & or = will not come back intact
     * through queryStringToMap.
     */
    public static String mapToQueryString(Map<String, String> map) {
        String result = "";
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = map.get(key);
            if (result.length() > 0) result += "&";
            result += key + "=" + value;
        }
        return result;
    }

}
