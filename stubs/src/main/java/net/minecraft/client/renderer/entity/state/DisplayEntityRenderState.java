// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.entity.state;

public class DisplayEntityRenderState extends EntityRenderState {}
