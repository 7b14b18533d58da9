// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where and with what rights; replies go to OUTPUT unless suppressed. */
public class CommandSourceStack implements Cloneable {
    /** Where replies (and player system messages) end up; the host may replace it. */
    public static Consumer<String> OUTPUT = System.out::println;

    private final MinecraftServer server;
    private ServerLevel level;
    private Vec3 position;
    private Vec2 rotation;
    private Entity entity;
    private final int permissionLevel;
    private final String textName;
    private boolean silent;
    private CommandResultCallback callback = CommandResultCallback.EMPTY;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation, Entity entity,
                              int permissionLevel, String textName) {
        this.server = server; this.level = level; this.position = position; this.rotation = rotation;
        this.entity = entity; this.permissionLevel = permissionLevel; this.textName = textName;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public CommandResultCallback getCallback() { return callback; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * broadcastToOps is ignored: the text is only printed to OUTPUT, where Minecraft also relays
     * the feedback to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) OUTPUT.accept(message.get().getString());
    }

    /**
     * Sends plain text to OUTPUT, where Minecraft sends the failure to the source styled in red.
     */
    public void sendFailure(Component message) {
        if (!silent) OUTPUT.accept(message.getString());
    }

    public CommandSourceStack withSuppressedOutput() { return copy(c -> c.silent = true); }
    public CommandSourceStack withEntity(Entity e) { return copy(c -> c.entity = e); }
    public CommandSourceStack withPosition(Vec3 p) { return copy(c -> c.position = p); }
    public CommandSourceStack withRotation(Vec2 r) { return copy(c -> c.rotation = r); }
    public CommandSourceStack withLevel(ServerLevel l) { return copy(c -> c.level = l); }
    public CommandSourceStack withCallback(CommandResultCallback cb) { return copy(c -> c.callback = cb); }

    private CommandSourceStack copy(Consumer<CommandSourceStack> change) {
        try {
            CommandSourceStack c = (CommandSourceStack) clone();
            change.accept(c);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
