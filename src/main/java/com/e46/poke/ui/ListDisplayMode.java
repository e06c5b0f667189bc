/*
 * Selects which figure a monster list row shows.
 */
package com.e46.poke.ui;

public enum ListDisplayMode {
    CP,
    LEVEL,
    SCORE_PERCENT,
    DAMAGE
}
