/*
 * Checks how PartAnim turns a "cryo~" JSON name into a rotation, a bob and a pivot, and applies
 * them to a Transformation at the client level's game time. It also checks that the client mixin
 * config lists DisplayAnimMixin and that the class loads. The game time and the applied
 * transformation come from one client-thread call, so the expected values are built from the same
 * tick.
 */
package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.PhysEventsTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;

import java.io.InputStreamReader;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Part animations from "cryo~{...}" names (angle from game time, bob, pivot); the mixin config lists DisplayAnimMixin. */
class PartAnimTest {
    @Test
    void drehungSchwebenUndPivotAusDerSpielzeit() {
        PartAnim a = PartAnim.of(Component.literal("cryo~{\"r\":[0,2,0,90,30],\"b\":[0,1,0,0.5,40,0.25],\"p\":[0.5,0,0]}"));
        Transformation t = new Transformation(new Vector3f(1, 2, 3), null, new Vector3f(2, 2, 2), null);
        for (boolean block : new boolean[] {true, false}) {
            // Reading the game time and calling apply in one client task keeps gt equal to the
            // tick that apply used; two separate calls could fall on different ticks.
            Object[] r = client(() -> new Object[] {Minecraft.getInstance().level.getGameTime(), a.apply(t, block)});
            long gt = (Long) r[0];
            Transformation o = (Transformation) r[1];
            // The expected turn is about Y: 30° at tick 0, plus 90° for every 20 ticks, wrapped at
            // 360. For example, gt = 40 gives 30 + 180 = 210°.
            Quaternionf soll = new Quaternionf().rotateY((float) Math.toRadians((30 + 90 * gt / 20.0) % 360));
            // A dot product with magnitude 1 means the same rotation, whatever the sign, since q
            // and -q describe one orientation.
            assertEquals(1, Math.abs(soll.dot(new Quaternionf(o.leftRotation()))), 1e-5);
            // the pivot (block: middle of the scaled block, plus p) stays; only the bob lifts it
            Vector3f c = block ? new Vector3f(1.5f, 1, 1) : new Vector3f(0.5f, 0, 0);
            // Rotating the pivot and adding the translation must land it back on itself, shifted
            // only by the bob. For block = true, scale 2 puts the block middle at (1,1,1), and p
            // adds 0.5 in x.
            Vector3f ist = new Quaternionf(o.leftRotation()).transform(new Vector3f(c)).add(o.translation());
            // The bob has amplitude 0.5, a period of 40 ticks and a phase of a quarter period. For
            // example, gt = 0 gives 0.5 · sin(π/2) = 0.5.
            float bob = (float) (0.5 * Math.sin(2 * Math.PI * (gt / 40.0 + 0.25)));
            assertTrue(ist.distance(new Vector3f(c).add(1, 2 + bob, 3)) < 1e-4, ist + " at " + gt);
            assertEquals(new Vector3f(2, 2, 2), o.scale());
        }
        // A plain name, broken JSON, and a name with only a pivot all give no animation.
        for (String n : new String[] {"Teil", "cryo~{kaputt", "cryo~{\"p\":[1,0,0]}"}) assertNull(PartAnim.of(Component.literal(n)));
        assertNull(PartAnim.of(null));
    }

    @Test
    void mixinKonfigurationNenntDisplayAnimMixin() throws Exception {
        JsonObject cfg = JsonParser.parseReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("cryoclient.mixins.json"))).getAsJsonObject();
        assertTrue(cfg.getAsJsonArray("client").toString().contains("\"DisplayAnimMixin\""), cfg.toString());
        // Class.forName throws if the listed mixin class is not on the classpath, which fails the
        // test.
        Class.forName(cfg.get("package").getAsString() + ".DisplayAnimMixin");
    }
}
