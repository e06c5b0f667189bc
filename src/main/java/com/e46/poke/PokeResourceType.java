/*
 * Enum of three constants that carries no fields or methods.
 */
package com.e46.poke;

public enum PokeResourceType {
    NORMAL,
    GREY,
    DARK
}
