/*
 * Draws leaf icons for the panel tree. item() turns an item id into a cached ItemStack through
 * stack() and renders it scaled into a square slot. image() blits a texture region named by a
 * node's fields into that node's slot box. Both push the pose, translate, scale and pop again, so
 * later drawing keeps its transform.
 */
package de.draneren.cryocore.client.ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

/** Optionale {@code icon}-IDs und {@code item}->ItemStacks; gecacht, Client-only. */
final class Icons {
    /**
     * Keyed by id and count joined with '*', so "stone*1" and "stone*5" are separate entries;
     * entries are only ever added here.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private Icons() {
    }

    /** Blatt-Icon: Itemname ("stone") oder voll qualifiziert ("minecraft:stone"); unbekannte Items als roter Rahmen. */
    static void item(GuiGraphicsExtractor g, Font font, String id, int count, int x, int y, int size, boolean showCount) {
        ItemStack st = stack(id, count);
        if (st.isEmpty()) {
            // An id that fails to parse yields air and therefore an empty stack, which is drawn as
            // a red frame instead of an item.
            Draw.panel(g, x, y, size, size, 2, 0x40ff5555, 0xffff5555, 1);
            return;
        }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // Items draw at 16 px, so the factor is size/16, e.g. size 24 gives 1.5; factors within
        // 0.001 of 1 skip scaling.
        float sc = size / 16f;
        if (Math.abs(sc - 1f) > 0.001) {
            pose.scale(sc, sc);
        }
        g.item(st, 0, 0);
        if (showCount && count > 1) {
            g.itemDecorations(font, st, 0, 0);
        }
        pose.popMatrix();
    }

    /** Blatt-image: eigene Textur (u/v/uw/vh/tw/th) auf dem Slot, beliebig skaliert. */
    static void image(GuiGraphicsExtractor g, Node n) {
        Identifier rl = Identifier.tryParse(n.str("tex", ""));
        if (rl == null) {
            return;
        }
        int uw = n.num("uw", 16);
        int vh = n.num("vh", 16);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(n.x, n.y);
        // Maps the uw×vh texture region onto the w×h slot, e.g. a 16×16 region in a 48×32 slot
        // scales by 3 and 2.
        pose.scale(n.w / (float) uw, n.h / (float) vh);
        g.blit(RenderPipelines.GUI_TEXTURED, rl, 0, 0, (float) n.dbl("u", 0), (float) n.dbl("v", 0),
                uw, vh, n.num("tw", 256), n.num("th", 256));
        pose.popMatrix();
    }

    static ItemStack stack(String id, int count) {
        String key = id + "*" + count;
        ItemStack s = STACKS.get(key);
        if (s == null) {
            // Bare names get the minecraft namespace, so "stone" is looked up as
            // "minecraft:stone".
            Identifier rl = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
            Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(rl);
            // Count is clamped to at least 1, e.g. count 0 still builds a one-item stack, cached
            // under "id*0".
            s = new ItemStack(item, Math.max(1, count));
            STACKS.put(key, s);
        }
        return s;
    }
}
