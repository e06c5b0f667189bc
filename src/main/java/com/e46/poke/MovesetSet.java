/*
 * Holds a Pokemon's movesets in a HashSet and turns them into display lists of distinct fast or
 * charge move names. Moves the Pokedex marks as legacy for the given Pokemon are placed after the
 * others.
 */
package com.e46.poke;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MovesetSet {
    Set<Moveset> moves;

    public MovesetSet() {
        moves = new HashSet<Moveset>();
    }

    /**
     * indexOf, and so DisplayedMove equality, keeps each name once within its group, and order
     * within a group follows HashSet iteration. Example: sets A/X, A/Y and B/X, with B legacy,
     * give [A, B].
     */
    public List<DisplayedMove> getFastNames(String pokeName) {
        List<DisplayedMove> result = new LinkedList<DisplayedMove>();
        List<DisplayedMove> legacyMoves = new LinkedList<DisplayedMove>();
        for (Moveset move : moves) {
            boolean isLegacy = Pokedex.sharedInstance.isLegacyFastMove(pokeName, move.fastAttackName);
            DisplayedMove dMove = new DisplayedMove(move.fastAttackName, isLegacy);
            if (isLegacy) {
                if (legacyMoves.indexOf(dMove) == -1) legacyMoves.add(dMove);
            } else {
                if (result.indexOf(dMove) == -1) result.add(dMove);
            }
        }

        result.addAll(legacyMoves);

        return result;
    }

    /**
     * Same order as getFastNames, with the legacy flag dropped.
     */
    public List<String> getFastNamesRaw(String pokeName) {
        List<String> result = new LinkedList<String>();
        for (DisplayedMove displayedMove : getFastNames(pokeName)) {
            result.add(displayedMove.name);
        }
        return result;
    }

    /**
     * Mirrors getFastNames for the charge moves: sets A/X, A/Y and B/X give X and Y, with legacy
     * ones last.
     */
    public List<DisplayedMove> getChargeNames(String pokeName) {
        List<DisplayedMove> result = new LinkedList<DisplayedMove>();
        List<DisplayedMove> legacyMoves = new LinkedList<DisplayedMove>();
        for (Moveset move : moves) {
            boolean isLegacy = Pokedex.sharedInstance.isLegacyChargeMove(pokeName, move.chargeAttackName);
            DisplayedMove dMove = new DisplayedMove(move.chargeAttackName, isLegacy);
            if (isLegacy) {
                if (legacyMoves.indexOf(dMove) == -1) legacyMoves.add(dMove);
            } else {
                if (result.indexOf(dMove) == -1) result.add(dMove);
            }
        }

        result.addAll(legacyMoves);
        return result;

    }

    public List<String> getChargeNamesRaw(String pokeName) {
        List<String> result = new LinkedList<String>();
        for (DisplayedMove displayedMove : getChargeNames(pokeName)) {
            result.add(displayedMove.name);
        }
        return result;
    }

}
