/*
 * Drives client physics through /cphys commands, local overlay JSON and one server module, then
 * reads body state on the client thread to check falling, resting, stacking, joints, ropes, jelly,
 * breaking structures, fields, materials, grabbing and vehicles. Each test makes its own group and
 * deletes it at the end, so later tests start with an empty world. lage and amClient are the
 * bridge: the physics lives on the client thread, so every read goes through Host.onClient.
 */
package de.draneren.cryocore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client physics from overlay "v" elements and /cphys, driven on the client tick; grass top at y=-60. */
class PhysTest {
    @BeforeAll
    static void host() { Host.ticks(1); }

    /** Runs s on the client thread, where the physics ticks, and returns its result. */
    static <T> T amClient(Supplier<T> s) { return Host.onClient(s); }

    /** A local overlay command with "v" elements (the form /cphys sends); single quotes stand for double quotes. */
    static void lokal(String json) { amClient(() -> { Overlay.applyLocal(json.replace('\'', '"')); return null; }); }

    /** Body i of a group: x, y, z, lowest corner y, asleep (1/0), y of its up axis. */
    static double[] lage(String g, int i) {
        // Returns six values from one client task, so they all belong to the same tick.
        return amClient(() -> {
            Rigid.Box b = Sync.box(g, i);
            double lo = Double.MAX_VALUE;
            // The lowest of the 8 box corners is the contact height, even when the box is tilted.
            for (int k = 0; k < 8; k++) lo = Math.min(lo, b.corner(k).y);
            // The up axis's y is 1 for an upright body and drops towards 0 as it tips over.
            return new double[] {b.p.x, b.p.y, b.p.z, lo, b.sleep ? 1 : 0, b.q.transform(new Vector3d(0, 1, 0)).y};
        });
    }

    @Test
    void serverModuleBodiesFallAndRestAndCphysAnswers() throws Exception {
        // The module sends a box and a ball of size 0.3 when it starts. The 0.3 matches the
        // expected ball centre of -59.7 above the grass top at -60.
        Path main = Host.write("cryocore/modules/phya/main.js", "module.exports = { setup: function (ctx) {"
                + " cryo.gui.overlay(cryo.players()[0], JSON.stringify({op: 'set', g: 'phya', e: ["
                + " ['v', 'kiste', 0.5, -57, 7, 1, 3], ['v', 'kugel', 3.5, -57, 7, 0.3, 'metall', 1, 1]]})); } };");
        Host.run("/cryo reload phya");
        // 100 ticks give both bodies time to fall, settle and go to sleep.
        Host.ticks(100);
        double[] kiste = lage("phya", 0), kugel = lage("phya", 1);
        assertEquals(-60, kiste[3], 0.03);
        assertEquals(-59.7, kugel[1], 0.03);
        assertTrue(kiste[4] == 1 && kugel[4] == 1, "both bodies asleep on the ground");
        String info = Host.text("/cphys info");
        assertTrue(info.contains("Starrkörper"), info);
        assertTrue(Host.text("/cphys test bogus").contains("unbekannte Art: bogus"));
        Host.run("/cphys flagge");
        assertTrue(amClient(() -> Phys.objs().stream().anyMatch(o -> o.getClass().getSimpleName().equals("Flag"))));
        Host.run("/cphys weg");
        assertTrue(Host.text("/cphys info").contains("| 0 Objekte"));
        Host.run("/cryo unload phya");
        // The file is deleted first; the directory can only be deleted once it is empty.
        Files.delete(main);
        Files.delete(main.getParent());
    }

    @Test
    void vehicleDrivesOnGasAndLetsTheDriverOut() {
        Host.run("/cphys test fahrzeug");
        Host.ticks(20);
        Host.run("/cphys fz einsteigen");
        assertTrue(amClient(Vehicle::sitzt));
        double[] start = lage("~physfahrzeug", 0);
        Host.run("/cphys fz gas 1 0 0");
        Host.ticks(40);
        double[] fahrt = lage("~physfahrzeug", 0);
        // 40 ticks of gas must move the vehicle more than 2 blocks along +z while its height stays
        // within 0.2.
        assertTrue(fahrt[2] - start[2] > 2, "drove forward (+z): " + start[2] + " -> " + fahrt[2]);
        assertEquals(start[1], fahrt[1], 0.2, "on its wheels");
        Host.run("/cphys fz aus");
        // Leaving the vehicle must also clear the test input, so no further gas is applied.
        assertTrue(!amClient(Vehicle::sitzt) && Vehicle.testEingabe == null);
        lokal("{'op':'del','g':'~physfahrzeug'}");
    }

