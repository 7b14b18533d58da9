// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Adds body and head rotation, health and the item in the main hand. */
public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private float health = 20f;
    private ItemStack mainHand = ItemStack.EMPTY;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public void setYBodyRot(float rot) { yBodyRot = rot; }
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public float getHealth() { return health; }
    /**
     * No clamping here; Minecraft keeps health between zero and the maximum.
     */
    public void setHealth(float health) { this.health = health; }
    public boolean isFallFlying() { return false; }
    public ItemStack getMainHandItem() { return mainHand; }
    public void setMainHandItem(ItemStack stack) { mainHand = stack == null ? ItemStack.EMPTY : stack; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }
}
