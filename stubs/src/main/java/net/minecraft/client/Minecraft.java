// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

/** The client: one instance holding player, level, screen, options, window and font. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);

    private final Window window = new Window();
    private final TextInputManager textInput = new TextInputManager();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final DownloadedPackSource packSource = new DownloadedPackSource();
    private final ResourceManager resourceManager;
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private boolean running = true;
    private boolean windowActive = true;
    /**
     * Stays 60 unless setFps is called; Minecraft measures the frame rate itself.
     */
    private int fps = 60;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = new ResourceManager(gameDirectory.toPath().resolve("resources"));
    }

    /**
     * Minecraft's constructor records itself as the instance, but this one does not, so a client
     * made with new is never returned here and the first call builds its own client rooted at the
     * working directory.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft(new File("."));
        return instance;
    }

    public Window getWindow() { return window; }
    public TextInputManager textInputManager() { return textInput; }
    public DeltaTracker.Timer getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public DownloadedPackSource getDownloadedPackSource() { return packSource; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener c) { connection = c; }
    /** Null in single player. */
    public ServerData getCurrentServer() { return currentServer; }
    public void setCurrentServer(ServerData s) { currentServer = s; }

    /** Single player: paused while a pausing screen is open. */
    public boolean isPaused() { return gui.screen() != null && gui.screen().isPauseScreen(); }
    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean active) { windowActive = active; }
    public int getFps() { return fps; }
    public void setFps(int fps) { this.fps = fps; }

    /** Queues a task for the client thread; the host runs them with runTasks(). */
    public void execute(Runnable r) { synchronized (tasks) { tasks.add(r); } }

    /**
     * Drains the queue, including tasks that running tasks add, and holds the lock only while
     * polling so that task bodies can call execute. Unlike Minecraft, which runs a task at once
     * when execute is called on the client thread outside another task, execute here always
     * queues, so nothing runs until this is called.
     */
    public void runTasks() {
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) return;
            r.run();
        }
    }

    public void stop() { running = false; }
    public boolean isRunning() { return running; }
}
