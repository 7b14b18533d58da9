// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** One queued GUI element: it emits its vertices when the frame is drawn. */
public interface GuiElementRenderState {
    void buildVertices(VertexConsumer vc);
    RenderPipeline pipeline();
    TextureSetup textureSetup();
    ScreenRectangle scissorArea();
    ScreenRectangle bounds();
}
