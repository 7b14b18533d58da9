// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}
    public static RenderType armorCutoutNoCull(Identifier tex) { return new RenderType("armor_cutout_no_cull", tex); }
    public static RenderType entityTranslucent(Identifier tex) { return new RenderType("entity_translucent", tex); }
}
