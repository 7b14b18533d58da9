// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** Sends to the server; throws when there is no connection or the server lacks the channel. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c == null) throw new IllegalStateException("Not connected to a server");
        c.send(payload);
        for (CustomPacketPayload p : more) c.send(p);
    }
}
