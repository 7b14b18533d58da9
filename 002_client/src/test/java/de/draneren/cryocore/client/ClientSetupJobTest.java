/*
 * Covers client setup in two ways. program() runs the whole client in a fresh JVM and game folder,
 * with prepared files and stdin commands, and returns its output for string checks. The other
 * tests act in the shared test client. Together they check config values read from files and
 * clamped, the config screen factory, DevDemo script steps, the forced first-person view while a
 * marked item is held, and how a player seated in a vehicle is rendered.
 */
package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.GuiExtJobTest.onClient;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.draneren.cryocore.client.mixin.AvatarSitMixin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import org.junit.jupiter.api.Test;

/** Config, the ego view and sitting players, and DevDemo driving. */
class ClientSetupJobTest {

    /** Starts the program in its own JVM and game directory (files written first); returns stdout+stderr once it ended. */
    static String program(String dir, String[][] files, String stdin, String... props) throws Exception {
        // The game folder is deleted deepest paths first, so files go before their directories; it
        // is then rebuilt from the given files.
        Path game = Path.of(dir).toAbsolutePath();
        if (Files.exists(game)) try (Stream<Path> s = Files.walk(game)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        for (String[] f : files) {
            Files.createDirectories(game.resolve(f[0]).getParent());
            Files.writeString(game.resolve(f[0]), f[1]);
        }
        // The child JVM uses the same java executable and class path as the test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        for (String p : props) cmd.add("-D" + p);
        cmd.add("net.neoforged.fml.loading.StandInHost");
        Path out = game.resolve("out.txt");
        // stdout and stderr are merged into out.txt in the game folder.
        Process pr = new ProcessBuilder(cmd).directory(game.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        pr.getOutputStream().write(stdin.getBytes());
        pr.getOutputStream().flush(); // stdin stays open: only `stop` or the program itself ends it
        // Waits up to 90 seconds. A program still running then is killed, and the assertion below
        // fails with its output.
        boolean ended = pr.waitFor(90, TimeUnit.SECONDS);
        if (!ended) pr.destroyForcibly();
        String text = Files.readString(out);
        assertTrue(ended && pr.exitValue() == 0, "program did not end by itself:\n" + text);
        return text;
    }

    @Test
    void configValuesFromTheFileScreenFactoryAndGuiScale() throws Exception {
        // The config file sets a raster radius of 30 and an out-of-range cell count, and it turns
        // weather wind off; guiScale is saved as 3.
        String out = program("clib-cfg", new String[][]{
                {"config/cryoclient-client.toml", "[bau]\nrasterRadius = 30\n[physik]\nmaxZellen = 99999\nwindNachWetter = false\n"},
                {"config/cryoclient.properties", "guiScale=3\n"}},
                "/cbau grid an\n/cphys info\n/cryogui size\n/cryogui size 1.5\n/cryogui size 7\nstop\n");
        assertTrue(out.contains("Raster an (Radius 30)"), out); // changed in the file
        assertTrue(out.contains("Budget 0/800,") || out.contains("Budget 0/800 "), out); // out of range: default stays
        // With windNachWetter off, the info output has no weather suffix.
        assertFalse(out.contains("(Wetter/Zeit/Höhe)"), out);
        assertTrue(out.contains("Fenstergröße: 2.5 "), out); // the saved scale is clamped to 0.6..2.5
        assertFalse(out.contains("Fenstergröße: 7"), out);
        // Of the two size commands, only 1.5 was in range, and it was written back to the
        // properties file.
        assertEquals("1.5", Files.readAllLines(Path.of("clib-cfg/config/cryoclient.properties")).stream()
                .filter(l -> l.startsWith("guiScale=")).findFirst().orElseThrow().substring(9));
        // the mod list opens the client's config screen through the registered factory
        Host.ticks(0);
        // The extension registered for cryoclient must build a screen with the configuration
        // title.
        ModContainer c = StandInHost.container("cryoclient");
        assertEquals("cryoclient configuration",
                c.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(c, null).getTitle().getString());
    }

    @Test
    void devDemoScriptStepsRunFromTheStart() throws Exception {
        // Steps are separated by semicolons, each a number, an action and its argument. The final
        // quit step lets program() see a normal exit.
        String out = program("clib-demo", new String[][]{
                {"ov.json", "{\"g\":\"demo\",\"o\":\"@P\",\"e\":[[\"b\",0,0,0,\"minecraft:stone\"]]}"}}, "",
                "cryoclient.overlaydebug=true",
                "cryoclient.script=1:log:hallo; 2:cmd:cryo eval 6*7; 3:overlay:ov.json; 4:shot:bild; 5:tanz:x; 6:key:r; 8:quit");
        assertTrue(out.contains("DevDemo-Log: hallo"), out);
        // The cmd step evaluates 6*7, and the result 42 must appear on a line of its own.
        assertTrue(out.contains("\n42\n"), out);
        assertTrue(out.matches("(?s).*Overlay-Entity \\d+ .* bei \\(0\\.0, -60\\.0, 5\\.0\\).*"), out); // "@P": 5 blocks ahead
        assertTrue(Files.isRegularFile(Path.of("clib-demo/screenshots/bild.png")), out);
        // An unknown action is reported, and the later steps still run, as the key check below
        // shows.
        assertTrue(out.contains("DevDemo: unbekannte Aktion tanz"), out);
        assertTrue(out.contains("[Skript ereignisse] key {\"key\":\"r\",\"down\":true}"), out); // the sample script got the key
    }

    /**
     * A stick carrying the custom-data flag cryo_ego, the item that forces the ego view.
     */
    static ItemStack egoItem() {
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("stick")));
        CompoundTag t = new CompoundTag();
        t.putBoolean("cryo_ego", true);
        s.set(DataComponents.CUSTOM_DATA, new CustomData(t));
        return s;
    }

