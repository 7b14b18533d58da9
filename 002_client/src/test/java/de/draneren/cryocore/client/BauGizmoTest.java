/*
 * Drives /cbau and /cphys debug through chat commands in a running client. It checks the helper
 * overlay groups they create and remove, the measurement text display, and how many gizmo parts a
 * zone adds.
 */
package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.PhysEventsTest.client;
import static de.draneren.cryocore.client.PhysEventsTest.has;
import static de.draneren.cryocore.client.PhysEventsTest.ov;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /cbau build aids (grid, mirror axis, measuring the looked-at blocks) and /cphys debug gizmos. */
class BauGizmoTest {
    @BeforeAll
    static void an() { PhysEventsTest.modul(); }

    @AfterAll
    static void aus() throws Exception { PhysEventsTest.weg(); }

    /**
     * Overlay state is read on the client thread through client(...).
     */
    static boolean gruppe(String g) { return client(() -> Overlay.has(g)); }

    /**
     * Sets the player's pitch, then waits two ticks so the looked-at block can follow before the
     * next command.
     */
    static void blick(float pitch) { client(() -> { Minecraft.getInstance().player.setXRot(pitch); return null; }); Host.ticks(2); }

    @Test
    void bauhilfenUndZonenGizmos() {
        has(Host.text("/cbau grid"), "Raster an (Radius 24)");
        Host.ticks(2);
        assertTrue(gruppe("~grid"));
        has(Host.text("/cbau grid aus"), "Raster aus");
        assertFalse(gruppe("~grid"));
        has(Host.text("/cbau achse x 3"), "Spiegelachse x = 3.0");
        has(Host.text("/cbau a"), "Kein Block angesehen"); // the player looks straight ahead over the flat world
        // Looking straight down selects the block under the player's feet.
        blick(90);
        has(Host.text("/cbau a"), "A = 0 -61 0");
        // At 35 degrees down, the looked-at block is two blocks ahead. A to B then spans three
        // blocks, which the label check below expects.
        blick(35);
        has(Host.text("/cbau b"), "B = 0 -61 2");
        Host.ticks(2);
        assertTrue(gruppe("~achse") && gruppe("~mess"));
        assertTrue(client(() -> {
            for (Entity e : Minecraft.getInstance().level.getAllEntities())
                if (e instanceof Display.TextDisplay t && t.getText().getString().equals("1 x 1 x 3  =  3 Blöcke")) return true;
            return false;
        }));
        has(Host.text("/cbau aus"), "Bauhilfen aus");
        assertFalse(gruppe("~achse") || gruppe("~mess"));
        blick(0);
        // zone boxes: 12 edges each, also for a group without bodies
        ov("{'op':'set','g':'phybG','o':[0.5,-61,-5.5],'e':[['z','g1',0,0,0,2,2,2]]}");
        // The part count is taken before the gizmos are switched on, so the assertions compare
        // only the difference.
        int t0 = EffectsTest.teile();
        has(Host.text("/cphys debug zonen"), "Gizmos: formen aus, tempo aus, kontakte aus, zonen an");
        Host.ticks(2);
        assertEquals(t0 + 12, EffectsTest.teile());
        has(Host.text("/cphys debug aus"), "zonen aus");
        // Switching off removes exactly the parts that were added.
        assertEquals(t0, EffectsTest.teile());
        ov("{'op':'del','g':'phybG'}");
    }
}
