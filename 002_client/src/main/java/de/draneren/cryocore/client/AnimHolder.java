package de.draneren.cryocore.client;

/**
 * Mixin-Kontrakt: haengt ein Animations-Feld samt Sperr-Flag an eine
 * Bewegungsquelle.
 */
public interface AnimHolder {
    PartAnim cryoclient$anim();
    boolean cryoclient$block();
    /**
     * Sets the animation and the block flag in one call, so they are always replaced as a pair.
     */
    void cryoclient$set(PartAnim anim, boolean block);
}
