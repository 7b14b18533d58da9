// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

/** Collects one GUI frame: a real pose stack and scissor stack; drawing calls draw nothing. */
public class GuiGraphicsExtractor {
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final ScissorStack scissorStack = new ScissorStack();
    private Component tooltip;

    public GuiGraphicsExtractor(GuiRenderState state) { this.guiRenderState = state; }

    public Matrix3x2fStack pose() { return pose; }
    public GuiRenderState renderState() { return guiRenderState; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}
    public void item(ItemStack stack, int x, int y) {}
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { tooltip = text; }
    public Component tooltip() { return tooltip; }

    /**
     * The rectangle is pushed exactly as given, neither mapped through the pose nor intersected
     * with the enclosing scissor, which Minecraft's GUI graphics both do.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissorStack.stack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0)); }
    /**
     * Popping an empty stack is silently ignored here, where Minecraft throws on underflow.
     */
    public void disableScissor() { if (!scissorStack.stack.isEmpty()) scissorStack.stack.pop(); }

    static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();
    }
}
