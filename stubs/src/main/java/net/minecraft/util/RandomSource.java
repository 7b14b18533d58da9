// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.util;

import java.util.Random;

/** A random number source. */
public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) { this.random = random; }

    public static RandomSource create() { return new RandomSource(new Random()); }

    public float nextFloat() { return random.nextFloat(); }
}
