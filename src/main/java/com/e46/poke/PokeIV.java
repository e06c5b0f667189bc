package com.e46.poke;

import java.io.Serializable;

/**
 * Individual values of one Pokemon, each 0 to 15. The presets sit inside the appraisal bands that
 * MaxCPFragment lists.
 */
public class PokeIV implements Serializable {
    public static final PokeIV MIN_IV = new PokeIV(0, 0, 0);
    public static final PokeIV NOT_GOOD_IV = new PokeIV(7, 7, 7);
    public static final PokeIV DECENT_IV = new PokeIV(9, 9, 9);
    public static final PokeIV STRONG_IV = new PokeIV(11, 11, 11);
    public static final PokeIV AMAZING_IV = new PokeIV(13, 13, 13);
    public static final PokeIV MAX_IV = new PokeIV(15, 15, 15);

    public int attackIV;
    public int defenseIV;
    public int staminaIV;

    public PokeIV(int attackIV, int defenseIV, int staminaIV) {
        this.attackIV = attackIV;
        this.defenseIV = defenseIV;
        this.staminaIV = staminaIV;
    }

    public double getIvPercent() {
        // Share of the 45-point maximum (3 x 15). For example, STRONG_IV gives 33 / 45, about
        // 0.733.
        return (attackIV + defenseIV + staminaIV) / 45.0;
    }

    /**
     * The appraisal words for an IV set, as MaxCPFragment's spinner names the bands.
     */
    public static String getIvListDescription(PokeIV iv) {
        double percent = iv.getIvPercent();
        // Where the presets fall: MAX 1.0 and AMAZING 0.867 land in the top band, STRONG 0.733 in
        // the second, DECENT 0.6 in the third, and NOT_GOOD 0.467 and MIN 0 below.
        if (percent >= 0.82) {
            return "Wonder / Amazing / Best";
        } else if (percent >= 0.67) {
            return "Caught attention / Strong";
        } else if (percent >= 0.51) {
            return "Above avg / Decent";
        }
        return "Below average in battle";
    }
}
