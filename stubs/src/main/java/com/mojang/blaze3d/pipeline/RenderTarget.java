// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer of a given size; holds no pixels. */
public class RenderTarget {
    public int width, height;
    public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
