// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

/** Nothing is rendered, so a screenshot is a blank image of the target size under screenshots/. */
public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDir, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        int d = Math.max(1, downscale);
        File f = new File(new File(gameDir, "screenshots"), name);
        try {
            f.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(Math.max(1, target.width / d), Math.max(1, target.height / d), BufferedImage.TYPE_INT_RGB), "png", f);
            callback.accept(Component.literal("Saved screenshot as " + f.getName()));
        } catch (Exception e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
