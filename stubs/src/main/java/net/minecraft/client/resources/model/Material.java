// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record Material(TextureAtlasSprite sprite) {}
