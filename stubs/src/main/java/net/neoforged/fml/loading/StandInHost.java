// Stand-in for the host (NeoForge/Minecraft start of a single-player game): not the real loader; only what CryoCore needs to run.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Finds the mods on the class path, starts a flat single-player world with player "Dev" (op) and reads chat from stdin. */
public final class StandInHost {
    static final Logger LOG = LoggerFactory.getLogger("StandInHost");
    public static final String PLAYER_NAME = "Dev";
    static final long TICK_NS = 50_000_000L;
    /** Lines printed while a console line runs on this thread go to its list as well. */
    static final ThreadLocal<List<String>> CAPTURE = new ThreadLocal<>();
    static final List<Object> MODS = new ArrayList<>();
    static final Map<String, ModContainer> CONTAINERS = new HashMap<>();
    static final Map<Identifier, PayloadRegistrar.Entry> SERVER_IN = new HashMap<>(), CLIENT_IN = new HashMap<>();
    /** Every channel each side registered (client: the player's connection declares them; server: the client may send on them). */
    static final List<PayloadRegistrar.Entry> CLIENT_CHANNELS = new ArrayList<>(), SERVER_CHANNELS = new ArrayList<>();
    static MinecraftServer server;
    static ServerPlayer player;
    static StandInClient client;
    static volatile boolean running;
    static volatile int ticks;
    static Thread serverThread;

    private StandInHost() {}

