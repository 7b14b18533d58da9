// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** The player at this client: its movement input and connection. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input;

    public LocalPlayer(Minecraft mc, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.connection = connection;
        this.input = new KeyboardInput(mc.options);
    }

    @Override
    public ClientLevel level() { return (ClientLevel) super.level(); }

    /** Shows a line in the chat. */
    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.addMessage(message); }
}
