/*
 * Builds and registers two Brigadier command trees. The first, /cryo, is limited to gamemasters
 * and is used to inspect and manage loaded JS modules and rigs, and to switch several flags. The
 * second, /cr, forwards a word and optional text to commands that modules registered. Each /cryo
 * branch calls a private helper or another class and passes the resulting text to reply, which
 * sends it to the command source and reports success. Module data is read from Modules.MODULES
 * when each command runs, so listings, suggestions and /cr dispatch reflect what is loaded at that
 * moment. Several branches only flip static flags in Log, Modules, Static or Rig.
 */
package de.draneren.cryocore;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import de.draneren.cryocore.shadow.mozilla.javascript.Context;
import de.draneren.cryocore.shadow.mozilla.javascript.Function;
import de.draneren.cryocore.shadow.mozilla.javascript.Undefined;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Die Cryo-Befehle: /cryo ... (Verwaltung) und /cr ... (Brücke für JS-Befehle).
 */
public final class Commands {
    private Commands() {}

    /**
     * Suggestion providers are evaluated as the user types, against the live module map; suggest
     * keeps only entries that match the typed prefix.
     */
    private static final SuggestionProvider<CommandSourceStack> MODULE = (c, b) ->
            SharedSuggestionProvider.suggest(Modules.MODULES.keySet(), b);
    private static final SuggestionProvider<CommandSourceStack> CLEARABLE = (c, b) ->
            SharedSuggestionProvider.suggest(Clear.names(), b);
    /**
     * Collects the command names of every loaded module, paused ones included; a name registered
     * by two modules appears twice.
     */
    private static final SuggestionProvider<CommandSourceStack> MODCMD = (c, b) -> {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (CryoModule m : Modules.MODULES.values()) l.addAll(m.commands.keySet());
        return SharedSuggestionProvider.suggest(l, b);
    };

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Gamemaster level is permission level 2; this predicate guards the whole /cryo tree,
        // while /cr below has no permission requirement.
        Predicate<CommandSourceStack> op = net.minecraft.commands.Commands.hasPermission(net.minecraft.commands.Commands.LEVEL_GAMEMASTERS);

