package com.e46.poke;

import java.util.Random;

/**
 * Random draws of a fixed number of bits, for the battle simulation's delays and choices.
 */
public class Random2 {
    private final Random random = new Random();

    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    public int next3Bits() {
        // Uniform over 0 to 7. The next three cover 0 to 255, 0 to 511 and 0 to 1023.
        return random.nextInt(1 << 3);
    }

    public int next8Bits() {
        return random.nextInt(1 << 8);
    }

    public int next9Bits() {
        return random.nextInt(1 << 9);
    }

    public int next10Bits() {
        return random.nextInt(1 << 10);
    }

    /**
     * True with the given probability, from 0 (never) to 1 (always).
     */
    public boolean testForChance(double chance) {
        // Strict less-than on a value below 1: a chance of 1 always passes and 0 never does.
        return random.nextDouble() < chance;
    }
}
