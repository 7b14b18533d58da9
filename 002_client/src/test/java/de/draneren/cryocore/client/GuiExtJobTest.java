package de.draneren.cryocore.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.draneren.cryocore.client.ui.WheelScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Overlays and wheel menus, driven by server modules; their limits and checked mistakes. */
class GuiExtJobTest {

    /** Runs r on the client thread (where the client's state lives) and returns its result. */
    static <T> T onClient(Supplier<T> r) { return Host.onClient(r); }

    /** Writes and loads a server module; returns its folder name. */
    static String module(String name, String mainJs) {
        Host.write("cryocore/modules/" + name + "/main.js", mainJs);
        String r = Host.text("/cryo reload " + name); // the file watcher may have loaded it already
        // Both replies are accepted, with or without 'neu ', because either the watcher or this
        // reload may load the module first.
        assertTrue(r.matches("Modul " + name + " (neu )?geladen\\."), r);
        return name;
    }

    static void unload(String name) {
        Host.run("/cryo unload " + name);
        try (Stream<Path> s = Files.walk(Path.of("cryocore/modules", name))) {
            // Reverse order deletes files before their folders, since a non-empty folder cannot be
            // deleted. A missing folder is ignored.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException ignored) {}
    }

    /** Polls a /cryo eval expression once per tick until its reply contains want. */
    static String until(String expr, String want) {
        String t = "";
        // The tick sits in the loop update, so the first check runs before any tick. Gives up
        // after 100 checks.
        for (int i = 0; i < 100; i++, Host.ticks(1)) if ((t = Host.text("/cryo eval " + expr)).contains(want)) return t;
        // fail always throws; the return only satisfies the compiler.
        return fail(expr + " never gave " + want + ", last: " + t);
    }

    /** The overlay display entities at z=33 in the client level, each described by f, sorted. */
    static List<String> shown(Function<Entity, String> f) {
        // Only live Display entities with an id of at least 0x3F000000 and block z 33 count.
        // Sorting makes the result independent of entity order.
        return onClient(() -> StreamSupport.stream(Minecraft.getInstance().level.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof Display && e.isAlive() && e.getId() >= 0x3F000000 && (int) Math.floor(e.getZ()) == 33)
                .map(f).sorted().toList());
    }

    /** Block positions of the overlay display entities at z=33, sorted. */
    static List<String> displays() {
        return shown(e -> (int) Math.floor(e.getX()) + "," + (int) Math.floor(e.getY()) + "," + (int) Math.floor(e.getZ()));
    }

    static final String OV_MODULE = """
            module.exports = { setup(ctx) {
              ctx.on('overlaySignal', (p, kind, json) => { const s = cryo.shared(); s.put('clib_sig', (s.get('clib_sig') || '') + kind + json + ';'); });
              ctx.command('clib_ov', (src, text) => '' + cryo.gui.overlay(cryo.players()[0], text));
            }};""";

    @Test
    void overlayGroupsSetMoveAddDeleteClearAndSignalBack() {
        module("clib_ov", OV_MODULE);
        try {
            String seq = "[\"v\",\"sequenz\",{\"schritte\":[[0,[\"v\",\"signal\",\"los\"]]]}]";
            assertEquals("true", Host.text("/cr clib_ov {\"op\":\"set\",\"g\":\"clib_a\",\"o\":[3,-60,33],\"e\":["
                    + "[\"b\",0,0,0,\"minecraft:stone\"],[\"b\",1,0,0,\"minecraft:stone\"]," + seq + "]}"));
            Host.ticks(5);
            assertEquals(List.of("3,-60,33", "4,-60,33"), displays());
            Host.run("/cr clib_ov {\"op\":\"move\",\"g\":\"clib_a\",\"o\":[10,-60,33]}");
            Host.run("/cr clib_ov {\"op\":\"add\",\"g\":\"clib_a\",\"e\":[[\"b\",0,1,0,\"minecraft:stone\"]]}");
            Host.ticks(5);
            assertArrayEquals(new double[]{10, -60, 33}, onClient(() -> Overlay.origin("clib_a")));
            // After the move to x 10, the blocks at 0,0,0 and 1,0,0 sit at 10,-60 and 11,-60, and
            // the added 0,1,0 sits at 10,-59. As strings, "-59" sorts before "-60".
            assertEquals(List.of("10,-59,33", "10,-60,33", "11,-60,33"), displays());
            // the sequence inside the group signals back to the server module as script events
            String sig = until("cryo.shared().get('clib_sig')", "sequenz:ende");
            // The signal carries the sequence id, which is the group name plus "#seq".
            assertTrue(sig.contains("sequenz:schritt{\"id\":\"clib_a#seq\",\"g\":\"clib_a\",\"n\":\"los\"};"), sig);
            Host.run("/cr clib_ov {\"op\":\"del\",\"g\":\"clib_a\"}");
            Host.ticks(3);
            assertEquals(List.of(), displays());
            assertFalse(onClient(() -> Overlay.has("clib_a")));

            // clear removes every server group but keeps the client's own ~groups, which the server may not touch
            Host.run("/cr clib_ov {\"g\":\"clib_b\",\"e\":[[\"b\",0,0,0,\"minecraft:stone\"]]}");
            onClient(() -> { Overlay.applyLocal("{\"g\":\"~clib\",\"o\":[0,-55,0],\"e\":[]}"); return null; });
            // The server may not touch ~groups: this set must leave ~clib at 0,-55,0, as checked
            // below.
            Host.run("/cr clib_ov {\"op\":\"set\",\"g\":\"~clib\",\"o\":[5,5,5],\"e\":[]}");
            Host.run("/cr clib_ov {\"op\":\"clear\"}");
            Host.ticks(3);
            assertFalse(onClient(() -> Overlay.has("clib_b")));
            assertArrayEquals(new double[]{0, -55, 0}, onClient(() -> Overlay.origin("~clib")));
            onClient(() -> { Overlay.applyLocal("{\"op\":\"del\",\"g\":\"~clib\"}"); return null; });
            // too long for the overlay channel: refused on the server
            assertEquals("false", Host.text("/cryo eval cryo.gui.overlay(cryo.players()[0], 'x'.repeat(800001))"));
        } finally {
            unload("clib_ov");
        }
    }

    /** Block x and yaw of the overlay display entities at z=33, sorted. */
    static List<String> turned() { return shown(e -> Math.round(e.getX()) + " " + Math.round(e.getYRot())); }

    @Test
    void childGroupTurnsItsPartsBackAndAddsThemTurnedAndABrokenDelayedDecalIsDropped() {
        try {
            PhysTest.lokal("{'g':'~clib_p','o':[20,-60,33],'e':[]}");
            PhysTest.lokal("{'g':'~clib_k','p':'~clib_p','ry':180,'e':[['b',2,0,0,'minecraft:stone']]}");
            // Parent at x 20, child turned 180: the block at offset 2 lands at x 18 with yaw 180.
            // Turned back to 0 it lands at 22.
            assertEquals(List.of("18 180"), turned());
            PhysTest.lokal("{'op':'move','g':'~clib_k','o':[0,0,0],'ry':0}");
            assertEquals(List.of("22 0"), turned());
            PhysTest.lokal("{'op':'move','g':'~clib_k','o':[0,0,0],'ry':180}");
            // Added while the child is turned, offset 1 lands at 19, turned like the rest.
            PhysTest.lokal("{'op':'add','g':'~clib_k','e':[['b',1,0,0,'minecraft:stone']]}");
            assertEquals(List.of("18 180", "19 180"), turned());
            // a delayed decal that cannot be read is dropped once, and the client tick goes on
            PhysTest.lokal("{'g':'~clib_s','o':[20,-60,33],'e':[['s','x',0,0,0,1,0,1,'red',0,2]]}");
            PhysTest.lokal("{'g':'~clib_v','e':[['v','kugel',20.5,-57,36,0.3,'holz',1,1]]}");
            Host.ticks(20);
            // The Kugel starts at y -57 and must have fallen below -58 in 20 ticks, so client
            // ticks still run after the broken 's' entry.
            assertTrue(onClient(() -> Sync.box("~clib_v", 0).p.y) < -58);
        } finally {
            for (String g : new String[] {"~clib_k", "~clib_p", "~clib_s", "~clib_v"}) PhysTest.lokal("{'op':'del','g':'" + g + "'}");
        }
    }

    static final String WHEEL_MODULE = """
            module.exports = { setup(ctx) {
              ctx.on('wheel', (p, id, path) => { cryo.shared().put('clib_wahl', id + ' ' + path); });
              ctx.command('clib_wh', (src, text) => {
                const p = cryo.players()[0], g = cryo.gui, w = text.split(' ');
                if (w[0] == 'open') return '' + g.wheelOpen(p, w[1]);
                if (w[0] == 'remove') return '' + g.wheelRemove(p, w[1]);
                if (w[0] == 'close') return '' + g.wheelClose(p);
                if (w[0] == 'def') { const items = [];
                  for (let i = 0; i < +w[3]; i++) items.push({id: 'i' + i});
                  return '' + g.wheel(p, {id: w[1], title: w[2], items: items}); }
                return '' + g.wheel(p, text);
              });
            }};""";

    /** The open wheel (or null), its id and title. */
    static String wheel() {
        return onClient(() -> Minecraft.getInstance().gui.screen() instanceof WheelScreen w
                ? w.wheelId() + " " + w.getTitle().getString() : null);
    }

    /** Right-clicks the open wheel at angle/radius pairs (0 = top, clockwise; times the ring radius), in one frame. */
    static void click(double... at) {
        onClient(() -> {
            WheelScreen w = (WheelScreen) Minecraft.getInstance().gui.screen();
            for (int i = 0; i < at.length; i += 2) {
                // Radius is 0.2 x the smaller screen side x the given factor. y is subtracted
                // because screen y grows downward, so 0 degrees is straight up.
                double r = Math.min(w.width, w.height) * 0.2 * at[i + 1], a = Math.toRadians(at[i]);
                w.mouseClicked(new MouseButtonEvent(w.width / 2.0 + Math.sin(a) * r, w.height / 2.0 - Math.cos(a) * r,
                        new MouseButtonInfo(1, 0)), false);
            }
            return null;
        });
    }

    @Test
    void wheelDefinedOpenedChosenAndItsLimits() {
        module("clib_wh", WHEEL_MODULE);
        try {
            Host.run("/cr clib_wh {\"id\":\"clib\",\"title\":\"Testrad\",\"items\":[{\"id\":\"a\"},{\"id\":\"b\"},"
                    + "{\"id\":\"c\",\"sub\":[{\"id\":\"x\"},{\"id\":\"y\"}]}],\"bind\":\"q\"}");
            assertEquals("true", Host.text("/cr clib_wh open clib"));
            Host.ticks(3);
            assertEquals("clib Testrad", wheel());
            // Three items give 120-degree segments centred on 0, 120 and 240, so 120 hits b.
            click(120, 1); // segment b
            assertEquals("clib b", until("cryo.shared().get('clib_wahl')", "clib b").strip());
            assertEquals(null, wheel());
            // its bound key opens it: letter keys arrive with their upper-case key code
            onClient(() -> { Minecraft mc = Minecraft.getInstance();
                mc.keyboardHandler.keyPress(mc.getWindow().handle(), 1, new net.minecraft.client.input.KeyEvent(20, 'Q', 0)); return null; });
            assertEquals("clib Testrad", wheel());
            // A click near the middle closes the wheel again without a choice.
            click(0, 0.1);
            // a segment with a sub ring opens it (the wheel stays open), then a sub segment is chosen
            Host.run("/cr clib_wh open clib");
            Host.ticks(3);
            // 240 hits c and opens its sub ring. 225 at 1.95 x the radius then lands on x in the
            // outer ring, in the same frame.
            click(240, 1, 225, 1.95);
            until("cryo.shared().get('clib_wahl')", "clib c/x");
            // the middle cancels without a choice
            Host.run("/cryo eval cryo.shared().put('clib_wahl', '')");
            Host.run("/cr clib_wh open clib");
            Host.ticks(3);
            click(0, 0.1);
            Host.ticks(5);
            assertEquals(null, wheel());
            assertEquals("", Host.text("/cryo eval cryo.shared().get('clib_wahl')"));

            // at most 12 entries per ring: with 13 the last is dropped, so 330 degrees is the 12th entry
            Host.run("/cr clib_wh def clib 13er 13");
            Host.run("/cr clib_wh open clib");
            Host.ticks(3);
            click(330, 1);
            until("cryo.shared().get('clib_wahl')", "clib i11");
            // at most 8 wheels: a new id beyond them is refused, redefining a known one still works
            for (int i = 0; i < 9; i++) Host.run("/cr clib_wh def clib" + i + " alt 2");
            Host.run("/cr clib_wh def clib0 neu 2");
            Host.run("/cr clib_wh open clib8"); // refused, so unknown: opens nothing
            Host.ticks(3);
            assertEquals(null, wheel());
            Host.run("/cr clib_wh open clib0");
            Host.ticks(3);
            assertEquals("clib0 neu", wheel());
            click(0, 0.1);
        } finally {
            Host.run("/cr clib_wh close");
            // Removes every id tried, including refused ones.
            for (int i = 0; i < 9; i++) Host.run("/cr clib_wh remove clib" + i);
            Host.run("/cr clib_wh remove clib");
            unload("clib_wh");
        }
    }
}
