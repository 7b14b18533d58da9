// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package com.mojang.blaze3d.platform;

/** No native window: a fixed size (854x480, GUI scale 1) that can be set. */
public class Window {
    private int width = 854, height = 480;
    private double guiScale = 1;

    /**
     * A fixed value, not the game's native GLFW window handle.
     */
    public long handle() { return 1L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public void setSize(int w, int h) { width = Math.max(1, w); height = Math.max(1, h); }
    public void setGuiScale(double s) { guiScale = Math.max(1e-3, s); }
}
