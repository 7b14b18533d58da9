// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Collects GUI layers in draw order; the host draws them each frame. */
public class RegisterGuiLayersEvent extends Event {
    @FunctionalInterface
    public interface GuiLayer { void render(GuiGraphicsExtractor g, DeltaTracker dt); }
    public record Layer(Identifier id, GuiLayer layer) {}

    private final List<Layer> layers;
    public RegisterGuiLayersEvent(List<Layer> layers) { this.layers = layers; }
    public RegisterGuiLayersEvent() { this(new ArrayList<>()); }
    public List<Layer> layers() { return layers; }
    public void registerAboveAll(Identifier id, GuiLayer layer) { layers.add(new Layer(id, layer)); }
}
