/*
 * Checks cryo.gui and the events that come back from the client. It swaps
 * PacketDistributor.toClient for a recorder, so every payload the server sends lands in GOT and
 * SENT instead. Before the player declares channels, the gui calls send nothing. After kanaele and
 * a Hello payload, the same eleven calls send their payloads in order. Client payloads fed in
 * through StandInHost reach the module's handlers, which write them to a log the test reads with a
 * command. hoeren must run before aufraeumen, which puts the saved sender back.
 */
package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.draneren.cryocore.net.CryoNet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** cryo.gui sends payloads to the client; hello/event/keys/overlaySignal come back as script events. */
class GuiJobTest {
    /** Payloads sent to clients while hearing, and the same as "receiver payload". */
    static final List<CustomPacketPayload> GOT = new CopyOnWriteArrayList<>();
    /**
     * Each payload prefixed with the player's profile name, so sends can be compared as plain
     * strings.
     */
    static final List<String> SENT = new CopyOnWriteArrayList<>();
    /**
     * Holds the sender that hoeren replaced; if aufraeumen runs without hoeren first, it sets
     * toClient to null.
     */
    static BiConsumer<ServerPlayer, CustomPacketPayload> vorher;

    static void hoeren() {
        GOT.clear();
        SENT.clear();
        vorher = PacketDistributor.toClient;
        // The recorder does not call the saved sender, so while hearing, no payload goes any
        // further.
        PacketDistributor.toClient = (p, m) -> { GOT.add(m); SENT.add(p.getGameProfile().name() + " " + m); };
    }

    /** Stops hearing; the player's channels and client state are dropped. */
    static void aufraeumen() {
        PacketDistributor.toClient = vorher;
        // Drops the channels that kanaele added, so a later test starts with a player that has no
        // CryoClient.
        StandInHost.player().connection.channels.clear();
        Gui.left(StandInHost.player().getUUID());
    }

    /** Channels a CryoClient declares on its connection. */
    static void kanaele(ServerPlayer p, CustomPacketPayload.Type<?>... t) {
        // Adds each type's id to the connection's channels, the way a client declares what it can
        // receive.
        for (CustomPacketPayload.Type<?> x : t) p.connection.channels.add(x.id());
    }

    /** Payloads from the player's client, then two ticks to handle them. */
    static void vomClient(CustomPacketPayload... ps) {
        for (CustomPacketPayload p : ps) StandInHost.fromClient(StandInHost.player(), p);
        Host.ticks(2);
    }

    @Test
    void guiCallsSendPayloadsAndClientPayloadsFireScriptEvents() {
        ClearJobTest.modul("srvb_gui", """
                const log = [];
                module.exports = { setup(ctx) {
                  ['guiReady', 'guiEvent', 'wheel', 'key', 'overlaySignal'].forEach(n => ctx.on(n, function () {
                    log.push(n + ':' + Array.prototype.slice.call(arguments, 1).join('/')); }));
                  ctx.command('srvb_glog', () => log.splice(0).join(','));
                  ctx.command('srvb_gui', () => {
                    const p = cryo.player('Dev'), g = cryo.gui;
                    return [g.open(p, 'scr', {type: 'panel'}), g.vars(p, {a: 1, b: 2}), g.vars(p, {a: 1, b: null}),
                      g.camera(p, {target: p, dist: 4}), g.roll(p, 10, -5), g.spin(p, 30), g.watchKeys(p, ['Space'], 'space'),
                      g.wheel(p, {id: 'w'}), g.wheelOpen(p, 'w'), g.overlay(p, '{"op":"clear"}'), g.close(p, 'scr')].join(' ');
                  });
                } };""");
        hoeren();
        try {
            // no CryoClient yet: nothing is sent
            assertEquals("false 0 0 false false false false false false false ", Host.text("/cr srvb_gui"));
            assertEquals(List.of(), SENT);
            kanaele(StandInHost.player(), CryoNet.KeyWatch.TYPE, CryoNet.Wheel.TYPE, CryoNet.Overlay.TYPE);
            // The Hello carries the protocol and the node list camera and camera-roll.
            vomClient(new CryoNet.Hello(CryoNet.PROTOCOL, "{\"nodes\":[\"camera\",\"camera-roll\"]}"));
            assertEquals("guiReady:", Host.text("/cr srvb_glog"));
            // vars now returns 2 and then 1. The first call sends a and b. The second sends only
            // b:null, because a is still 1, as the payloads below show.
            assertEquals("true 2 1 true true true true true true true ", Host.text("/cr srvb_gui"));
            // The camera target goes out as the player's entity id with mode orbit. roll's -5 is
            // sent as ms 0.0. The key 'Space' is sent lower-case in both keys and consume.
            assertEquals(List.of("Dev Show[screen=scr, json={\"type\":\"panel\"}]", "Dev Vars[json={\"a\":1,\"b\":2}]",
                    "Dev Vars[json={\"b\":null}]", "Dev Cam[json={\"dist\":4,\"mode\":\"orbit\",\"target\":" + StandInHost.player().getId() + "}]",
                    "Dev Cam[json={\"mode\":\"roll\",\"deg\":10.0,\"ms\":0.0}]", "Dev Cam[json={\"mode\":\"roll\",\"spin\":30.0}]",
                    "Dev KeyWatch[json={\"keys\":[\"space\"],\"consume\":[\"space\"]}]", "Dev Wheel[json={\"id\":\"w\",\"op\":\"define\"}]",
                    "Dev Wheel[json={\"op\":\"open\",\"id\":\"w\"}]", "Dev Overlay[json={\"op\":\"clear\"}]", "Dev Close[screen=scr]"), SENT);
            // unwatched keys and overlay signals without a kind are dropped
            vomClient(new CryoNet.Event("scr", "btn", "click", "1"), new CryoNet.Event("wheel:w", "a", "pick", ""),
                    new CryoNet.Keys("space,tab"), new CryoNet.Keys(""), new CryoNet.OverlaySignal("k", "{}"),
                    new CryoNet.OverlaySignal("", "{}"));
            // Handlers log arguments from index 1 on. Keys "space,tab" yields only space/true,
            // because tab is not watched, and the empty Keys gives space/false. The wheel:w event
            // arrives as a wheel event with id w.
            assertEquals("guiEvent:scr/btn/click/1,wheel:w/a,key:space/true,key:space/false,overlaySignal:k/{}",
                    Host.text("/cr srvb_glog"));
            // an unloaded module's key pattern is released at the client
            SENT.clear();
            Host.run("/cryo unload srvb_gui");
            assertEquals(List.of("Dev KeyWatch[json={\"keys\":[],\"consume\":[]}]"), SENT);
        } finally {
            aufraeumen();
            ClearJobTest.weg("srvb_gui");
        }
    }
}
