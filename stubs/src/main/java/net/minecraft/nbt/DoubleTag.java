// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

/** double values are kept as a NumericTag. */
public final class DoubleTag {
    private DoubleTag() {}
    public static NumericTag valueOf(double v) { return new NumericTag(v); }
}
