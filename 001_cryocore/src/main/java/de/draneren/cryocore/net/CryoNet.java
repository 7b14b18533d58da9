/*
 * Defines the cryocore network channels as payload records and registers them with NeoForge. Each
 * record pairs a Type built by channel with a StreamCodec. register covers the base screen
 * channels under VERSION, and registerExt covers the extension channels under EXT_VERSION; both
 * are given the RegisterPayloadHandlersEvent and decide per channel whether a handler is attached.
 * The string length caps the codecs share are the static fields at the end. Each record reads them
 * in its own static initializer, which runs after CryoNet's statics are set, because CryoNet's
 * initializer touches no record.
 */
package de.draneren.cryocore.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Netzwerk-Kanäle von cryocore: Payload-Typen und ihre Registrierung. */
public final class CryoNet {
    /**
     * Not read within this class; it holds the same number as VERSION, and Hello carries an int
     * protocol field.
     */
    public static final int PROTOCOL = 3;
    /**
     * Passed to event.registrar in register; the extension channels use EXT_VERSION, so each
     * group's version can change independently.
     */
    public static final String VERSION = "3";
    public static final String EXT_VERSION = "1";

    /**
     * Only static members and nested records are used, so no instance is ever needed.
     */
    private CryoNet() {}

    /**
     * Builds a payload Type with id cryocore:path, e.g. channel("hello") gives cryocore:hello.
     * Every path used below is distinct, which keeps each record's id unique in the shared
     * namespace.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> channel(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("cryocore", path));
    }

    /**
     * Registrierung der Erweiterungs-Kanäle. Fehlt ein C→S-Handler, wird der Kanal mit einem
     * leeren Handler registriert; fehlt ein S→C-Handler, ohne Handler.
     */
    public static void registerExt(RegisterPayloadHandlersEvent event, ExtHandlers h) {
        // optional() lets a peer without these channels still connect. h itself must not be null,
        // since every handler is read through it.
        PayloadRegistrar r = event.registrar(EXT_VERSION).optional();
        // With no handler given, a no-op lambda is used, so an incoming Keys payload is still
        // decoded by CODEC and then dropped.
        r.playToServer(Keys.TYPE, Keys.CODEC, h.onKeys() != null ? h.onKeys() : (p, c) -> {});
        r.playToServer(PackStatus.TYPE, PackStatus.CODEC, h.onPackStatus() != null ? h.onPackStatus() : (p, c) -> {});
        r.playToServer(OverlaySignal.TYPE, OverlaySignal.CODEC,
                h.onOverlaySignal() != null ? h.onOverlaySignal() : (p, c) -> {});
        // The overload without a handler still registers type and codec, so KeyWatch can be
        // encoded and sent even when this side attaches no handler.
        if (h.onKeyWatch() != null) r.playToClient(KeyWatch.TYPE, KeyWatch.CODEC, h.onKeyWatch());
        else r.playToClient(KeyWatch.TYPE, KeyWatch.CODEC);
        if (h.onPackOffer() != null) r.playToClient(PackOffer.TYPE, PackOffer.CODEC, h.onPackOffer());
        else r.playToClient(PackOffer.TYPE, PackOffer.CODEC);
        if (h.onPackChunk() != null) r.playToClient(PackChunk.TYPE, PackChunk.CODEC, h.onPackChunk());
        else r.playToClient(PackChunk.TYPE, PackChunk.CODEC);
        if (h.onOverlay() != null) r.playToClient(Overlay.TYPE, Overlay.CODEC, h.onOverlay());
        else r.playToClient(Overlay.TYPE, Overlay.CODEC);
        if (h.onWheel() != null) r.playToClient(Wheel.TYPE, Wheel.CODEC, h.onWheel());
        else r.playToClient(Wheel.TYPE, Wheel.CODEC);
        // PhysUp and PhysDown share one field layout but are separate types, so each direction has
        // its own id and its own registration.
        r.playToServer(PhysUp.TYPE, PhysUp.CODEC, h.onPhysUp() != null ? h.onPhysUp() : (p, c) -> {});
        if (h.onPhysDown() != null) r.playToClient(PhysDown.TYPE, PhysDown.CODEC, h.onPhysDown());
        else r.playToClient(PhysDown.TYPE, PhysDown.CODEC);
    }

