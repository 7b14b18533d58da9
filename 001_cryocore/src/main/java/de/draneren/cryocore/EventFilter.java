/*
 * Turns a script-supplied filter object into id and tag sets once, then checks each event's
 * argument array against them. parse reads the blocks, items, entities, hand and sneaking
 * properties, and split sorts each value into plain ids and '#'-prefixed tags. test picks
 * candidate objects from the arguments and requires every configured criterion to hold, so an
 * empty filter passes everything.
 */
package de.draneren.cryocore;

import de.draneren.cryocore.shadow.mozilla.javascript.NativeArray;
import de.draneren.cryocore.shadow.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Filter for {@code on(name, handler, {...})}: matched against the first
 *  BlockState, ItemStack and non-player Entity among the event arguments.
 *  Tags are prefixed with '#'. */
final class EventFilter {

    /**
     * Ids and tag names are stored namespaced, e.g. "stone" becomes "minecraft:stone", so they
     * compare directly with registry keys.
     */
    private final Set<String> blocks = new HashSet<>();
    private final Set<String> blockTags = new HashSet<>();
    private final Set<String> items = new HashSet<>();
    private final Set<String> itemTags = new HashSet<>();
    private final Set<String> entities = new HashSet<>();
    private final Set<String> entityTags = new HashSet<>();
    /**
     * Only "empty" demands an empty stack; any other string demands a non-empty one, and null
     * skips the check.
     */
    private String hand;     // "empty"
    /**
     * Null skips the check; otherwise it must equal the first argument's shift state.
     */
    private Boolean sneaking;

    /**
     * A property that is missing or of another type leaves its criterion unset.
     */
    static EventFilter parse(Scriptable o) {
        EventFilter f = new EventFilter();
        split(o.get("blocks", o), f.blocks, f.blockTags);
        split(o.get("items", o), f.items, f.itemTags);
        split(o.get("entities", o), f.entities, f.entityTags);
        Object h = o.get("hand", o);
        if (h instanceof CharSequence s) f.hand = s.toString();
        Object sn = o.get("sneaking", o);
        if (sn instanceof Boolean b) f.sneaking = b;
        return f;
    }

    /**
     * Takes one string or a JS array. Example: ["oak_log", "#minecraft:logs"] yields id
     * minecraft:oak_log and tag minecraft:logs.
     */
    private static void split(Object v, Set<String> ids, Set<String> tags) {
        List<String> all = new ArrayList<>();
        if (v instanceof CharSequence s) all.add(s.toString());
        else if (v instanceof NativeArray a)
            for (Object x : a) all.add(String.valueOf(x));
        for (String s : all) {
            if (s.startsWith("#")) tags.add(norm(s.substring(1)));
            else ids.add(norm(s));
        }
    }

    /**
     * Any colon counts as a namespace, so "mod:x" stays unchanged.
     */
    private static String norm(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    boolean test(Object[] args) {
        BlockState bs = null;
        ItemStack st = null;
        Entity en = null;
        // Only the first of each kind is kept, and a Player never becomes the entity candidate.
        for (Object a : args) {
            if (bs == null && a instanceof BlockState b) bs = b;
            else if (st == null && a instanceof ItemStack i) st = i;
            else if (en == null && a instanceof Entity e && !(e instanceof Player)) en = e;
        }
        // Sneaken gehört zum ersten Parameter, wenn das ein Spieler ist.
        if (sneaking != null && !(args.length > 0 && args[0] instanceof Player p
            && p.isShiftKeyDown() == sneaking)) return false;
        if (hand != null) {
            // A hand criterion fails without an ItemStack argument, even for "empty".
            if (st == null) return false;
            if (hand.equals("empty") != st.isEmpty()) return false;
        }
        if (!blocks.isEmpty() || !blockTags.isEmpty()) {
            if (bs == null) return false;
            // A category passes when the id is listed or any tag matches; tags stop being tested
            // once ok is true.
            boolean ok = blocks.contains(BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString());
            for (String t : blockTags) if (!ok) ok =
                bs.is(TagKey.create(
                    Registries.BLOCK, Identifier.parse(t)));
            if (!ok) return false;
        }
        if (!items.isEmpty() || !itemTags.isEmpty()) {
            if (st == null) return false;
            boolean ok = items.contains(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
            for (String t : itemTags) if (!ok) ok =
                st.is(TagKey.create(
                    Registries.ITEM, Identifier.parse(t)));
            if (!ok) return false;
        }
        if (!entities.isEmpty() || !entityTags.isEmpty()) {
            if (en == null) return false;
            boolean ok = entities.contains(
                BuiltInRegistries.ENTITY_TYPE.getKey(en.getType()).toString());
            for (String t : entityTags) if (!ok) ok =
                en.is(TagKey.create(
                    Registries.ENTITY_TYPE, Identifier.parse(t)));
            if (!ok) return false;
        }
        return true;
    }
}