    @Test
    void bodiesStackOnContactsAndDominoesTopple() {
        // The indices used below show that the stacks give bodies 0 to 3, two per stack (lower,
        // then upper), and the dominoes give bodies 4 to 8.
        lokal("{'op':'set','g':'~phya-stapel','e':[['v','stapel',6.5,-60,-6,2,1],['v','domino',-6,-60,-6,5,0]]}");
        Host.ticks(60);
        for (int s = 0; s < 2; s++) {
            double[] unten = lage("~phya-stapel", 2 * s), oben = lage("~phya-stapel", 2 * s + 1);
            assertEquals(-60, unten[3], 0.03);
            // The upper crate's lowest corner sits 0.8 above the lower crate's, the height of one
            // crate.
            assertEquals(unten[3] + 0.8, oben[3], 0.03, "upper crate rests on the lower one");
        }
        // An up-axis y below 0.8 means a tilt of more than about 37°.
        for (int i = 4; i < 9; i++) assertTrue(lage("~phya-stapel", i)[5] < 0.8, "domino " + i + " toppled");
        lokal("{'op':'del','g':'~phya-stapel'}");
    }

    @Test
    void hingeStopsAtItsLimitAndWeakRopeJointBreaks() {
        // The ball is body 0 and the stack gives bodies 1 and 2; the second ball is body 3. The
        // two ropes differ only in their last value, 0.5 and 5, and the checks expect the first to
        // break. Only the first hinge carries limits of -25 and 25.
        lokal("{'op':'set','g':'~phya-gelenk','e':[['v','kugel',-10,-57,-10,0.3,'holz',1,1],"
                + "['v','verbinde','seil','~phya-gelenk',0,0,0,0,'',-1,-10,-55,-10,2,0,0,0.5],['v','stapel',-6,-57,-10,1,1],"
                + "['v','verbinde','scharnier','~phya-gelenk',1,-0.4,0,0,'',-1,-6.4,-56.58,-10,0,0,1,0,-25,25],"
                + "['v','verbinde','scharnier','~phya-gelenk',2,0.4,0,0,'',-1,-4.75,-56.58,-10,0,0,1,0],"
                + "['v','kugel',-13,-57,-10,0.3,'holz',1,1],['v','verbinde','seil','~phya-gelenk',3,0,0,0,'',-1,-13,-55,-10,2,0,0,5]]}");
        Host.ticks(60);
        double[] grenze = lage("~phya-gelenk", 1), frei = lage("~phya-gelenk", 2);
        // This is the angle of body 1's centre below the hinge point (-6.4, -56.58), measured from
        // the horizontal. It must sit near the 25° limit.
        assertEquals(25, Math.toDegrees(Math.atan2(-56.58 - grenze[1], grenze[0] + 6.4)), 4, "hinge held at its 25° limit");
        // The free body lies on the -x side of its hinge at x = -4.75, so the horizontal offset is
        // taken the other way round.
        assertTrue(Math.toDegrees(Math.atan2(-56.58 - frei[1], -4.75 - frei[0])) > 50, "hinge without limit swings down");
        assertEquals(-59.7, lage("~phya-gelenk", 0)[1], 0.05, "weak rope broke, ball on the ground");
        assertTrue(lage("~phya-gelenk", 3)[1] > -57.2, "strong rope holds the ball");
        lokal("{'op':'del','g':'~phya-gelenk'}");
    }

    @Test
    void ropeTearsBeyondItsBreakingStretchAndCanBeCut() {
        // Both ropes run from x 4 to x 8. They differ in z (8 and 10) and in their last value,
        // 1.05 and 3; the check expects only the first to tear.
        lokal("{'op':'set','g':'~phya-seil','e':[['v','seil',4,-56,8,8,-56,8,1.0,'red',0,1.05],"
                + "['v','seil',4,-56,10,8,-56,10,1.0,'red',0,3]]}");
        Host.ticks(30);
        // Only ropes with a breaking value and z above 7 pass the filter. The check then takes
        // seile[0] to be the z = 8 rope, the one listed first.
        Phys.Obj[] seile = amClient(() -> Phys.objs().stream().filter(o -> o.net() != null && o.net().reiss > 0
                && o.pos()[2] > 7).toArray(Phys.Obj[]::new));
        assertTrue(seile[0].net().gerissen > 0 && seile[1].net().gerissen == 0);
        // Cutting at the intact rope's own position must report a positive count.
        assertTrue(amClient(() -> Phys.seilSchnitt(seile[1].pos()[0], seile[1].pos()[1], 10, 0.5)) > 0, "the intact rope can be cut");
        lokal("{'op':'del','g':'~phya-seil'}");
    }

