package de.draneren.cryocore.mixin;

import de.draneren.cryocore.Health;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Misst die Zeit von ChunkMap.tick() — nichts spielrelevantes wird umgebaut,
 * nur Health.trackerNs bekommt eine Datenquelle. require=0: ein
 * Umbau des ChunkMap nimmt höchstens die Messung, nicht das Spiel mit.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {
    /**
     * Start time of the current tick() call; the HEAD hook overwrites it each time, so only the
     * most recent start counts.
     */
    @Unique private long cryocore$t0;

    @Inject(method = "tick()V", at = @At("HEAD"), require = 0)
    private void cryocore$start(CallbackInfo ci) {
        cryocore$t0 = System.nanoTime();
    }

    /**
     * With require=0 a missing RETURN hook leaves t0 unread; if only HEAD is missing, the end hook
     * subtracts a stale or zero start.
     */
    @Inject(method = "tick()V", at = @At("RETURN"), require = 0)
    private void cryocore$end(CallbackInfo ci) {
        // Adds the elapsed nanoseconds, e.g. start 1_000 and end 4_500 add 3_500, so trackerNs
        // grows across ticks until something else resets it.
        Health.trackerNs += System.nanoTime() - cryocore$t0;
    }
}
