// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.network.protocol.game;

public final class ClientboundLevelParticlesPacket {
    private ClientboundLevelParticlesPacket() {}

    public enum RandomizationType { DEFAULT }
}