        d.register(net.minecraft.commands.Commands.literal("cryo").requires(op)
                .then(lit("list").executes(Commands::list))
                .then(lit("reload").executes(c -> reply(c, reloadAll()))
                        .then(arg("modul").suggests(MODULE)
                                .executes(c -> reply(c, String.join("\n", Modules.reloadWithDependents(s(c, "modul")))))))
                .then(lit("unload").then(arg("modul").suggests(MODULE)
                        .executes(c -> reply(c, Modules.unload(s(c, "modul"))))))
                .then(lit("resume").then(arg("modul").suggests(MODULE)
                        .executes(c -> reply(c, resume(s(c, "modul"))))))
                .then(lit("eval").then(net.minecraft.commands.Commands.argument("js", StringArgumentType.greedyString())
                        .executes(c -> reply(c, Modules.eval(s(c, "js"))))))
                .then(lit("test").then(arg("modul").suggests(MODULE)
                        .executes(c -> reply(c, Modules.test(s(c, "modul"))))))
                .then(lit("clear")
                        .then(arg("modul").suggests(CLEARABLE)
                                .executes(c -> reply(c, Clear.run(c.getSource(), s(c, "modul"), -1.0)))
                                .then(net.minecraft.commands.Commands.argument("radius", DoubleArgumentType.doubleArg(0.5, 100000.0))
                                        .executes(c -> reply(c, Clear.run(c.getSource(), s(c, "modul"),
                                                DoubleArgumentType.getDouble(c, "radius"))))))
                )
                .then(lit("help").executes(c -> reply(c, help())))
                .then(lit("deko").executes(c -> reply(c, deko())))
                .then(lit("chat")
                        .executes(c -> reply(c, "Technische Meldungen im Chat: "
                                + (Log.opsChat ? "an" : "aus") + " (/cryo chat an|aus; Log und /cryo errors bleiben immer)"))
                        .then(arg("an").executes(c -> {
                            // Only the words "aus" and "off" switch it off; any other word, e.g.
                            // "/cryo chat ja", switches it on.
                            Log.opsChat = !s(c, "an").equals("aus") && !s(c, "an").equals("off");
                            return reply(c, "Technische Meldungen im Chat: " + (Log.opsChat ? "an" : "aus"));
                        })))
                .then(lit("budget")
                        .executes(c -> reply(c, "Budget-Meldungen im Ops-Chat: "
                                + (Modules.budgetChat ? "an" : "aus")
                                + " (zusätzlich nötig: /cryo chat an; /cryo budget an|aus)"))
                        .then(arg("an").executes(c -> {
                            // Parsed the same way as chat. Enabling budget messages also forces
                            // Log.opsChat on, since they need the ops chat, but disabling them
                            // leaves opsChat unchanged.
                            Modules.budgetChat = !s(c, "an").equals("aus") && !s(c, "an").equals("off");
                            if (Modules.budgetChat) Log.opsChat = true;
                            return reply(c, "Budget-Meldungen im Ops-Chat: " + (Modules.budgetChat ? "an" : "aus")
                                    + (Modules.budgetChat ? " (Chat-Meldungen insgesamt: an)" : ""));
                        })))
                .then(lit("api").executes(c -> reply(c, api("")))
                        .then(arg("klasse").suggests((c, b) -> SharedSuggestionProvider.suggest(API_KLASSEN.keySet(), b))
                                .executes(c -> reply(c, api(s(c, "klasse"))))))
                .then(lit("errors").executes(c -> reply(c, String.join("\n", Log.letzte(10)))))
                .then(lit("profile").executes(Commands::profile))
                .then(lit("tags").executes(c -> reply(c, "Tag-Index (größte): " + String.join(", ", TagIndex.stats(15)))))
                .then(lit("rigs").executes(c -> reply(c, rigs())))
                .then(lit("check").executes(c -> reply(c, Health.check())))
                .then(lit("opt").executes(c -> reply(c, "Optimierungen: static=" + Static.enabled
                        + " (statische Entities ohne Abgleich je Tick)"))
                        .then(lit("static").then(arg("an").executes(c -> {
                            // Same on/off parsing: only "off" or "aus" disables it.
                            Static.enabled = !s(c, "an").equals("off") && !s(c, "an").equals("aus");
                            return reply(c, "static=" + Static.enabled);
                        }))))
                .then(lit("opt").then(lit("lod").then(arg("an").executes(c -> {
                    Rig.LOD = !s(c, "an").equals("off") && !s(c, "an").equals("aus");
                    return reply(c, "lod=" + Rig.LOD + " (bewegte Rigs weit weg seltener senden)");
                }))))
                .then(lit("pack").executes(c -> reply(c, Ext.info()))
                        .then(lit("senden").executes(c -> reply(c,
                                "Paket an " + Ext.offerAll() + " Clients angeboten.\n" + Ext.info()))))
                .then(lit("snapshot").executes(c -> reply(c, snapshot(c, "")))
                        .then(arg("rig").executes(c -> reply(c, snapshot(c, s(c, "rig")))))));

