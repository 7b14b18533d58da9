// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final MinecraftServer server;
    /**
     * Starts at 0; Minecraft reads it from the server's operator list.
     */
    private int permissionLevel;
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(Input input) { lastClientInput = input; }

    /** Chat and system lines for this player go to the host's output. */
    public void sendSystemMessage(Component message) { CommandSourceStack.OUTPUT.accept(message.getString()); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), position(), new Vec2(getXRot(), getYRot()), this,
                permissionLevel, getGameProfile().name());
    }
}
