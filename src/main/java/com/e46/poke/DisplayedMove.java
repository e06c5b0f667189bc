/*
 * Holds a move name and whether it is a legacy move, with equality and hashing on both fields, so
 * the same name with a different flag counts as a different move and "(L)" marks the legacy one
 * when shown.
 */
package com.e46.poke;

public class DisplayedMove {
    public String name;
    public boolean isLegacy;

    public DisplayedMove(String name) {
        this.name       = name;
        this.isLegacy   = false;
    }

    public DisplayedMove(String name, boolean isLegacy) {
        this.name       = name;
        this.isLegacy   = isLegacy;
    }

    @Override
    public int hashCode() {
        // Equal objects share name and flag, so they always get the same hash; a null name counts
        // as 0.
        return (name != null ? name.hashCode() : 0) + (isLegacy ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;

        if (obj != null && obj instanceof DisplayedMove) {
            DisplayedMove other = (DisplayedMove) obj;
            same = isLegacy == other.isLegacy && (name == null ? other.name == null : name.equals(other.name));
        }

        return same;
    }

    public String getDisplayedName() {
        return name + (isLegacy ? " (L)" : "");
    }

    @Override
    public String toString() {
        return getDisplayedName();
    }
}
