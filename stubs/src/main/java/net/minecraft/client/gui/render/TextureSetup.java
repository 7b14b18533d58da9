// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.gui.render;

import net.minecraft.resources.Identifier;

/** Textures bound for a GUI element; null texture means plain colour. */
public record TextureSetup(Identifier texture) {
    private static final TextureSetup NONE = new TextureSetup(null);
    public static TextureSetup noTexture() { return NONE; }
}