    @Test
    void jellyStandsOnTheGround() {
        lokal("{'op':'set','g':'~phya-gelee','e':[['v','gelee',-10,-60,4]]}");
        Host.ticks(60);
        double[] h = amClient(() -> {
            Phys.Net n = Phys.objs().stream().filter(o -> o instanceof Soft.Jelly).findFirst().orElseThrow().net();
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            // The jelly's height is the spread of its node y values, from lowest to highest.
            for (int i = 0; i < n.n; i++) { lo = Math.min(lo, n.y[i]); hi = Math.max(hi, n.y[i]); }
            return new double[] {lo, hi};
        });
        assertEquals(-60, h[0], 0.02);
        assertTrue(h[1] - h[0] > 1.0, "stands about 1.2 high, was " + (h[1] - h[0]));
        lokal("{'op':'del','g':'~phya-gelee'}");
    }

    @Test
    void structurePiecesFallOnlyWhenCutOffFromTheAnchorLayer() {
        // two columns (x 0 and 2, layers 0..3) joined by a bridge voxel at the top: 9 voxels of 0.5 m
        lokal("{'op':'set','g':'~phya-bau','e':[['v','struktur',{'id':'phya','pos':[8,-60,-10],'fuell':["
                + "{'von':[0,0,0],'bis':[0,3,0]},{'von':[2,0,0],'bis':[2,3,0]},{'von':[1,3,0],'bis':[1,3,0]}]}]]}");
        int vorher = amClient(Struktur::anzahl);
        // (9.25, -59.25, -9.75) lies in voxel (2,1,0). Removing it leaves layers 2–3 of that
        // column hanging from the bridge, so only 1 voxel is lost.
        lokal("{'op':'add','g':'~phya-bau','e':[['v','struktur',{'id':'phya','op':'schaden','pos':[9.25,-59.25,-9.75],'radius':0.3}]]}");
        assertEquals(vorher - 1, amClient(Struktur::anzahl), "still carried over the bridge");
        // Voxel (0,1,0) is removed as well. Column 0's layers 2–3, the bridge and column 2's
        // layers 2–3 are now cut off from layer 0, so 1 + 1 + 5 = 7 are gone.
        lokal("{'op':'add','g':'~phya-bau','e':[['v','struktur',{'id':'phya','op':'schaden','pos':[8.25,-59.25,-9.75],'radius':0.3}]]}");
        assertEquals(vorher - 7, amClient(Struktur::anzahl), "the bridge with both column tops fell");
        // The cut-off piece is the rigid box carrying those 5 voxels.
        Rigid.Box stueck = amClient(() -> Rigid.alle().stream().filter(b -> b.vis.size() == 5).findFirst().orElseThrow());
        double y0 = stueck.p.y;
        // The falling piece is a Rigid box, not a Phys object, so the Phys list stays empty.
        assertTrue(amClient(() -> Phys.objs().isEmpty()), "the structure is the only physics in the world");
        Host.ticks(20);
        assertTrue(stueck.p.y < y0 - 0.5, "the broken piece falls: " + y0 + " -> " + stueck.p.y);
        lokal("{'op':'del','g':'~phya-bau'}");
    }

    @Test
    void updraftFieldLiftsBodiesInsideUntilItExpires() {
        // Ball 0 sits at the field's position, z = 4. Ball 1 sits 6 blocks away in z, at z = 10.
        lokal("{'op':'set','g':'~phya-feld','e':[['v','kugel',12,-59,4,0.3,'holz',1,1],['v','kugel',12,-59,10,0.3,'holz',1,1],"
                + "['v','feld','wind',12,-60,4,3,40,0,1,0,2]]}");
        Host.ticks(30);
        assertTrue(lage("~phya-feld", 0)[1] > -59, "lifted inside the field");
        assertEquals(-59.7, lage("~phya-feld", 1)[1], 0.03, "outside it rests");
        Host.ticks(50);
        // After 80 ticks in total, four seconds at the game's 20 ticks per second, the 2-second
        // field has ended.
        assertEquals(-59.7, lage("~phya-feld", 0)[1], 0.05, "falls back once the field expired after 2 s");
        lokal("{'op':'del','g':'~phya-feld'}");
    }

