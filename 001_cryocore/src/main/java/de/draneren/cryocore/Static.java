package de.draneren.cryocore;

import net.minecraft.world.entity.Entity;

/**
 * Marks entities as static. A static entity whose wake deadline has passed
 * may skip its tick as long as its synced entity data is not dirty.
 */
public final class Static {

    public interface Holder {
        long cryocore$staticUntil();
        void cryocore$setStaticUntil(long until);
    }

    public static boolean enabled = true;
    private static int count;

    private Static() {}

    /** Marks or unmarks a single entity. */
    public static void set(Entity e, boolean on) {
        if (!(e instanceof Holder h)) return;
        boolean war = h.cryocore$staticUntil() >= 0;
        // A newly marked entity keeps ticking for 3 more ticks before it may be skipped; -1 means
        // not static.
        h.cryocore$setStaticUntil(on ? Modules.tick + 3 : -1);
        // The count only changes on a real transition, so marking twice or unmarking an unmarked
        // entity has no effect on it.
        if (on && !war) count++;
        else if (!on && war) count--;
    }

    /** Hält eine statische Entity für mindestens ticks Ticks wach. */
    public static void wake(Entity e, int ticks) {
        // Entities that are not static are left alone, so wake never marks anything.
        if (!(e instanceof Holder h) || h.cryocore$staticUntil() < 0) return;
        // Taking the maximum means a shorter wake never cuts an earlier, longer one.
        h.cryocore$setStaticUntil(Math.max(h.cryocore$staticUntil(), Modules.tick + ticks));
    }

    public static boolean is(Entity e) { return e instanceof Holder h && h.cryocore$staticUntil() >= 0; }

    /** darf der Entity-Tick entfallen? */
    public static boolean skip(Entity e) {
        // The cast assumes every entity passed here implements Holder.
        long w = ((Holder) e).cryocore$staticUntil();
        // Entities with dirty synced data still tick, so their changes are sent.
        return enabled && w >= 0 && w < Modules.tick && !e.getEntityData().isDirty();
    }

    static int count() { return count; }
}
