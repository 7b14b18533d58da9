// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

/** int values are kept as a NumericTag. */
public final class IntTag {
    private IntTag() {}
    public static NumericTag valueOf(int v) { return new NumericTag(v); }
}
