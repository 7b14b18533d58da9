// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A player's connection: the payload channels the client declared, and where sent packets go. */
public class ServerGamePacketListenerImpl {
    public final Set<Identifier> channels = new HashSet<>();
    /**
     * Packets are dropped until a sink is set.
     */
    public Consumer<Packet<?>> sink = p -> {};

    public void send(Packet<?> packet) { sink.accept(packet); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
}
