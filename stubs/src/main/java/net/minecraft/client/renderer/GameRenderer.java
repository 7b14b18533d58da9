// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    /**
     * Fixed size here; in Minecraft the main target follows the window size.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
