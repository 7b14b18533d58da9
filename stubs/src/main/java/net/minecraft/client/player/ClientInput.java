// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.player;

/** Movement input of the local player; this base class is empty input (nothing pressed). */
public class ClientInput {
    public float forwardImpulse, leftImpulse;
    public boolean jumping, shiftKeyDown, sprinting;

    public void tick() {}
}
