// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    public int getFoodLevel() { return foodLevel; }
}
