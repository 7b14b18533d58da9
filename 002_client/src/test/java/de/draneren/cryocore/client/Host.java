package de.draneren.cryocore.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import net.neoforged.fml.loading.StandInHost;

/** Starts the stand-in host with both mods once per test JVM, as the start command does; the game directory is target/game. */
final class Host {
    static {
        // Starting in the static initializer runs it once per JVM, on first use of Host from any
        // test class. A failure becomes ExceptionInInitializerError, and every later use of Host
        // then fails with NoClassDefFoundError.
        try { StandInHost.start(); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    private Host() {}

    /** Types a line as the player (client command, server command or chat) and returns what it printed. */
    static List<String> run(String line) { return StandInHost.runLine(line); }

    static String text(String line) { return String.join("\n", run(line)); }

    static void ticks(int n) {
        try { StandInHost.tick(n); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    /** Runs s on the client thread, where the client's state lives, and returns its result. */
    static <T> T onClient(Supplier<T> s) {
        ticks(0); // the host runs
        CompletableFuture<T> f = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> { try { f.complete(s.get()); } catch (Throwable t) { f.completeExceptionally(t); } });
        // The 20 s limit turns a stuck client thread into a failure instead of a hang. An
        // exception thrown by s arrives wrapped in ExecutionException inside
        // IllegalStateException.
        try { return f.get(20, TimeUnit.SECONDS); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Writes a file below the game directory (e.g. "cryocore/modules/m/main.js", "config/..."). */
    static Path write(String rel, String content) {
        try {
            Path p = Path.of(rel);
            // toAbsolutePath is needed because a bare name like "a.json" has no parent. Relative
            // paths resolve against the working directory, which is the game directory.
            Files.createDirectories(p.toAbsolutePath().getParent());
            return Files.writeString(p, content);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
