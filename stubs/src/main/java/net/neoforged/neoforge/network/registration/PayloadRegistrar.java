// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Collects payload channels: type, codec, handler (null = none on this side), direction, version. */
public class PayloadRegistrar {
    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<? super ByteBuf, ?> codec, IPayloadHandler<?> handler,
                        boolean toServer, String version, boolean optional) {
    }

    private final List<Entry> entries;
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(List<Entry> entries, String version, boolean optional) {
        this.entries = entries; this.version = version; this.optional = optional;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(entries, version, true); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Appends with no check for a type already registered, unlike NeoForge, which rejects a
        // duplicate payload type, and opens no network channel.
        entries.add(new Entry(type, codec, handler, true, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        entries.add(new Entry(type, codec, handler, false, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec) {
        return playToClient(type, codec, null);
    }
}
