// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();
    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }
}
