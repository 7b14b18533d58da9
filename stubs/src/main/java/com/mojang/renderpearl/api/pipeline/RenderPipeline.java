// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package com.mojang.renderpearl.api.pipeline;

/** A named render pipeline; nothing is drawn. */
public record RenderPipeline(String name) {}
