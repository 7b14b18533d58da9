// Stand-in for the host (Minecraft client in single player): not the real client; only what CryoCore needs to run.
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The client of the single-player game: its own thread with 20 ticks and 5 frames a second, client commands, chat. */
final class StandInClient {
    final List<RegisterGuiLayersEvent.Layer> layers = new ArrayList<>();
    final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    Minecraft mc;
    ClientPacketListener connection;
    volatile boolean running;
    boolean quitting;
    Thread thread;

    static boolean isClientMod(Mod m) {
        List<Dist> d = Arrays.asList(m.dist());
        return d.contains(Dist.CLIENT) && !d.contains(Dist.DEDICATED_SERVER);
    }

    void registerMod(IEventBus modBus) { modBus.post(new RegisterGuiLayersEvent(layers)); }

    void registerCommands() { NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands)); }

    /** Joins the server's player: client level and local player like the server's, connection as a loopback; then ticks. */
    void start(ServerPlayer sp) throws InterruptedException {
        CountDownLatch loggedIn = new CountDownLatch(1);
        running = true;
        thread = new Thread(() -> {
            mc = Minecraft.getInstance();
            connection = new ClientPacketListener(
                    p -> StandInHost.deliver(p, StandInHost.SERVER_IN, StandInHost.server::execute, sp),
                    cmd -> StandInHost.server.execute(() -> StandInHost.server.getCommands()
                            .performPrefixedCommand(sp.createCommandSourceStack(), cmd)));
            for (PayloadRegistrar.Entry e : StandInHost.SERVER_CHANNELS) connection.addChannel(e.type());
            ClientLevel level = new ClientLevel(Level.OVERWORLD);
            level.terrain = sp.level().terrain;
            LocalPlayer player = new LocalPlayer(mc, level, connection, sp.getGameProfile());
            player.snapTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
            player.setId(sp.getId()); // the login tells the client its entity id
            mc.setConnection(connection);
            mc.level = level;
            mc.player = player;
            level.addEntity(player);
            StandInHost.safe(() -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection)));
            loggedIn.countDown();
            loop();
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
        if (!loggedIn.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("client did not log in");
    }

    private void loop() {
        long next = System.nanoTime();
        for (int tick = 0; running; tick++) {
            StandInHost.safe(mc::runTasks);
            StandInHost.safe(this::pick);
            StandInHost.safe(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre()));
            Screen s = mc.gui.screen();
            if (s != null) StandInHost.safe(s::tick);
            StandInHost.safe(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
            StandInHost.safe(mc.getSoundManager()::tick);
            // Game time and day time follow this client's own tick count, with day time wrapping
            // every 24000 ticks, instead of coming from the server as they do in the game.
            if (mc.level != null) mc.level.setTimes(tick, tick % 24000);
            // Frames run only on every fourth tick, 5 a second, inside the tick loop, whereas the
            // real client renders frames apart from its 20 ticks a second, as often as its frame
            // limit allows.
            if (tick % 4 == 0) StandInHost.safe(this::frame);
            if (!mc.isRunning() && !quitting) { // the game was told to stop: leave, stop the server, end the program
                quitting = true;
                new Thread(() -> { try { StandInHost.stop(); } catch (InterruptedException ignored) {} System.exit(0); }, "Quit").start();
            }
            next += StandInHost.TICK_NS;
            long wait = next - System.nanoTime();
            if (wait > 0) StandInHost.sleep(wait);
            else next = System.nanoTime();
        }
    }

    /** The block under the crosshair within reach (5 blocks), picked each tick like the game does. */
    private void pick() {
        if (mc.player == null || mc.level == null) return;
        Vec3 eye = mc.player.getEyePosition();
        // Reach is fixed at 5 blocks and only blocks are hit, while the game also picks entities
        // and takes the reach from the player's interaction range.
        mc.hitResult = mc.level.clip(new ClipContext(eye, eye.add(mc.player.getLookAngle().scale(5)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
    }

    /** A frame: the frame event, the camera, then the GUI layers (each may be cancelled), then the open screen. */
    private void frame() {
        DeltaTracker.Timer dt = mc.getDeltaTracker();
        dt.set(0f, 1f);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(dt));
        if (mc.player != null) mc.gameRenderer.mainCamera().setup(mc.level, mc.player, !mc.options.getCameraType().isFirstPerson(), 1f);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(new GuiRenderState());
        if (!mc.gui.hud.isHidden())
            for (RegisterGuiLayersEvent.Layer l : layers)
                if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, dt, l.id())).isCanceled()) l.layer().render(g, dt);
        Screen s = mc.gui.screen();
        if (s != null) s.extractRenderState(g, s.width / 2, s.height / 2, 0f);
    }

    /** Server to client: handled on this thread. */
    void receive(CustomPacketPayload payload) {
        if (mc != null && mc.player != null) StandInHost.deliver(payload, StandInHost.CLIENT_IN, mc::execute, mc.player);
    }

    /** A chat line arrives: the chat event may change or drop it, then it is shown. */
    void chat(Component msg, UUID sender, StandInHost.Job job) {
        mc.execute(StandInHost.capturing(job.out(), () -> {
            try {
                ClientChatReceivedEvent e = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.Player(msg, sender));
                if (!e.isCanceled()) mc.gui.addMessage(e.getMessage());
            } finally {
                job.done().countDown();
            }
        }));
    }

    /** A typed line: a client command runs here, anything else goes to the server. */
    void line(StandInHost.Job job) {
        mc.execute(() -> {
            String cmd = job.line().startsWith("/") ? job.line().substring(1) : null;
            if (cmd == null || commands.getRoot().getChild(cmd.split(" ", 2)[0]) == null) {
                job.onServer(() -> StandInHost.serverLine(job));
                return;
            }
            StandInHost.capturing(job.out(), () -> {
                CommandSourceStack src = new CommandSourceStack(null, null, mc.player.position(),
                        new Vec2(mc.player.getXRot(), mc.player.getYRot()), mc.player, 4, mc.player.getGameProfile().name());
                try {
                    ParseResults<CommandSourceStack> parse = commands.parse(cmd, src);
                    commands.execute(parse);
                } catch (CommandSyntaxException e) {
                    src.sendFailure(Component.literal(e.getMessage()));
                } catch (RuntimeException e) {
                    src.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
                } finally {
                    job.done().countDown();
                }
            }).run();
        });
    }

    /** The player leaves: logging-out event on this thread, then the thread ends. */
    void stop() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        mc.execute(() -> {
            try {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player, connection));
                mc.player = null;
                mc.level = null;
                mc.setConnection(null);
            } finally {
                running = false;
                done.countDown();
            }
        });
        done.await(60, TimeUnit.SECONDS);
        thread.join(5000);
    }
}
