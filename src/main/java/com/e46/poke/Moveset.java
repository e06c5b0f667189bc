/*
 * Identifies one pairing of a fast and a charge move, along with two version numbers, so movesets
 * can be stored and deduplicated in hash-based sets.
 */
package com.e46.poke;

public class Moveset {
    int pokeVersion;
    int moveVersion;
    String fastAttackName;
    String chargeAttackName;

    public Moveset(int pokeVer, int movesetVer, String fastMoveName, String chargeMoveName) {
        pokeVersion = pokeVer;
        moveVersion = movesetVer;
        fastAttackName = fastMoveName;
        chargeAttackName = chargeMoveName;
    }

    /**
     * pokeVersion takes no part in equals or hashCode, so two pairings that differ only in it
     * collapse into one HashSet entry.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null || !(that instanceof Moveset)) {
            return false;
        }

        Moveset moveset = (Moveset) that;
          return (moveVersion == moveset.moveVersion
                && fastAttackName.equals(moveset.fastAttackName)
                && chargeAttackName.equals(moveset.chargeAttackName));
    }

    @Override
    public int hashCode() {
        return moveVersion + (fastAttackName != null ? fastAttackName.hashCode() : 0) +
                (chargeAttackName != null ? chargeAttackName.hashCode() : 0);

    }
}
