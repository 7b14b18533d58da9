// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.core.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Block-textured particles (dust, breaking). */
public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state, BlockPos pos) implements ParticleOptions {}
