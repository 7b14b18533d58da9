// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final float partialTick;
    public RenderHandEvent(float partialTick) { this.partialTick = partialTick; }
    public float getPartialTick() { return partialTick; }
}
