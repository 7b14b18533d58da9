// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() { return Character.toString(codepoint); }
}
