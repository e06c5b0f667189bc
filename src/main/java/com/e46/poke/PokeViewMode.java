package com.e46.poke;

/**
 * The modes of the main screen: the three header tabs, and the answer and challenge flows.
 */
public enum PokeViewMode {
    BENCHMARK,
    GYM,
    PRACTICE,
    ANSWER,
    CHALLENGE
}