        // /cr takes the command name as one word and everything after it as text; without text the
        // module command receives an empty string.
        d.register(net.minecraft.commands.Commands.literal("cr")
                .then(net.minecraft.commands.Commands.argument("befehl", StringArgumentType.word()).suggests(MODCMD)
                        .executes(c -> modCommand(c, ""))
                        .then(net.minecraft.commands.Commands.argument("text", StringArgumentType.greedyString())
                                .executes(c -> modCommand(c, s(c, "text"))))));
    }

    // ---------- Helfer

    private static LiteralArgumentBuilder<CommandSourceStack> lit(String n) {
        return net.minecraft.commands.Commands.literal(n);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> arg(String n) {
        return net.minecraft.commands.Commands.argument(n, StringArgumentType.word());
    }

    /**
     * Reads a string argument by name; Brigadier throws if that name is not on the matched path,
     * so each lambda asks only for arguments of its own branch.
     */
    private static String s(CommandContext<CommandSourceStack> c, String n) {
        return StringArgumentType.getString(c, n);
    }

    /**
     * Sends the text only to the source (false means no echo to other operators) and returns 1,
     * Brigadier's success count.
     */
    private static int reply(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    // ---------- Befehle

    // Klassen, deren öffentliche Methoden und Felder /cryo api listet.
    private static final java.util.Map<String, Class<?>> API_KLASSEN = new java.util.LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, so the listing and suggestions show cryo, rig,
        // ctx, gui, nav, zone in that sequence.
        API_KLASSEN.put("cryo", Api.class);
        API_KLASSEN.put("rig", Rig.class);
        API_KLASSEN.put("ctx", Ctx.class);
        API_KLASSEN.put("gui", Gui.class);
        API_KLASSEN.put("nav", Nav.class);
        API_KLASSEN.put("zone", Zonen.class);
    }

    private static String help() {
        return "CryoCore: Server-Mod, Mechaniken als JS-Module in cryocore/modules/<name>/main.js "
                + "(live ladbar), Bibliotheken in cryocore/lib/.\n"
                + "Befehle: /cryo list|reload [modul]|unload|resume|eval <js>|errors|profile|check|"
                + "rigs|snapshot <rig>|clear <modul> [radius]|api [cryo|rig|ctx|gui]|"
                + "chat [an|aus]|help; /cr <modulbefehl>.\n"
                + "Die API steht NIE nur im Kopf: /cryo api <klasse> listet die echten Methoden "
                + "(aus dem Code, nie veraltet). Doku: cryocore/AGENTS.md (Einstieg), API.md, "
                + "GUI.md, LEARNINGS.md.\n"
                + "Module im Beispiel: modules/_vorlagen. Regeln: erst lib/ nutzen, nur Testserver "
                + "ohne Auftrag, nie alle Module neu laden.";
    }

    private static String api(String name) {
        // An empty name comes from bare /cryo api and lists the keys instead of a class.
        if (name.isEmpty()) return "Klassen: " + String.join(", ", API_KLASSEN.keySet())
                + " – /cryo api <klasse>. 'cryo' = globales Objekt, 'rig' = Rig, 'ctx' = Modul-Kontext, 'gui' = cryo.gui.";
        Class<?> k = API_KLASSEN.get(name);
        if (k == null) return "Unbekannt. Klassen: " + String.join(", ", API_KLASSEN.keySet());
        // The TreeSet sorts lines alphabetically and merges identical lines, so overloads whose
        // simple parameter type names match collapse into one.
        var zeilen = new java.util.TreeSet<String>();
        for (Method m : k.getDeclaredMethods()) {
            // Only members declared on the class itself are visited; inherited, non-public and
            // synthetic members are left out.
            if (!java.lang.reflect.Modifier.isPublic(m.getModifiers()) || m.isSynthetic()) continue;
            StringBuilder sb = new StringBuilder(m.getName()).append('(');
            Class<?>[] ps = m.getParameterTypes();
            // For example, a public boolean foo(String, int) becomes "foo(String, int) ->
            // boolean".
            for (int i = 0; i < ps.length; i++) sb.append(i > 0 ? ", " : "").append(ps[i].getSimpleName());
            sb.append(") -> ").append(m.getReturnType().getSimpleName());
            zeilen.add(sb.toString());
        }
        for (Field f : k.getDeclaredFields()) // öffentliche Felder ebenfalls
            if (java.lang.reflect.Modifier.isPublic(f.getModifiers()) && !f.isSynthetic())
                zeilen.add(f.getName() + " : " + f.getType().getSimpleName() + " (Feld)");
        // The count is the set size, so it includes the public fields added above.
        return k.getSimpleName() + " (" + zeilen.size() + " Methoden; Getter getX() sind in JS als .x lesbar):\n "
                + String.join("\n ", zeilen);
    }

    private static String deko() {
        // Expects entityStats to return a JSON object with "stufe", "entities", "rigs", and a
        // "module" object that maps module names to part counts.
        com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(Api.INSTANCE.entityStats()).getAsJsonObject();
        String st = o.get("stufe").getAsString();
        // §a, §e and §c are Minecraft's green, yellow and red colour codes; any level other than
        // "gruen" or "gelb" is shown red, and §r later resets the colour.
        String farbe = st.equals("gruen") ? "§a" : st.equals("gelb") ? "§e" : "§c";
        StringBuilder sb = new StringBuilder(farbe + "Deko-Last: " + o.get("entities").getAsInt()
                + " Entities (" + st + "; gelb ab 1500, rot ab 3000)§r, "
                + o.get("rigs").getAsInt() + " geladene Rigs. Je Modul (Teile):");
        java.util.List<java.util.Map.Entry<String, com.google.gson.JsonElement>> l =
                new java.util.ArrayList<>(o.getAsJsonObject("module").entrySet());
        // Sorts descending by count: for a=3 and b=7 the comparator yields 4, so b comes first.
        l.sort((a, b) -> b.getValue().getAsInt() - a.getValue().getAsInt());
        for (var e : l) sb.append("\n ").append(e.getKey()).append(": ").append(e.getValue().getAsInt());
        return sb.toString();
    }

    private static String reloadAll() {
        java.util.List<String> l = new java.util.ArrayList<>();
        long t0 = System.nanoTime();
        // Everything is unloaded before loading, so no old module instance remains; the measured
        // time covers both steps.
        Modules.unloadAll();
        Modules.loadAll();
        // Integer division truncates, e.g. 1 999 999 ns reports as 1 ms.
        long ms = (System.nanoTime() - t0) / 1_000_000;
        for (CryoModule m : Modules.MODULES.values()) l.add(m.name + ": " + m.status);
        return "Alle Module neu geladen in " + ms + " ms: " + String.join(", ", l);
    }

    /**
     * Sets ACTIVE whatever the previous status was. It also clears strikes and errorTimes, so the
     * 20-errors-in-10-seconds pause in CryoModule.error starts counting from zero.
     */
    private static String resume(String name) {
        CryoModule m = Modules.MODULES.get(name);
        if (m == null) return "Modul nicht geladen.";
        m.status = CryoModule.Status.ACTIVE;
        m.strikes = 0;
        m.errorTimes.clear();
        return "Modul " + name + " läuft wieder.";
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        StringBuilder sb = new StringBuilder("CryoCore-Module:");
        for (CryoModule m : Modules.MODULES.values()) {
            // The handler count sums the per-event lists in handlers; itemHandlers are not
            // counted.
            sb.append("\n ").append(m.name).append(" [").append(m.status).append("] ")
                    .append(m.handlers.values().stream().mapToInt(List::size).sum()).append(" Handler, ")
                    .append(m.timers.size()).append(" Timer, ")
                    .append(m.commands.size()).append(" Befehle")
                    .append(m.description.isEmpty() ? "" : " – " + m.description);
        }
        // The interpreter line is added only when Modules.INTERPRETED has entries.
        if (!Modules.INTERPRETED.isEmpty())
            sb.append("\n Im Interpreter (Bytecode-Fehler): ").append(String.join(", ", Modules.INTERPRETED));
        return reply(c, sb.toString());
    }

    private static int profile(CommandContext<CommandSourceStack> c) {
        StringBuilder sb = new StringBuilder("CryoCore-Profil (Summe seit Laden / Aufrufe):");
        for (CryoModule m : Modules.MODULES.values())
            sb.append(String.format("\n %s: %.1f ms gesamt, %d Aufrufe, Budget %d µs/Tick",
                    m.name, m.totalNs / 1e6, m.calls, m.tickBudgetUs));
        return reply(c, sb.toString());
    }

    private static String rigs() {
        StringBuilder sb = new StringBuilder("Rigs: " + Rig.ALL.size());
        for (Rig r : Rig.ALL.values())
            sb.append(String.format("\n %s (%s) %s Teile=%d Sitze=%d %s",
                    r.id.toString().substring(0, 8), r.module,
                    r.isLoaded() ? String.format("bei %.0f %.0f %.0f", r.getX(), r.getY(), r.getZ()) : "nicht geladen",
                    r.parts.size(), r.seats.size(),
                    r.driver() == null ? "" : "Fahrer " + r.driver().getName().getString()));
        return sb.toString();
    }

    private static String snapshot(CommandContext<CommandSourceStack> c, String idAnfang) {
        Rig best = null;
        // Starting at the largest double makes the first loaded rig the initial candidate in
        // nearest mode.
        double bestD = Double.MAX_VALUE;
        var pos = c.getSource().getPosition();
        for (Rig r : Rig.ALL.values()) {
            // Unloaded rigs are skipped in both modes, so a prefix that matches only an unloaded
            // rig reports that none was found.
            if (!r.isLoaded()) continue;
            if (idAnfang.isEmpty()) {
                // Squared distance avoids a square root and orders rigs the same way as real
                // distance.
                double d = pos.distanceToSqr(r.getX(), r.getY(), r.getZ());
                if (d < bestD) { bestD = d; best = r; }
            } else if (r.id.toString().startsWith(idAnfang)) {
                best = r;
                break;
            }
        }
        if (best == null) return "Kein geladenes Rig gefunden.";
        // Any exception from rendering is returned as text instead of failing the command.
        try {
            return "Vorschau: " + Snapshot.render(best);
        } catch (Exception e) {
            return "Vorschau fehlgeschlagen: " + e;
        }
    }

    /** /cr <name> [text]: ruft registrierte JS-Befehle aller Module auf (nur aktive). */
    private static int modCommand(CommandContext<CommandSourceStack> c, String text) {
        String name = s(c, "befehl");
        java.util.List<String> antworten = new java.util.ArrayList<>();
        boolean gefunden = false;
        // Iterates a copy of the module list, so the loop is unaffected if a called command
        // changes Modules.MODULES.
        for (CryoModule m : new java.util.ArrayList<>(Modules.MODULES.values())) {
            Function f = m.commands.get(name);
            if (f == null) continue;
            gefunden = true;
            // A module that has the command but is paused, failed or unloaded adds a notice
            // instead of running, and the loop moves on to the remaining modules.
            if (!m.active()) {
                antworten.add("Modul " + m.name + " ist " + m.status + " – /cryo resume " + m.name);
                continue;
            }
            // Every active module that registered this name is called, so two modules with the
            // same command both run.
            Object r = Engine.callOneOff(m, f, c.getSource(), text);
            // A null or Undefined result counts as no reply. Other results are converted to a
            // String, and empty or duplicate strings are dropped.
            if (r != null && !(r instanceof Undefined)) {
                String t = String.valueOf(Context.jsToJava(r, String.class));
                if (!t.isEmpty() && !antworten.contains(t)) antworten.add(t);
            }
        }
        // Fails with 0 only when no module has the name; if every matching module is inactive, the
        // notices are still sent with result 1.
        if (!gefunden) {
            c.getSource().sendFailure(Component.literal("Unbekannter Modul-Befehl: " + name));
            return 0;
        }
        // With no replies the command succeeds without any output.
        if (!antworten.isEmpty()) {
            String t = String.join("\n", antworten);
            c.getSource().sendSuccess(() -> Component.literal(t), false);
        }
        return 1;
    }

    /** Meldet die Brigadier-Befehle den verbundenen Spielern neu an. */
    static void resendToPlayers() {
        // When no server is stored there are no players to send to.
        if (CryoCore.SERVER == null) return;
        // sendCommands sends the current command tree to each online player, so their clients see
        // the present set of commands.
        for (ServerPlayer p : CryoCore.SERVER.getPlayerList().getPlayers())
            CryoCore.SERVER.getCommands().sendCommands(p);
    }
}
