package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** A static entity skips its server tick (Events.entityTick -> Static.skip) while /cryo opt static is on. */
class StaticJobTest {
    /** A display carrying the field that EntityStaticMixin adds to every entity in the real game. */
    static final class Fest extends Display.BlockDisplay implements Static.Holder {
        /**
         * Starts at -1 until setStatic writes a value through the setter.
         */
        long until = -1;
        Fest() { super(EntityTypes.BLOCK_DISPLAY, StandInHost.server().overworld()); }
        @Override public long cryocore$staticUntil() { return until; }
        @Override public void cryocore$setStaticUntil(long t) { until = t; }
    }

    @Test
    void staticEntitySkipsItsTickUntilTheSwitchIsOff() {
        Host.ticks(1);
        Fest e = new Fest();
        PhysSyncJobTest.amServer(() -> e.level().addFreshEntity(e));
        try {
            // A tickCount above zero shows the entity ticks normally before it is made static.
            assertTrue(e.tickCount > 0);
            PhysSyncJobTest.amServer(() -> Api.INSTANCE.setStatic(e, true));
            Host.ticks(5); // three ticks of grace, then it may be skipped
            int t = e.tickCount;
            Host.ticks(5);
            assertEquals(t, e.tickCount);
            assertEquals("static=false", Host.text("/cryo opt static aus"));
            Host.ticks(3);
            assertTrue(e.tickCount > t);
        } finally {
            Host.text("/cryo opt static an");
            PhysSyncJobTest.amServer(e::discard);
        }
    }

    @Test
    void anEntityThatLeavesTheLevelIsNoLongerCounted() {
        Host.ticks(1);
        Fest a = new Fest(), b = new Fest();
        PhysSyncJobTest.amServer(() -> { a.level().addFreshEntity(a); b.level().addFreshEntity(b); });
        try {
            int base = Integer.parseInt(Host.text("/cryo eval JSON.parse(cryo.health()).static"));
            PhysSyncJobTest.amServer(() -> { Api.INSTANCE.setStatic(a, true); Api.INSTANCE.setStatic(b, true); });
            PhysSyncJobTest.amServer(() -> Api.INSTANCE.setStatic(a, false));
            PhysSyncJobTest.amServer(b::discard);
            // a was switched off and b was discarded, so neither remains in the count and it
            // equals the base again.
            assertEquals(String.valueOf(base), Host.text("/cryo eval JSON.parse(cryo.health()).static"));
        } finally {
            PhysSyncJobTest.amServer(a::discard);
        }
    }
}
