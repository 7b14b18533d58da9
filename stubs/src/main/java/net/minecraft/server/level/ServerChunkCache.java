// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Every chunk of the stand-in world counts as loaded. */
public class ServerChunkCache {
    /**
     * Never null here.
     */
    public LevelChunk getChunkNow(int x, int z) { return new LevelChunk(new ChunkPos(x, z)); }
}