    /** Registrierung der Grund-Kanäle (Hello, Event, Show, Close, Vars, Cam). */
    public static void register(RegisterPayloadHandlersEvent event, IPayloadHandler<Hello> onHello,
                                IPayloadHandler<Event> onEvent,
                                IPayloadHandler<Show> onShow, IPayloadHandler<Close> onClose,
                                IPayloadHandler<Vars> onVars, IPayloadHandler<Cam> onCam) {
        // Same pattern as registerExt but under VERSION. A null onHello or onEvent means those
        // server-bound payloads are decoded and discarded.
        PayloadRegistrar r = event.registrar(VERSION).optional();
        r.playToServer(Hello.TYPE, Hello.CODEC, onHello != null ? onHello : (p, c) -> {});
        r.playToServer(Event.TYPE, Event.CODEC, onEvent != null ? onEvent : (p, c) -> {});
        // For Show, Close, Vars and Cam, a null handler means registration without a handler, as
        // in registerExt.
        if (onShow != null) r.playToClient(Show.TYPE, Show.CODEC, onShow);
        else r.playToClient(Show.TYPE, Show.CODEC);
        if (onClose != null) r.playToClient(Close.TYPE, Close.CODEC, onClose);
        else r.playToClient(Close.TYPE, Close.CODEC);
        if (onVars != null) r.playToClient(Vars.TYPE, Vars.CODEC, onVars);
        else r.playToClient(Vars.TYPE, Vars.CODEC);
        if (onCam != null) r.playToClient(Cam.TYPE, Cam.CODEC, onCam);
        else r.playToClient(Cam.TYPE, Cam.CODEC);
    }

