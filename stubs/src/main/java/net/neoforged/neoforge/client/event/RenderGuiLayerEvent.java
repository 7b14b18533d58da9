// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphicsExtractor graphics;
    private final DeltaTracker partialTick;
    private final Identifier name;
    protected RenderGuiLayerEvent(GuiGraphicsExtractor g, DeltaTracker d, Identifier name) { this.graphics = g; this.partialTick = d; this.name = name; }
    public GuiGraphicsExtractor getGuiGraphics() { return graphics; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Identifier getName() { return name; }
    /**
     * Only Pre exists here, while NeoForge also fires a non-cancellable Post after each layer
     * draws.
     */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent { public Pre(GuiGraphicsExtractor g, DeltaTracker d, Identifier n) { super(g, d, n); } }
}