    static CameraType camera() { return onClient(() -> Minecraft.getInstance().options.getCameraType()); }

    /** What AvatarSitMixin's handler (not woven by the stand-in) makes of the local player's render state:
     *  {passenger 1/0, x, bodyRot, yaw of Vehicle.sitzDarstellung or NaN}, all in one client tick. */
    static double[] sitState() throws Exception {
        // The handler is private and is called directly, so it is looked up by reflection with its
        // exact parameter types.
        Method m = AvatarSitMixin.class.getDeclaredMethod("cryoclient$sitzen", Avatar.class, AvatarRenderState.class,
                float.class, CallbackInfo.class);
        m.setAccessible(true);
        return onClient(() -> {
            var p = Minecraft.getInstance().player;
            AvatarRenderState st = new AvatarRenderState();
            // x is preset to 123, so a handler that moved the own player would show a different
            // value.
            st.x = 123;
            // The mixin class is instantiated through an empty anonymous subclass, and the
            // callback argument is passed as null.
            try { m.invoke(new AvatarSitMixin() {}, p, st, 1f, null); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            double[] sd = Vehicle.sitzDarstellung(p.getUUID(), 1f);
            // The seat yaw is narrowed to float, so it can be compared exactly with bodyRot, which
            // is a float.
            return new double[]{st.isPassenger ? 1 : 0, st.x, st.bodyRot, sd == null ? Double.NaN : (float) sd[3]};
        });
    }

    /**
     * Group clib_fz with one vehicle at 3.5, -59, 3.5, an empty chassis and four wheels at x ±0.85
     * and z ±1.
     */
    static final String FZ = "{\"g\":\"clib_fz\",\"e\":[[\"v\",\"fahrzeug\",{\"id\":\"clib\",\"x\":3.5,\"y\":-59,\"z\":3.5,"
            + "\"chassis\":{},\"raeder\":[{\"x\":0.85,\"z\":1},{\"x\":-0.85,\"z\":1},{\"x\":0.85,\"z\":-1},{\"x\":-0.85,\"z\":-1}]}]]}";

    @Test
    void egoViewWhileHoldingTheItemAndSittingInAVehicle() throws Exception {
        // Starts in third person from behind while the marked item is put into the main hand.
        onClient(() -> { Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
                         Minecraft.getInstance().player.setMainHandItem(egoItem()); return null; });
        try {
            Host.ticks(3);
            assertEquals(CameraType.FIRST_PERSON, camera());
            onClient(() -> { Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT); return null; });
            Host.ticks(3);
            assertEquals(CameraType.FIRST_PERSON, camera()); // a manual switch is undone
            // Without a vehicle: not a passenger, x untouched, bodyRot 0 and no seat yaw.
            assertArrayEquals(new double[]{0, 123, 0, Double.NaN}, sitState());

            // a vehicle in a server group, so the seat goes to the server and comes back as a sitting player
            Host.run("/cryo eval cryo.gui.overlay(cryo.players()[0], '" + FZ + "')");
            Host.ticks(3);
            assertTrue(Host.text("/cphys fz einsteigen").contains("Fahrersitz"));
            Host.ticks(5);
            assertEquals(CameraType.THIRD_PERSON_BACK, camera()); // driving ends the forced view
            double[] st = sitState(); // the seat came back from the server: sitting, own player keeps its position
            // Sitting, with the own position kept and bodyRot equal to the seat yaw.
            assertTrue(st[0] == 1 && st[1] == 123 && !Double.isNaN(st[3]) && st[2] == st[3], java.util.Arrays.toString(st));
            assertTrue(onClient(() -> { var p = Minecraft.getInstance().player; return Vehicle.sitztImFahrzeug(p.getX(), p.getY(), p.getZ()); }));

            // Leaving the vehicle while still holding the item brings the forced first-person view
            // back.
            Host.run("/cphys fz aus");
            Host.ticks(5);
            assertEquals(CameraType.FIRST_PERSON, camera());
            assertTrue(Double.isNaN(sitState()[3]));
        } finally {
            // Clears the item, puts the player back and deletes the vehicle group even when an
            // assertion has failed.
            onClient(() -> { Minecraft.getInstance().player.setMainHandItem(ItemStack.EMPTY);
                             Minecraft.getInstance().player.setPos(0.5, -60, 0.5);
                             return null; });
            Host.run("/cryo eval cryo.gui.overlay(cryo.players()[0], '{\"op\":\"del\",\"g\":\"clib_fz\"}')");
            Host.ticks(3);
        }
        assertEquals(CameraType.THIRD_PERSON_BACK, camera()); // the view chosen before comes back
        onClient(() -> { Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON); return null; });
    }
}
