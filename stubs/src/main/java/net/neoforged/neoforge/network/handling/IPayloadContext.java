// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** The side a payload arrived on: the sending player on the server. */
public interface IPayloadContext {
    Player player();
}
