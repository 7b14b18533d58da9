// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

/** float values are kept as a NumericTag. */
public final class FloatTag {
    private FloatTag() {}
    public static NumericTag valueOf(float v) { return new NumericTag(v); }
}
