// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Block models: the particle texture of a block is block/<name> in the block atlas. */
public class BlockStateModelSet {
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);

    public Material getParticleMaterial(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return new Material(atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())));
    }
}
