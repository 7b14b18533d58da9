// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.nbt;

/** byte, short, int, long, float or double, kept as the boxed number. */
public record NumericTag(Number value) implements Tag {
    @Override public NumericTag copy() { return this; }

    @Override public String toString() {
        String suffix = value instanceof Byte ? "b" : value instanceof Short ? "s" : value instanceof Long ? "L"
                : value instanceof Float ? "f" : value instanceof Double ? "d" : "";
        return value + suffix;
    }
}
