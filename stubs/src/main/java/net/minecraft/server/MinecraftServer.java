// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Holds the levels, the players and the commands; the host drives its ticks and runs the queued tasks. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess();
    /** Work handed to the server thread with execute(). */
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public Thread serverThread = Thread.currentThread();
    public int tickCount;
    public long averageTickTimeNanos;

    public MinecraftServer() { addLevel(new ServerLevel(this, Level.OVERWORLD)); }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayers().size(); }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return tickCount; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /**
     * Always queues, even on the server thread, where Minecraft may run the task at once.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** The console: permission 4, at the origin of the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, Vec2.ZERO, null, 4, "Server");
    }
}
