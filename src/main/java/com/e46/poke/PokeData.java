package com.e46.poke;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Static data for one Pokemon, as Pokedex.loadPokeData reads it from the JSON files.
 */
public class PokeData implements Serializable {
    public String index;
    public String name;
    public String type1;
    public String type2;
    public String evolveFrom;
    public String detectPattern;
    public int baseStamina;
    public int baseAttack;
    public int baseDefense;
    public int gen;
    public int[] fastMoves;
    public int[] chargeMoves;
    public String[] evolveTo;
    public boolean isLegendary;
    public boolean isEnabled;
    public boolean isSearchEnabled;
    /**
     * Pattern implements Serializable, so this field is serialized with the rest of the object.
     */
    public Pattern compiledPattern;
}
