// Stand-in for Minecraft value types: net.minecraft.util.RandomSource, holding only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); } // create(seed)

    static RandomSource m_216327_() { return new JavaRandom(new Random()); } // create()

    int m_188503_(int bound); // nextInt(bound)

    double m_188500_(); // nextDouble

    record JavaRandom(Random random) implements RandomSource {
        public int m_188503_(int bound) { return random.nextInt(bound); }

        public double m_188500_() { return random.nextDouble(); }
    }
}
