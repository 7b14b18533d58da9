package de.draneren.cryocore.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Supplier;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Physics events and zones reach the server module; the rules of zones and abos; helpers of the effect and Bahn tests. */
class PhysEventsTest {
    /** Module phyb keeps every overlaySignal in cryo.shared (a reload loses nothing): /cr phyb log | /cr phyb overlay-json. */
    @BeforeAll
    static void modul() {
        // The "\\n" in the text block leaves \n in the JS string. That makes each signal one log
        // line, and the tests split and match the log by line.
        Host.write("cryocore/modules/phyb/main.js", """
                var S = cryo.shared();
                exports.setup = function (ctx) {
                  ctx.on("overlaySignal", function (p, kind, json) { S.put("phyb", (S.get("phyb") || "") + kind + " " + json + "\\n"); });
                  ctx.command("phyb", function (src, t) {
                    return t == "log" ? "" + (S.get("phyb") || "-") : "" + cryo.gui.overlay(cryo.players()[0], t);
                  });
                };
                """);
        // The reload makes the host pick up the file just written.
        Host.run("/cryo reload phyb");
    }

    @AfterAll
    static void weg() throws java.io.IOException {
        Host.run("/cryo unload phyb");
        // Removing the file lets the next run start from freshly written source. deleteIfExists
        // accepts that the file is already gone.
        java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("cryocore/modules/phyb/main.js"));
    }

    /** In all helpers ' stands for ". */
    static String ov(String json) { return Host.text("/cr phyb " + json.replace('\'', '"')); }

    /** The module's signals once they contain all parts (at most 30 s). */
    static String warte(String... teile) { return bis("/cr phyb log", teile); }

    /** Types the line every 10 ticks until its reply contains all parts (at most 30 s); asserts them. */
    static String bis(String zeile, String... teile) {
        String r = "";
        // 60 rounds of 10 ticks is the 30 s limit at 20 ticks per second. The tick comes after
        // each try, so the first try is immediate.
        for (int i = 0; i < 60; i++, Host.ticks(10)) {
            // l is a separate effectively final copy because the lambda cannot capture r, which is
            // reassigned. r keeps the last reply for the final check.
            String l = r = Host.text(zeile);
            if (Arrays.stream(teile).allMatch(t -> l.contains(t.replace('\'', '"')))) break;
        }
        // has asserts again, so reaching the limit fails with the missing part and the last reply
        // in the message.
        return has(r, teile);
    }

    static String has(String text, String... teile) {
        for (String t : teile) assertTrue(text.contains(t.replace('\'', '"')), () -> t + " missing in:\n" + text);
        return text;
    }

    /** Runs s on the client thread, between two ticks. */
    static <T> T client(Supplier<T> s) { return Host.onClient(s); }

    @Test
    void koerperUndSpielerMeldenDemModul() {
        has(ov("{'op':'set','g':'phybE','o':[0.5,-61,6.5],'e':[['v','kiste',0,3,0,1,7,'holz'],['e',['aufprall','ruhe']],"
                + "['z','platz',-2,0,-2,2,3,2,'koerper'],['z','da',-1,0,-7,1,2,-5,'spieler']]}"), "true");
        warte("phys:aufprall {'g':'phybE','i':0,'m':'holz'", "phys:ruhe {'g':'phybE','i':0",
                "zone:ein {'g':'phybE','zone':'da','wer':'spieler'", "zone:ein {'g':'phybE','zone':'platz','wer':'koerper'");
        has(Host.text("/cphys events phybE"), "Gruppe phybE: 1 Abos", "drin 1 (Spieler)");
        has(Host.text("/cphys events 2"), " gesendet, ", "letzte 2:\n[");
        has(Host.text("/cphys events keineGruppe"), "Gruppe keineGruppe: 0 Abos");
        ov("{'op':'del','g':'phybE'}");
    }

    @Test
    void zonenEinAusUndAboFilter() {
        // zones only, no bodies: z1 holds the player, z2 is the same box for bodies only
        ov("{'op':'set','g':'phybZ','o':[0.5,-61,0.5],'e':[['z','z1',-1,0,-1,1,2,1,'spieler'],['z','z2',-1,0,-1,1,2,1,'koerper']]}");
        warte("zone:ein {'g':'phybZ','zone':'z1','wer':'spieler'");
        // abos: an unknown kind (dropped), material stein with a name, min speed 100
        ov("{'op':'set','g':'phybA','o':[6.5,-61,0.5],'e':[['v','kiste',0,3,0,1,7,'holz'],['v','kiste',3,3,0,1,7,'stein'],"
                + "['e','quatsch'],['e','aufprall','stein',null,0,'st'],['e','aufprall',0,100]]}");
        warte("phys:aufprall {'g':'phybA'");
        // The 20 extra ticks let later phybA aufprall signals arrive too, before every such line
        // is checked.
        Host.ticks(20);
        String log = Host.text("/cr phyb log");
        // Each phybA aufprall line must come from body 1 with material stein and name st. The
        // min-100 abo reports none, as the events check below confirms.
        for (String l : log.split("\n")) if (l.startsWith("phys:aufprall {\"g\":\"phybA\"")) has(l, "'i':1,'m':'stein'", "'n':'st'");
        // z2 admits only bodies, and group phybZ has none, so z2 must never signal.
        assertFalse(log.contains("\"zone\":\"z2\""), log);
        has(Host.text("/cphys events phybA"), "Gruppe phybA: 2 Abos", "min 100.0, abstand 10: 0 gemeldet");
        // the zones go with their group and leave the player behind
        ov("{'op':'move','g':'phybZ','o':[0.5,-61,30.5]}");
        warte("zone:aus {'g':'phybZ','zone':'z1','wer':'spieler'");
        has(Host.text("/cphys events phybZ"), "z z1 [-0.5 -61.0 29.5 .. 1.5 -59.0 31.5] spieler, abstand 10, drin 0");
        ov("{'op':'del','g':'phybZ'}");
        ov("{'op':'del','g':'phybA'}");
    }
}
