/*
 * Holds a move's computed damage, damage per second, type and STAB multipliers.
 */
package com.e46.poke;

import java.io.Serializable;

public class MoveDataForBattle implements Serializable {
    public double effectiveDamage;
    public double damagePerSec;
    public double typeBonus;
    public double stabBonus;
}