    /** C→S: Protokoll und Fähigkeiten. */
    public record Hello(int protocol, String caps) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = channel("hello");
        /**
         * composite writes protocol as a VarInt, then caps as UTF-8, and reads them back in the
         * same order into Hello::new. A caps string over 8192 characters fails to encode or
         * decode.
         */
        public static final StreamCodec<ByteBuf, Hello> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Hello::protocol,
                ByteBufCodecs.stringUtf8(8192), Hello::caps,
                Hello::new);
        /**
         * type() must return the registered TYPE; NeoForge uses it to find the codec when sending.
         */
        @Override public Type<Hello> type() { return TYPE; }
    }

    /** S→C: öffne diesen Screen mit diesem Schema (JSON). */
    public record Show(String screen, String json) implements CustomPacketPayload {
        public static final Type<Show> TYPE = channel("show");
        /**
         * The screen name is capped by NAME (128) and the schema JSON by BIG (900,000), written in
         * that order.
         */
        public static final StreamCodec<ByteBuf, Show> CODEC = StreamCodec.composite(
                NAME, Show::screen, BIG, Show::json, Show::new);
        @Override public Type<Show> type() { return TYPE; }
    }

    /** S→C: schließe diesen Screen. */
    public record Close(String screen) implements CustomPacketPayload {
        public static final Type<Close> TYPE = channel("close");
        /**
         * map turns the NAME string codec into a Close codec. Decoding wraps the string with
         * Close::new and encoding takes it back out via Close::screen, so the wire form is just
         * the bare string.
         */
        public static final StreamCodec<ByteBuf, Close> CODEC = NAME.map(Close::new, Close::screen);
        @Override public Type<Close> type() { return TYPE; }
    }

    /** S→C: Wert-Update für den Screen (JSON). */
    public record Vars(String json) implements CustomPacketPayload {
        public static final Type<Vars> TYPE = channel("vars");
        /**
         * Same bare-string form as Close, but with the BIG cap.
         */
        public static final StreamCodec<ByteBuf, Vars> CODEC = BIG.map(Vars::new, Vars::json);
        @Override public Type<Vars> type() { return TYPE; }
    }

    /** S→C: Kamera (JSON). */
    public record Cam(String json) implements CustomPacketPayload {
        public static final Type<Cam> TYPE = channel("cam");
        /**
         * Uses NAME_BIG (2048), so camera JSON has a far smaller cap than Show or Vars.
         */
        public static final StreamCodec<ByteBuf, Cam> CODEC = NAME_BIG.map(Cam::new, Cam::json);
        @Override public Type<Cam> type() { return TYPE; }
    }

    /** C→S: Ereignis eines Screen-Elements (Art und Wert). */
    public record Event(String screen, String element, String kind, String value) implements CustomPacketPayload {
        public static final Type<Event> TYPE = channel("event");
        /**
         * The fields travel in declaration order. screen, element and kind are each capped by
         * NAME, and value by SMALL (512).
         */
        public static final StreamCodec<ByteBuf, Event> CODEC = StreamCodec.composite(
                NAME, Event::screen, NAME, Event::element, NAME, Event::kind, SMALL, Event::value,
                Event::new);
        @Override public Type<Event> type() { return TYPE; }
    }

    /** S→C: welche Tasten dieser Client melden soll (JSON). */
    public record KeyWatch(String json) implements CustomPacketPayload {
        public static final Type<KeyWatch> TYPE = channel("keywatch");
        public static final StreamCodec<ByteBuf, KeyWatch> CODEC =
                NAME_BIG.map(KeyWatch::new, KeyWatch::json);
        @Override public Type<KeyWatch> type() { return TYPE; }
    }

    /** C→S: gemeldete Tasten. */
    public record Keys(String down) implements CustomPacketPayload {
        public static final Type<Keys> TYPE = channel("keys");
        /**
         * All reported keys arrive as one string capped by SMALL; splitting it is left to the
         * handler.
         */
        public static final StreamCodec<ByteBuf, Keys> CODEC = SMALL.map(Keys::new, Keys::down);
        @Override public Type<Keys> type() { return TYPE; }
    }

    /** S→C: Server bietet ein Pack (SHA-1 + Größe). */
    public record PackOffer(String sha1, int size) implements CustomPacketPayload {
        public static final Type<PackOffer> TYPE = channel("packoffer");
        /**
         * sha1 uses NAME (128 characters), which fits a 40-character hexadecimal SHA-1. size is a
         * VarInt and therefore limited to the int range.
         */
        public static final StreamCodec<ByteBuf, PackOffer> CODEC = StreamCodec.composite(
                NAME, PackOffer::sha1, ByteBufCodecs.VAR_INT, PackOffer::size, PackOffer::new);
        @Override public Type<PackOffer> type() { return TYPE; }
    }

    /** S→C: ein Slice des Packs (bis 512 KB), mit Index und Gesamtzahl. */
    public record PackChunk(String sha1, int index, int total, byte[] data) implements CustomPacketPayload {
        /**
         * 524,288 bytes; byteArray(CHUNK) caps data at that length. Example: a 1,200,000-byte pack
         * needs 3 slices with index 0 to 2 and total 3, the last holding 151,424 bytes.
         */
        public static final int CHUNK = 512 * 1024;
        public static final Type<PackChunk> TYPE = channel("packchunk");
        /**
         * The codec does not check index against total; keeping them consistent is up to the code
         * that builds and reads the slices.
         */
        public static final StreamCodec<ByteBuf, PackChunk> CODEC = StreamCodec.composite(
                NAME, PackChunk::sha1,
                ByteBufCodecs.VAR_INT, PackChunk::index,
                ByteBufCodecs.VAR_INT, PackChunk::total,
                ByteBufCodecs.byteArray(CHUNK), PackChunk::data,
                PackChunk::new);
        @Override public Type<PackChunk> type() { return TYPE; }
    }

    /** C→S: der Client meldet den Pack-Zustand zurück. */
    public record PackStatus(String sha1, String status) implements CustomPacketPayload {
        public static final Type<PackStatus> TYPE = channel("packstatus");
        /**
         * Both sha1 and status are capped by NAME (128).
         */
        public static final StreamCodec<ByteBuf, PackStatus> CODEC =
                StreamCodec.composite(NAME, PackStatus::sha1, NAME, PackStatus::status, PackStatus::new);
        @Override public Type<PackStatus> type() { return TYPE; }
    }

    /** S→C: der Overlay-Zustand (JSON). */
    public record Overlay(String json) implements CustomPacketPayload {
        public static final Type<Overlay> TYPE = channel("overlay");
        public static final StreamCodec<ByteBuf, Overlay> CODEC = BIG.map(Overlay::new, Overlay::json);
        @Override public Type<Overlay> type() { return TYPE; }
    }

    /** C→S: ein Overlay-Signal (kind + JSON). */
    public record OverlaySignal(String kind, String json) implements CustomPacketPayload {
        public static final Type<OverlaySignal> TYPE = channel("overlaysignal");
        /**
         * kind is capped by NAME, and json by SMALL. A client signal is therefore limited to 512
         * characters, while Overlay state from the server may reach 900,000.
         */
        public static final StreamCodec<ByteBuf, OverlaySignal> CODEC =
                StreamCodec.composite(NAME, OverlaySignal::kind, SMALL, OverlaySignal::json, OverlaySignal::new);
        @Override public Type<OverlaySignal> type() { return TYPE; }
    }

    /** S→C: Mausrad-Zustand (JSON). */
    public record Wheel(String json) implements CustomPacketPayload {
        public static final Type<Wheel> TYPE = channel("wheel");
        /**
         * Same bare-string form as Vars, with the BIG cap.
         */
        public static final StreamCodec<ByteBuf, Wheel> CODEC = BIG.map(Wheel::new, Wheel::json);
        @Override public Type<Wheel> type() { return TYPE; }
    }

    /** C→S: Physik-Daten (Gruppe, Art, Bytes). */
    public record PhysUp(String group, int kind, byte[] data) implements CustomPacketPayload {
        public static final Type<PhysUp> TYPE = channel("physup");
        /**
         * Fields are group (NAME), kind (VarInt) and data (at most 16,384 bytes). As with
         * PackChunk, the record's equals compares the byte array by reference, not by content.
         */
        public static final StreamCodec<ByteBuf, PhysUp> CODEC =
                StreamCodec.composite(NAME, PhysUp::group, ByteBufCodecs.VAR_INT, PhysUp::kind,
                        ByteBufCodecs.byteArray(16384), PhysUp::data, PhysUp::new);
        @Override public Type<PhysUp> type() { return TYPE; }
    }

    /** S→C: Physik-Daten (Gruppe, Art, Bytes). */
    public record PhysDown(String group, int kind, byte[] data) implements CustomPacketPayload {
        public static final Type<PhysDown> TYPE = channel("physdown");
        /**
         * Same wire layout and limits as PhysUp; only the Type, and so the channel id, differs.
         */
        public static final StreamCodec<ByteBuf, PhysDown> CODEC =
                StreamCodec.composite(NAME, PhysDown::group, ByteBufCodecs.VAR_INT, PhysDown::kind,
                        ByteBufCodecs.byteArray(16384), PhysDown::data, PhysDown::new);
        @Override public Type<PhysDown> type() { return TYPE; }
    }

    /**
     * Handler der Erweiterungs-Kanäle für registerExt. Ein fehlender Handler (null) bedeutet:
     * Kanal ohne eigene Behandlung registrieren.
     */
    public record ExtHandlers(
            IPayloadHandler<KeyWatch> onKeyWatch,
            IPayloadHandler<Keys> onKeys,
            IPayloadHandler<PackOffer> onPackOffer,
            IPayloadHandler<PackChunk> onPackChunk,
            IPayloadHandler<PackStatus> onPackStatus,
            IPayloadHandler<Overlay> onOverlay,
            IPayloadHandler<OverlaySignal> onOverlaySignal,
            IPayloadHandler<Wheel> onWheel,
            IPayloadHandler<PhysUp> onPhysUp,
            IPayloadHandler<PhysDown> onPhysDown) {
        /** Fassung ohne Overlay-, Mausrad- und Physik-Kanäle. */
        public ExtHandlers(IPayloadHandler<KeyWatch> onKeyWatch, IPayloadHandler<Keys> onKeys,
                           IPayloadHandler<PackOffer> onPackOffer, IPayloadHandler<PackChunk> onPackChunk,
                           IPayloadHandler<PackStatus> onPackStatus) {
            // Example: with this form, registerExt gives OverlaySignal and PhysUp no-op handlers
            // and registers Overlay, Wheel and PhysDown without a handler.
            this(onKeyWatch, onKeys, onPackOffer, onPackChunk, onPackStatus, null, null, null, null, null);
        }
        /** Fassung mit Overlay-Zustand, ohne Overlay-Signale. */
        public ExtHandlers(IPayloadHandler<KeyWatch> onKeyWatch, IPayloadHandler<Keys> onKeys,
                           IPayloadHandler<PackOffer> onPackOffer, IPayloadHandler<PackChunk> onPackChunk,
                           IPayloadHandler<PackStatus> onPackStatus, IPayloadHandler<Overlay> onOverlay) {
            // OverlaySignal and PhysUp still fall back to no-op handlers, and Wheel and PhysDown
            // to handler-less registration.
            this(onKeyWatch, onKeys, onPackOffer, onPackChunk, onPackStatus, onOverlay, null, null, null, null);
        }
        /** Fassung ohne Mausrad-Kanal. */
        public ExtHandlers(IPayloadHandler<KeyWatch> onKeyWatch, IPayloadHandler<Keys> onKeys,
                           IPayloadHandler<PackOffer> onPackOffer, IPayloadHandler<PackChunk> onPackChunk,
                           IPayloadHandler<PackStatus> onPackStatus, IPayloadHandler<Overlay> onOverlay,
                           IPayloadHandler<OverlaySignal> onOverlaySignal) {
            // Wheel, PhysUp and PhysDown are left null and fall back as described in registerExt.
            this(onKeyWatch, onKeys, onPackOffer, onPackChunk, onPackStatus, onOverlay, onOverlaySignal, null, null, null);
        }
        /** Fassung ohne Physik-Kanäle. */
        public ExtHandlers(IPayloadHandler<KeyWatch> onKeyWatch, IPayloadHandler<Keys> onKeys,
                           IPayloadHandler<PackOffer> onPackOffer, IPayloadHandler<PackChunk> onPackChunk,
                           IPayloadHandler<PackStatus> onPackStatus, IPayloadHandler<Overlay> onOverlay,
                           IPayloadHandler<OverlaySignal> onOverlaySignal, IPayloadHandler<Wheel> onWheel) {
            // Only the two physics handlers are left null; PhysUp then gets a no-op handler and
            // PhysDown none.
            this(onKeyWatch, onKeys, onPackOffer, onPackChunk, onPackStatus, onOverlay, onOverlaySignal, onWheel, null, null);
        }
    }

    // Längen-Obergrenzen der String-Codecs je Kanalart.
    private static final StreamCodec<ByteBuf, String> BIG = ByteBufCodecs.stringUtf8(900_000);
    /**
     * 512 characters, used for Event.value, Keys.down and OverlaySignal.json.
     */
    private static final StreamCodec<ByteBuf, String> SMALL = ByteBufCodecs.stringUtf8(512);
    /**
     * 128 characters, used for screen, element and kind names and for the sha1, status and group
     * fields.
     */
    private static final StreamCodec<ByteBuf, String> NAME = ByteBufCodecs.stringUtf8(128);
    /**
     * 2048 characters, used only by Cam and KeyWatch; BIG (900,000) serves Show, Vars, Overlay and
     * Wheel. The caps count characters, so a string's UTF-8 byte form can be longer than its cap.
     */
    private static final StreamCodec<ByteBuf, String> NAME_BIG = ByteBufCodecs.stringUtf8(2048);
}
