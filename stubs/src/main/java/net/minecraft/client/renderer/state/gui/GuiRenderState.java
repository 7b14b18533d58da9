// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/** The elements queued for one GUI frame. */
public class GuiRenderState {
    private final List<GuiElementRenderState> elements = new ArrayList<>();
    public void addGuiElement(GuiElementRenderState e) { elements.add(e); }
    public List<GuiElementRenderState> elements() { return elements; }
    public void reset() { elements.clear(); }
}
