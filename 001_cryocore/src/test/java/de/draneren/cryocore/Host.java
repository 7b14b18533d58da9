package de.draneren.cryocore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.StandInHost;

/** Starts the stand-in host once per test JVM, as the start command does; the game directory is target/game. */
final class Host {
    static {
        // Runs on the first use of Host. If the start fails, every later use of the class fails as
        // well.
        try { StandInHost.start(); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    private Host() {}

    /** Types a line as the player and returns what it printed. */
    static List<String> run(String line) { return StandInHost.runLine(line); }

    /**
     * Output lines are joined with \n; no output gives "".
     */
    static String text(String line) { return String.join("\n", run(line)); }

    static void ticks(int n) {
        try { StandInHost.tick(n); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    /** Writes a file below cryocore/ (e.g. "modules/m/main.js"). */
    static Path write(String rel, String content) {
        try {
            Path p = CryoCore.ROOT.resolve(rel);
            Files.createDirectories(p.getParent());
            // Creates missing folders and overwrites an existing file.
            return Files.writeString(p, content);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
