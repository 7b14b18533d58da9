// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Takes geometry submitted for a frame; custom geometry is built at once into a vertex counter. */
public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer buffer); }

    private final VertexConsumer.Counter counter = new VertexConsumer.Counter();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), counter);
    }

    public int vertices() { return counter.vertices; }
}