    @Test
    void materialsByNameAndByBlock() {
        Host.run("/cphys test eis");
        Rigid.Box b = amClient(() -> Sync.box("~physeis", 0));
        // The ice test body takes its material and its friction of 0.03 from the ice material.
        assertTrue(b.mat.name().equals("eis") && b.friction == 0.03);
        // The name lookup ignores case, and an unknown name gives null.
        assertEquals("holz", Mat.get("Holz").name());
        assertNull(Mat.get("pappe"));
        // flaeche maps a block state to a surface material; air gets its own "luft" entry.
        assertEquals("gras", Mat.flaeche(Blocks.GRASS_BLOCK.defaultBlockState()).name());
        assertEquals("luft", Mat.flaeche(Blocks.AIR.defaultBlockState()).name());
        lokal("{'op':'del','g':'~physeis'}");
    }

    @Test
    void grabbedBodyFollowsTheViewAndDropsOnRelease() {
        lokal("{'op':'set','g':'~phya-griff','e':[['v','kugel',0.5,-59,3,0.3,'holz',1,1]]}");
        Host.ticks(30);
        amClient(() -> { zielen(Sync.box("~phya-griff", 0).p.x, -59.7, Sync.box("~phya-griff", 0).p.z); return null; });
        // The key code is 4 plus the position of the grab key's first letter after 'a'. For
        // example, 'g' gives 10.
        int h = 4 + Cfg.physGreifTaste().charAt(0) - 'a';
        InputConstants.setKeyDown(h, true);
        Host.ticks(5);
        // While the key is held, the view turns upwards, and the body should follow it.
        amClient(() -> { zielen(0.5, -57, 3); return null; });
        Host.ticks(20);
        double[] gehalten = lage("~phya-griff", 0);
        InputConstants.setKeyDown(h, false);
        Host.ticks(40);
        // The view is reset so that later tests start with the default look direction.
        amClient(() -> { Minecraft.getInstance().player.setXRot(0); Minecraft.getInstance().player.setYRot(0); return null; });
        assertTrue(gehalten[1] > -58, "held up in the view: " + gehalten[1]);
        assertEquals(-59.7, lage("~phya-griff", 0)[1], 0.03, "dropped");
        lokal("{'op':'del','g':'~phya-griff'}");
    }

    @Test
    void aHingeOnAFixedBodySwingsOnlyTheFreeOneAndATumbledBoxIsStoodOn() throws Exception {
        // a fixed post on the ground, a free box hinged to its side
        Host.write("config/cryoclient-prefabs/phya_tuer.json", ("{'koerper':[{'pos':[0,0,0],'groesse':[0.4,1.5,0.4],'fest':true},{'pos':[1.1,1,0]}],"
                + "'gelenke':[['scharnier',0,1,0.7,1,0,-0.4,0,0,0,0,1,0,-25,25]]}").replace('\'', '"'));
        lokal("{'op':'set','g':'~phya-fest','e':[['v','prefab','phya_tuer',-6,-58.5,-14,{}]]}");
        Host.ticks(60);
        double[] frei = lage("~phya-fest", 1);
        // The hinge point is the post position plus the offset: (-6 + 0.7, -58.5 + 1) = (-5.3,
        // -57.5).
        assertEquals(25, Math.toDegrees(Math.atan2(-57.5 - frei[1], frei[0] + 5.3)), 5, "free box held at its 25° limit");
        assertEquals(1, lage("~phya-fest", 0)[5], 1e-6, "the fixed post does not turn");
        // the post tumbled onto its side is still stood on, on the face that now points up
        double h = amClient(() -> {
            Rigid.Box b = Sync.box("~phya-fest", 0);
            // rotationAxis replaces q outright, so the post now lies turned 90° about x, whatever
            // turn it had before.
            b.q.rotationAxis(Math.PI / 2, 1, 0, 0);
            // The standing height is probed from 0.5 above the centre, and the result is taken
            // relative to the centre.
            return Rigid.stehhoehe(b.p.x, b.p.y + 0.5, b.p.z) - b.p.y;
        });
        assertEquals(0.4, h, 0.01);
        lokal("{'op':'del','g':'~phya-fest'}");
        Files.deleteIfExists(Path.of("config/cryoclient-prefabs/phya_tuer.json"));
    }

    /** Turns the player's view to a point. */
    static void zielen(double x, double y, double z) {
        // Yaw and pitch follow the game's angles, where yaw 0 faces +z. A point straight along +x
        // gives yaw -90, and a point below the eye gives a positive, downward pitch.
        LocalPlayer p = Minecraft.getInstance().player;
        Vec3 e = p.getEyePosition();
        double dx = x - e.x, dy = y - e.y, dz = z - e.z;
        p.setYRot((float) Math.toDegrees(-Math.atan2(dx, dz)));
        p.setXRot((float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
    }
}
