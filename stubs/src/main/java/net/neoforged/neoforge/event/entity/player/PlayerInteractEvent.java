// Stand-in for the host (NeoForge): not the real class; only what CryoCore calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;

/** A player uses a hand: on nothing, on a block, on an entity, or starts hitting a block. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final ItemStack itemStack;

    /**
     * Holds no clicked face, unlike NeoForge, whose interact events also carry a nullable
     * Direction read through getFace().
     */
    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, ItemStack itemStack) {
        super(player);
        this.hand = hand; this.pos = pos; this.itemStack = itemStack;
    }

    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public ItemStack getItemStack() { return itemStack; }

    /**
     * Has no cancellation result, unlike NeoForge's RightClickItem, which lets a listener set what
     * a cancelled use returns.
     */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand, ItemStack stack) {
            super(player, hand, BlockPos.containing(player.getX(), player.getY(), player.getZ()), stack);
        }
    }

    /**
     * Has no useBlock or useItem switches, unlike NeoForge's RightClickBlock, so a listener here
     * can only cancel the whole use.
     */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final BlockHitResult hitVec;
        private InteractionResult cancellationResult = InteractionResult.PASS;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec, ItemStack stack) {
            super(player, hand, pos, stack);
            this.hitVec = hitVec;
        }

        public BlockHitResult getHitVec() { return hitVec; }
        public InteractionResult getCancellationResult() { return cancellationResult; }
        public void setCancellationResult(InteractionResult result) { cancellationResult = result; }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, ItemStack stack, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos, stack);
            this.action = action;
        }

        public Action getAction() { return action; }

        public enum Action { START, STOP, ABORT, CLIENT_HOLD }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target, ItemStack stack) {
            super(player, hand, BlockPos.containing(target.getX(), target.getY(), target.getZ()), stack);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}
