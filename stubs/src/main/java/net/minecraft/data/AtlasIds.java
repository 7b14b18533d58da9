// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    private AtlasIds() {}
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
}
