/*
 * Holds one move's fixed stats: power, energy change, type, duration and damage window, plus
 * accuracy and effect scalars.
 */
package com.e46.poke;

import java.io.Serializable;

public class MoveData implements Serializable {
    public int power;
    public int energyDelta;
    public String type;
    public int typeIndex;
    public int durationMs;
    public String name;
    public int index;
    public int damageWindowStartMs;
    public int damageWindowEndMs;

    public float accuracy = 1.0f;
    public float critChance;
    public float staminaLossScalar = 0;
    public float healScalar;
    public float flashMissChance = 0;


    /**
     * A window with equal start and end, such as 500 and 500, counts as not dodgeable.
     */
    public boolean isDodgable() {
        return damageWindowStartMs != damageWindowEndMs;
    }


}
