// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.protocol;

/** A packet the game sends over a connection. */
public interface Packet<T> {
}
