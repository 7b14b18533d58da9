// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A GUI screen: size and font come from the client when it is opened. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by the client when the screen opens or the window resizes. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}
    public void tick() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) { extractBackground(g, mx, my, partialTick); }
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {}

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) { return false; }
    public boolean mouseReleased(MouseButtonEvent e) { return false; }
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return false; }
    public boolean mouseScrolled(double mx, double my, double sx, double sy) { return false; }
    /**
     * Only Escape is handled here; Minecraft's Screen also moves focus on Tab and the arrow keys
     * and reports them as used.
     */
    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
        return false;
    }
    public boolean keyReleased(KeyEvent e) { return false; }
    public boolean charTyped(CharacterEvent e) { return false; }
}