    public static MinecraftServer server() { return server; }
    public static ServerPlayer player() { return player; }
    /** The mod's container (configs, extension points such as its config screen), as the mod list has it. */
    public static ModContainer container(String modId) { return CONTAINERS.get(modId); }

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().matches("/?stop"); )
            if (!line.isBlank()) runLine(line.strip());
        stop();
        System.exit(0);
    }

    /** Loads the mods, starts server (and client, when a client mod is present) and returns once the player is logged in. */
    public static synchronized void start() throws Exception {
        if (running) return;
        if (System.getProperty("log4j2.loggerContextFactory") == null) // the event bus logs through log4j-api: keep it quiet
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        CommandSourceStack.OUTPUT = StandInHost::print;
        List<Class<?>> modClasses = findMods();
        for (Class<?> c : modClasses) {
            Mod m = c.getAnnotation(Mod.class);
            boolean clientMod = StandInClient.isClientMod(m);
            if (clientMod && client == null) client = new StandInClient();
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(m.value());
            CONTAINERS.put(m.value(), container);
            MODS.add(construct(c, bus, container));
            LOG.info("Mod {} ({}) constructed", m.value(), c.getName());
            RegisterPayloadHandlersEvent pe = bus.post(new RegisterPayloadHandlersEvent());
            for (PayloadRegistrar.Entry e : pe.entries)
                if (e.handler() != null && e.toServer() != clientMod) (clientMod ? CLIENT_IN : SERVER_IN).put(e.type().id(), e);
            for (ModConfig cfg : container.getConfigs()) cfg.load(FMLPaths.CONFIGDIR.get());
            (clientMod ? CLIENT_CHANNELS : SERVER_CHANNELS).addAll(pe.entries);
            if (clientMod) client.registerMod(bus);
        }
        server = new MinecraftServer();
        ServerLevel level = server.overworld();
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState(), dirt = Blocks.DIRT.defaultBlockState(),
                grass = Blocks.GRASS_BLOCK.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        level.terrain = p -> p.getY() == -64 ? bedrock : p.getY() == -63 || p.getY() == -62 ? dirt : p.getY() == -61 ? grass : air;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (client != null) PacketDistributor.toClient = (p, payload) -> client.receive(payload);
        if (client != null) client.registerCommands();
        CountDownLatch loggedIn = new CountDownLatch(1);
        running = true;
        serverThread = new Thread(() -> serverMain(loggedIn), "Server thread");
        serverThread.setDaemon(true);
        serverThread.start();
        if (!loggedIn.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("server did not start");
        if (client != null) client.start(player);
    }

    private static Object construct(Class<?> c, IEventBus bus, ModContainer container) throws Exception {
        // Only a public constructor taking exactly (IEventBus, ModContainer), or else one taking
        // just IEventBus, is used here, while NeoForge also accepts these arguments in other
        // orders, a Dist argument, or no arguments at all.
        for (Constructor<?> k : c.getConstructors()) {
            Class<?>[] t = k.getParameterTypes();
            if (t.length == 2 && t[0] == IEventBus.class && t[1] == ModContainer.class) return k.newInstance(bus, container);
        }
        return c.getConstructor(IEventBus.class).newInstance(bus);
    }

    /** Every class-path root holding META-INF/neoforge.mods.toml is searched for classes annotated with @Mod; server mods first. */
    static List<Class<?>> findMods() throws Exception {
        ClassLoader cl = StandInHost.class.getClassLoader();
        Set<Path> roots = new LinkedHashSet<>();
        for (URL u : Collections.list(cl.getResources("META-INF/neoforge.mods.toml")))
            roots.add(u.getProtocol().equals("jar") ? Path.of(((JarURLConnection) u.openConnection()).getJarFileURL().toURI())
                    : Path.of(u.toURI()).getParent().getParent());
        String marker = "L" + Mod.class.getName().replace('.', '/') + ";";
        List<Class<?>> mods = new ArrayList<>();
        for (Path root : roots) {
            FileSystem fs = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root, (ClassLoader) null);
            Path base = fs == null ? root : fs.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (!new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains(marker)) continue;
                    String rel = base.relativize(f).toString().replace('\\', '/');
                    Class<?> c = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, cl);
                    if (c.isAnnotationPresent(Mod.class)) mods.add(c);
                }
            } finally {
                if (fs != null) fs.close();
            }
        }
        // Mods are ordered by side only, server mods first, and List.sort is stable, so discovery
        // order holds within each side; FML instead orders mods by the dependencies declared in
        // neoforge.mods.toml.
        mods.sort((a, b) -> Boolean.compare(StandInClient.isClientMod(a.getAnnotation(Mod.class)),
                StandInClient.isClientMod(b.getAnnotation(Mod.class))));
        return mods;
    }

    private static void serverMain(CountDownLatch loggedIn) {
        server.serverThread = Thread.currentThread();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME)
                .getBytes(StandardCharsets.UTF_8)), PLAYER_NAME));
        player.setPermissionLevel(4);
        player.snapTo(0.5, -60, 0.5, 0, 0);
        // Of the packets sent to this player's connection, only action-bar text reaches the
        // console and every other packet is dropped, whereas the game would send each one to the
        // client.
        player.connection.sink = p -> {
            if (p instanceof ClientboundSetActionBarTextPacket a) print("[Actionbar] " + a.text().getString());
        };
        for (PayloadRegistrar.Entry e : CLIENT_CHANNELS) player.connection.channels.add(e.type().id());
        server.getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        loggedIn.countDown();
        long next = System.nanoTime();
        while (running) {
            long t0 = System.nanoTime();
            tickServer();
            server.averageTickTimeNanos = (server.averageTickTimeNanos * 19 + System.nanoTime() - t0) / 20;
            next += TICK_NS;
            long wait = next - System.nanoTime();
            if (wait > 0) sleep(wait);
            else next = System.nanoTime();
        }
    }

    private static void tickServer() {
        server.tickCount++;
        for (Runnable r; (r = server.tasks.poll()) != null; ) safe(r);
        safe(() -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server)));
        for (ServerLevel l : server.getAllLevels()) for (net.minecraft.world.entity.Entity e : l.getAllEntities())
            safe(() -> { if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) e.tick(); });
        safe(() -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)));
        synchronized (StandInHost.class) { ticks++; StandInHost.class.notifyAll(); }
    }

    /** A console line on its way: the lines it printed; done once it ran (chat: once the client showed it). */
    record Job(String line, List<String> out, CountDownLatch done) {
        /** Runs r on the server thread (at the start of its next tick), capturing output; r finishes the job unless it returns false. */
        void onServer(java.util.function.BooleanSupplier r) {
            server.execute(capturing(out, () -> { boolean fin = true; try { fin = r.getAsBoolean(); } finally { if (fin) done.countDown(); } }));
        }
    }

    /** Runs a line on the server as the player typed it: a /command or chat; false when the client finishes the job. */
    static boolean serverLine(Job job) {
        if (job.line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), job.line);
            return true;
        }
        if (NeoForge.EVENT_BUS.post(new ServerChatEvent(player, job.line)).isCanceled()) return true;
        Component msg = Component.literal("<" + PLAYER_NAME + "> " + job.line);
        // With no client the chat line goes out as a system message to each listed player, whereas
        // the game broadcasts chat as a player chat message.
        if (client == null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(msg);
            return true;
        }
        client.chat(msg, player.getUUID(), job);
        return false;
    }

    /** Queues a console line (chat or /command), waits until it ran on its thread and returns the lines it printed. */
    public static List<String> runLine(String line) {
        if (!running) throw new IllegalStateException("host not running");
        Job job = new Job(line, Collections.synchronizedList(new ArrayList<>()), new CountDownLatch(1));
        if (client != null) client.line(job);
        else job.onServer(() -> serverLine(job));
        try {
            if (!job.done.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("line did not run: " + line);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new ArrayList<>(job.out);
    }

    /** Waits until n more server ticks have run. */
    public static void tick(int n) throws InterruptedException {
        synchronized (StandInHost.class) {
            int target = ticks + n;
            while (ticks < target && running) StandInHost.class.wait(1000);
        }
    }

    /** The player leaves, the server stops (ServerStoppingEvent); the ticking ends. */
    public static void stop() throws InterruptedException {
        if (!running) return;
        if (client != null) client.stop();
        CountDownLatch done = new CountDownLatch(1);
        server.execute(() -> {
            try {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
                NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            } finally {
                running = false;
                done.countDown();
            }
        });
        done.await(60, TimeUnit.SECONDS);
    }

    /** A payload sent by that player's client: handled by the server mod's handler on the server thread. */
    public static void fromClient(Player sender, CustomPacketPayload payload) { deliver(payload, SERVER_IN, server::execute, sender); }

    /** Hands a payload to the other side: encoded with its codec, decoded again, handled on that side's thread. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void deliver(CustomPacketPayload payload, Map<Identifier, PayloadRegistrar.Entry> handlers, Consumer<Runnable> thread,
                        Player receiver) {
        PayloadRegistrar.Entry e = handlers.get(payload.type().id());
        if (e == null) { LOG.debug("no handler for {}", payload.type().id()); return; }
        ByteBuf buf = Unpooled.buffer();
        ((StreamCodec<ByteBuf, Object>) e.codec()).encode(buf, payload);
        CustomPacketPayload copy = (CustomPacketPayload) ((StreamCodec<ByteBuf, Object>) e.codec()).decode(buf);
        buf.release();
        thread.accept(() -> ((IPayloadHandler) e.handler()).handle(copy, () -> receiver));
    }

    static Runnable capturing(List<String> out, Runnable r) {
        return () -> {
            CAPTURE.set(out);
            try { r.run(); } catch (RuntimeException ex) { LOG.error("console line failed", ex); } finally { CAPTURE.remove(); }
        };
    }

    static void print(String s) {
        System.out.println(s);
        List<String> c = CAPTURE.get();
        if (c != null) c.add(s);
    }

    static void safe(Runnable r) {
        try { r.run(); } catch (RuntimeException | StackOverflowError e) { LOG.error("error on " + Thread.currentThread().getName(), e); }
    }

    static void sleep(long ns) {
        try { Thread.sleep(ns / 1_000_000, (int) (ns % 1_000_000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
