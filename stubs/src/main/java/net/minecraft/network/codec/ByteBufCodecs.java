// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** VarInt, length-prefixed UTF-8 strings and byte arrays, with the given size limits. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    /**
     * Over-long values throw IllegalArgumentException in this stub, where the game's codecs throw
     * Netty's EncoderException or DecoderException.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> {
            if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
            byte[] d = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(b, d.length);
            b.writeBytes(d);
        }, b -> {
            int n = readVarInt(b);
            if (n > maxLength * 3) throw new IllegalArgumentException("String too long (" + n + " bytes)");
            byte[] d = new byte[n];
            b.readBytes(d);
            String s = new String(d, StandardCharsets.UTF_8);
            if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
            return s;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((b, d) -> {
            if (d.length > maxLength) throw new IllegalArgumentException("Byte array too long (" + d.length + " > " + maxLength + ")");
            writeVarInt(b, d.length);
            b.writeBytes(d);
        }, b -> {
            int n = readVarInt(b);
            if (n > maxLength) throw new IllegalArgumentException("Byte array too long (" + n + " > " + maxLength + ")");
            byte[] d = new byte[n];
            b.readBytes(d);
            return d;
        });
    }

    private static void writeVarInt(ByteBuf b, Integer value) {
        int v = value;
        while ((v & ~0x7F) != 0) { b.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        b.writeByte(v);
    }

    private static Integer readVarInt(ByteBuf b) {
        int r = 0, shift = 0, x;
        do {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            x = b.readByte();
            r |= (x & 0x7F) << shift;
            shift += 7;
        } while ((x & 0x80) != 0);
        return r;
    }
}
