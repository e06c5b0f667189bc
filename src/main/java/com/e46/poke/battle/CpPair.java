/*
 * Mutable holder for a lower and an upper CP bound; either field may be null.
 */
package com.e46.poke.battle;

/**
 * Support class
 */
class CpPair {
    public Integer lowerCp;
    public Integer upperCp;

    public CpPair(Integer lowerCp, Integer upperCp) {
        this.lowerCp = lowerCp;
        this.upperCp = upperCp;
    }
}
