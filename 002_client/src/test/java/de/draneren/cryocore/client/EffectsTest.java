/*
 * Tests client effects started by server commands and overlay payloads, reading client state
 * through PhysEventsTest's client helper, which runs a lambda on the client thread and returns its
 * value. PhysEventsTest.modul runs once before all tests and PhysEventsTest.weg once after them.
 * bild fakes one rendered frame by posting the camera-angle, fov and custom-geometry events, so
 * shake, fov, slow motion and submitted vertices can be checked together. The first test compares
 * particle and body counts before and after commands and overlay groups. The second reads the
 * emitter throttle figures from /cphys info.
 */
package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.PhysEventsTest.client;
import static de.draneren.cryocore.client.PhysEventsTest.has;
import static de.draneren.cryocore.client.PhysEventsTest.ov;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /cfx, effects from the server (decal, emitter, shake, fov, slow motion, Kugel), MotorSound; the emitter bucket. */
class EffectsTest {
    @BeforeAll
    static void an() { PhysEventsTest.modul(); }

    @AfterAll
    static void aus() throws Exception { PhysEventsTest.weg(); }

    static long partikel() { return client(() -> Minecraft.getInstance().level.particleCount()); }

    static int teile() { return client(PhysRender::count); }

    static boolean klingt(MotorSound m) { return client(() -> Minecraft.getInstance().getSoundManager().isActive(m)); }

    /** A frame as the renderer runs it: camera angles, fov, own geometry; also the slow-motion factor. */
    static float[] bild() {
        return client(() -> {
            Minecraft mc = Minecraft.getInstance();
            Camera cam = mc.gameRenderer.mainCamera();
            // The camera is set up from the current level and player first, so the posted events
            // start from the live view.
            cam.setup(mc.level, mc.player, false, 0);
            var a = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(cam, 0, 0, 0, 0));
            var f = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(cam, 0, 70, true));
            SubmitNodeCollector c = new SubmitNodeCollector();
            NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(new PoseStack(), c));
            // Absolute yaw, pitch and roll are summed, so shake on any axis makes b[0] positive;
            // the fov event starts at 70, so anything above 70 shows the fov effect.
            return new float[] {Math.abs(a.getYaw()) + Math.abs(a.getPitch()) + Math.abs(a.getRoll()), f.getFOV(),
                    (float) Feel.zeit(), c.vertices()};
        });
    }

    @Test
    void cfxUndEffekteVomServer() {
        int t0 = teile();
        long p0 = partikel();
        Host.run("/cfx konfetti 4"); // 4 x mengenFaktor 2.5 bodies
        assertTrue(teile() >= t0 + 10);
        Host.run("/cfx funken 4");
        long p1 = partikel();
        assertTrue(p1 >= p0 + 10);
        // An unknown effect name spawns nothing, so the particle count must still equal p1
        // exactly.
        Host.run("/cfx quatsch 4");
        assertEquals(p1, partikel());
        int t1 = teile();
        ov("{'op':'set','g':'phybF','o':[0.5,-61,4.5],'e':[['v','decal',0,1.01,0,0,1,0,0.5,'red','kreis',1,7],"
                + "['v','emitter',{'partikel':'flame','rate':100}],['v','wackeln',0,1,0,2,1,0],['v','fov',10,1],"
                + "['v','zeit',0.2,2],['k',0,1.5,0,2,4,0,9.8,0.5,'red']]}");
        float[] b = bild();
        // b[2] must be exactly 0.2f, the factor given by the 'zeit' entry of the group.
        assertTrue(b[0] > 0 && b[1] > 70 && b[2] == 0.2f && b[3] > 0, () -> java.util.Arrays.toString(b));
        assertTrue(teile() >= t1 + 4); // decal and three Kugel parts
        // 30 ticks are 1.5 s at 20 ticks per second, longer than the decal's 1 s and the Kugel's
        // 0.5 s.
        Host.ticks(30);
        assertEquals(70, bild()[1]);
        assertTrue(teile() <= t1, "decal (1 s) and Kugel (0.5 s) gone");
        assertTrue(partikel() > p1);
        ov("{'op':'del','g':'phybF'}");
        // the motor hums from boarding on and stops after two idle seconds
        Host.run("/cphys test fahrzeug");
        Host.run("/cphys fz einsteigen");
        MotorSound m = client(() -> Vehicle.fahrer == null ? null : Vehicle.fahrer.klang);
        assertTrue(m != null && klingt(m));
        Host.run("/cphys fz aus");
        // Polls at most 30 times 10 ticks and stops as soon as the sound is no longer active.
        for (int i = 0; i < 30 && klingt(m); i++) Host.ticks(10);
        assertTrue(!klingt(m));
        client(() -> { Minecraft.getInstance().player.snapTo(0.5, -60, 0.5, 0, 0); return null; });
        Host.run("/cphys weg");
    }

    @Test
    void emitterEimerDrosselt() {
        ov("{'op':'set','g':'phybM','o':[0.5,-61,0.5],'e':[['v','emitter',{'partikel':'flame','rate':50}]]}");
        Host.ticks(50);
        // A single emitter at rate 50 stays far below the limit of 1500, so nothing is throttled.
        has(Host.text("/cphys info"), "Emitter 1: ", "(0 gedrosselt, Grenze 1500)");
        // an emitter without id after a short-lived one has ended keeps the others alive
        ov("{'op':'set','g':'phybM','o':[0.5,-61,0.5],'e':[['v','emitter',{'partikel':'flame','dauer':0.1}],['v','emitter',{'partikel':'flame'}]]}");
        Host.ticks(10);
        has(Host.text("/cphys info"), "Emitter 1: ");
        // 'add' keeps the running emitter, so the count rises from 1 to 2.
        ov("{'op':'add','g':'phybM','e':[['v','emitter',{'partikel':'flame'}]]}");
        has(Host.text("/cphys info"), "Emitter 2: ");
        String e = ",['v','emitter',{'partikel':'flame','rate':300}]".repeat(12);
        // substring(1) drops the leading comma. Twelve emitters at 300 each ask for 3600 particles
        // per second, over the limit of 1500, so the report must show at most 1500 and a positive
        // throttled count.
        ov("{'op':'set','g':'phybM','o':[0.5,-61,0.5],'e':[" + e.substring(1) + "]}");
        Host.ticks(60);
        String info = Host.text("/cphys info");
        Matcher m = Pattern.compile("Emitter 12: (\\d+) Partikel/s \\((\\d+) gedrosselt, Grenze 1500\\)").matcher(info);
        assertTrue(m.find() && Integer.parseInt(m.group(1)) <= 1500 && Integer.parseInt(m.group(2)) > 0, info);
        ov("{'op':'del','g':'phybM'}");
    }
}
