// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client's connection: payloads and commands go to sinks the host wires (a loopback). */
public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> payloads;
    private final Consumer<String> commands;
    private final Set<CustomPacketPayload.Type<?>> channels = new HashSet<>();

    public ClientPacketListener(Consumer<CustomPacketPayload> payloads, Consumer<String> commands) {
        this.payloads = payloads;
        this.commands = commands;
    }

    /** Channels the server has registered. */
    public void addChannel(CustomPacketPayload.Type<?> type) { channels.add(type); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type); }

    /** Throws when the server does not know the payload's channel. */
    public void send(CustomPacketPayload payload) {
        if (!hasChannel(payload.type())) throw new IllegalStateException("Unknown payload channel: " + payload.type());
        payloads.accept(payload);
    }

    /** A command without the leading slash. */
    public void sendCommand(String command) { commands.accept(command); }
}
