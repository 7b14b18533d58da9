// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Display entities: a transformation with interpolation, brightness and view range; the kinds show a block, an item or text. */
public class Display extends Entity {
    /**
     * Null until set in this stub, whereas Minecraft's displays start with the identity
     * transformation.
     */
    private Transformation transformation;
    private int posRotInterpolationDuration, transformationInterpolationDelay, transformationInterpolationDuration;
    private Brightness brightnessOverride;
    private float viewRange = 1;

    public Display(EntityType<?> type, Level level) { super(type, level); }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { transformation = t; }
    /**
     * These setters only store the value here; in Minecraft they write synched entity data that is
     * sent to tracking clients.
     */
    public void setPosRotInterpolationDuration(int ticks) { posRotInterpolationDuration = ticks; }
    public void setTransformationInterpolationDelay(int ticks) { transformationInterpolationDelay = ticks; }
    public void setTransformationInterpolationDuration(int ticks) { transformationInterpolationDuration = ticks; }
    public void setBrightnessOverride(Brightness b) { brightnessOverride = b; }
    public void setViewRange(float range) { viewRange = range; }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { blockState = state; }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { itemStack = stack; }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.literal("");
        /**
         * Background colour starts at 0 here; Minecraft's text display starts with a translucent
         * black background.
         */
        private int lineWidth = 200, backgroundColor;
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        public Component getText() { return text; }
        public void setText(Component text) { this.text = text; }
        public void setLineWidth(int width) { lineWidth = width; }
        public byte getFlags() { return flags; }
        public void setFlags(byte flags) { this.flags = flags; }
        public void setBackgroundColor(int argb) { backgroundColor = argb; }
    }
}
