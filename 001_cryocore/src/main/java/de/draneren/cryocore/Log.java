/*
 * Records each module failure in five places: the module's lastError, a JSON line in
 * logs/errors.jsonl, a server-log warning, an in-memory list of the last 50 summaries, and
 * operator chat. Chat messages go out at most once every 3 seconds and only while opsChat is on.
 * Rhino script errors are stored with file, line and script stack. Other throwables are stored
 * with a trimmed Java stack, plus the script stack of a Rhino exception found within five causes.
 * line() appends to a log file and rotates it once it passes 5,000,000 bytes.
 */
package de.draneren.cryocore;

import com.google.gson.JsonObject;

import de.draneren.cryocore.shadow.mozilla.javascript.RhinoException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Fehler-Log, errors.jsonl, die letzten 50 Fehler, OPS-Meldungen. */
public final class Log {
    private Log() {}

    /**
     * Guarded by synchronizing on itself in error() and letzte(); the oldest entries are dropped
     * first.
     */
    private static final ArrayDeque<String> LETZTE = new ArrayDeque<>();
    /**
     * Milliseconds of the last chat notice; it starts at 0, so the first error always qualifies.
     */
    private static long letzteOpsMeldung;

    /** Jeder Modul-Fehler: lastError setzen, errors.jsonl, Server-Log, letzte Fehler, OPS-Chat. */
    static void error(CryoModule m, Throwable e) {
        String kurz = kurz(e);
        m.lastError = kurz;

        JsonObject o = new JsonObject();
        o.addProperty("t", Instant.now().toString());
        o.addProperty("modul", m.name);
        // Falls back to toString() when the throwable has no message.
        o.addProperty("meldung", e.getMessage() == null ? e.toString() : e.getMessage());
        if (e instanceof RhinoException re) {
            // Skriptfehler: Datei, Zeile, JS-Aufrufkette.
            o.addProperty("datei", re.sourceName());
            o.addProperty("zeile", re.lineNumber());
            o.addProperty("js_stack", re.getScriptStackTrace());
        } else {
            o.addProperty("java", e.toString());
            StackTraceElement[] st = e.getStackTrace();
            if (st.length > 0) o.addProperty("ort", st[0].toString());
            // Stack: bei mehr als 40 Rahmen die ersten 20 und die letzten 20, die Mitte gekürzt.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < st.length; i++) {
                // With more than 40 frames, i jumps past the middle. Example with 100 frames:
                // frames 0–19 are kept, then "... 60 Rahmen ...", then i becomes 80 and frames
                // 80–99 follow. With exactly 40 frames nothing is cut.
                if (i == 20 && st.length > 40) { sb.append("... ").append(st.length - 40).append(" Rahmen ...\n"); i = st.length - 20; }
                sb.append(st[i]).append('\n');
            }
            o.addProperty("stack", sb.toString());
            // Java-Exceptions können eine JS-Herkunft in der Ursachenkette tragen;
            // deren Aufrufkette als js_stack übernehmen.
            Throwable c = e.getCause();
            // Follows at most five causes and takes only the first Rhino exception found.
            for (int i = 0; c != null && i < 5; i++, c = c.getCause()) if (c instanceof RhinoException rc) {
                o.addProperty("js_stack", rc.getScriptStackTrace());
                break;
            }
        }
        line("errors.jsonl", o.toString());

        CryoCore.LOG.warn("[{}] {}", m.name, kurz);

        // Trims back to 50 after each insert, so the deque never holds more than 50 summaries.
        synchronized (LETZTE) {
            LETZTE.addLast(m.name + ": " + kurz);
            while (LETZTE.size() > 50) LETZTE.removeFirst();
        }

        // OPS-Chat höchstens alle 3 s benachrichtigen.
        long jetzt = System.currentTimeMillis();
        // Only one error per 3,000 ms window reaches the chat; the rest still go to the file, the
        // server log and LETZTE.
        if (jetzt - letzteOpsMeldung > 3000) {
            letzteOpsMeldung = jetzt;
            ops("§c[" + m.name + "] " + kurz);
        }
    }

    /**
     * Script errors: details plus (source:line). Otherwise: simple class name and message, where a
     * null message appears as the text null.
     */
    static String kurz(Throwable e) {
        if (e instanceof RhinoException re) return re.details() + " (" + re.sourceName() + ":" + re.lineNumber() + ")";
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * Returns up to the n most recent summaries, oldest first, taken from a copy made under the
     * lock; n larger than the size yields all of them.
     */
    static List<String> letzte(int n) {
        synchronized (LETZTE) {
            List<String> l = new ArrayList<>(LETZTE);
            return l.subList(Math.max(0, l.size() - n), l.size());
        }
    }

    /**
     * Creates the logs directory if needed. Above 5,000,000 bytes the file is moved to name.1,
     * replacing any earlier .1, before appending. IOExceptions are swallowed, so callers never see
     * logging failures.
     */
    static void line(String file, String text) {
        try {
            java.nio.file.Files.createDirectories(CryoCore.ROOT.resolve("logs"));
            Path ziel = CryoCore.ROOT.resolve("logs").resolve(file);
            if (java.nio.file.Files.exists(ziel) && java.nio.file.Files.size(ziel) > 5_000_000)
                java.nio.file.Files.move(ziel, CryoCore.ROOT.resolve("logs").resolve(file + ".1"), StandardCopyOption.REPLACE_EXISTING);
            java.nio.file.Files.writeString(ziel, text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    /**
     * Chat notices are off by default; ops() does nothing until this is set.
     */
    public static boolean opsChat = false; // Meldungen an OPS-Spieler im Chat

    /**
     * Does nothing while opsChat is off or no server is running; otherwise only players passing
     * the gamemaster permission level receive the text.
     */
    static void ops(String text) {
        if (!opsChat || CryoCore.SERVER == null) return;
        for (ServerPlayer p : CryoCore.SERVER.getPlayerList().getPlayers())
            if (Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(p.createCommandSourceStack()))
                p.sendSystemMessage(Component.literal(text));
    }
}
