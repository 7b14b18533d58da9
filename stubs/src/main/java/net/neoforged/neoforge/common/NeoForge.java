// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    /** The game bus: game events go here, mod registration events go to each mod's own bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
