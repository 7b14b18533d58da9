// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Carries a payload to the player's client; the host connects it (no client: dropped). */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> toClient = (p, m) -> {};

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        toClient.accept(player, payload);
        for (CustomPacketPayload m : more) toClient.accept(player, m);
    }
}
