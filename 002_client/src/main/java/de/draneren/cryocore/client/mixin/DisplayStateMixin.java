/*
 * Adds two per-instance fields to the display entity render state and exposes them through
 * AnimHolder. cryoclient$set writes the PartAnim and the block flag together, and the getters read
 * them back. Until set, they hold null and false.
 */
package de.draneren.cryocore.client.mixin;

import de.draneren.cryocore.client.AnimHolder;
import de.draneren.cryocore.client.PartAnim;

import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Trägt die Mod-Animation auf dem Renderzustand der Display-Entity.
 */
@Mixin(DisplayEntityRenderState.class)
public abstract class DisplayStateMixin implements AnimHolder {

    @Unique
    private PartAnim cryoclient$anim;
    @Unique
    private boolean cryoclient$block;

    @Override
    public PartAnim cryoclient$anim() {
        return cryoclient$anim;
    }

    @Override
    public boolean cryoclient$block() {
        return cryoclient$block;
    }

    @Override
    public void cryoclient$set(final PartAnim anim, final boolean block) {
        this.cryoclient$anim = anim;
        this.cryoclient$block = block;
    }
}
