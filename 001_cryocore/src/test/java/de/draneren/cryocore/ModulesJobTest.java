/*
 * Covers modules loaded by the file watcher, with require of a relative helper and a lib file, and
 * a depends entry that orders reloads. It also covers reload and unload messages, and the rule
 * that a failed reload keeps the previous version running. Further tests cover /cryo eval, the
 * test.js runner and a script whose const lines are rewritten without breaking divisions or
 * regexes. The helpers until, rm and read work on files below CryoCore.ROOT. Each test uses names
 * with the srva_ prefix and removes its files in finally.
 */
package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Modules, /cryo eval, /cryo test, /cr; the rule that a failed load keeps the old version. */
class ModulesJobTest {

    /** Types the line once per tick until its reply contains want (e.g. until the file watcher loaded a module). */
    static String until(String line, String want) {
        String t = "";
        // Ticks once after each miss, for at most 200 tries. fail is generic, so its result can be
        // returned, and the test stops there.
        for (int i = 0; i < 200; i++, Host.ticks(1)) if ((t = Host.text(line)).contains(want)) return t;
        return fail(line + " never answered " + want + ", last: " + t);
    }

    /** Deletes a file or folder below cryocore/. */
    static void rm(String rel) {
        try (Stream<Path> s = Files.walk(CryoCore.ROOT.resolve(rel))) {
            // A missing path raises IOException from Files.walk, which is ignored, so rm can run
            // in finally even if the write never happened.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException ignored) {}
    }

    static String read(String rel) {
        // Returns an empty string when the file cannot be read.
        try { return Files.readString(CryoCore.ROOT.resolve(rel)); } catch (IOException e) { return ""; }
    }

    @Test
    void modulesLoadWithRequireDependsReloadUnloadAndWatcher() {
        Host.write("lib/srva_lib.js", "exports.twice = x => 2 * x;");
        Host.write("modules/srva_dep/main.js", "module.exports = {};");
        // srva_mod depends on srva_dep, so reloading srva_dep below also reloads srva_mod.
        Host.write("modules/srva_mod/module.json", "{\"description\":\"Modultest\",\"depends\":[\"srva_dep\"]}");
        Host.write("modules/srva_mod/helper.js", "module.exports = n => 'hi ' + n;");
        Host.write("modules/srva_mod/main.js", """
                const h = require('./helper'), lib = require('lib/srva_lib');
                module.exports = {
                  setup(ctx) { ctx.command('srva_hi', (src, text) => h(text || 'niemand') + ' ' + lib.twice(21)); },
                  teardown(ctx) { const s = cryo.shared(); s.put('srva_td', (s.get('srva_td') || '') + '|' + ctx.name); }
                };""");
        try {
            String list = until("/cryo list", "srva_mod [ACTIVE]"); // the file watcher loads new modules
            Host.ticks(30); // let the watcher settle (the lib write may reload once more)
            // Empties the teardown record after the watcher's reloads, so the check below counts
            // only this test's reload and unload.
            Host.run("/cryo eval cryo.shared().put('srva_td', '')");
            assertTrue(list.contains("srva_dep [ACTIVE]") && list.contains("srva_mod [ACTIVE] 0 Handler, 0 Timer, 1 Befehle – Modultest"), list);
            // The helper adds 'hi ' to the text, and lib.twice(21) adds 42; with no text, the
            // command uses 'niemand'.
            assertEquals("hi Welt 42", Host.text("/cr srva_hi Welt"));
            assertEquals("hi niemand 42", Host.text("/cr srva_hi"));
            assertEquals("Modul srva_dep neu geladen.\nModul srva_mod neu geladen.", Host.text("/cryo reload srva_dep"));
            assertEquals("Modul srva_mod entladen.", Host.text("/cryo unload srva_mod"));
            // Teardown ran twice and appended |srva_mod each time: once for the reload at 609,
            // once for the unload at 610.
            assertEquals("|srva_mod|srva_mod", Host.text("/cryo eval cryo.shared().get('srva_td')"));
            assertEquals("Unbekannter Modul-Befehl: srva_hi", Host.text("/cr srva_hi"));
            // After an unload, reload reports geladen, not neu geladen.
            assertEquals("Modul srva_mod geladen.", Host.text("/cryo reload srva_mod"));
            String all = Host.text("/cryo reload");
            assertTrue(all.matches("(?s)Alle Module neu geladen in .*srva_dep: ACTIVE.*srva_mod: ACTIVE.*"), all); // depends first
            Host.write("modules/srva_mod/helper.js", "module.exports = n => 'hallo ' + n;");
            until("/cr srva_hi x", "hallo x 42");
            // With 3 * x, the same command returns 63.
            Host.write("lib/srva_lib.js", "exports.twice = x => 3 * x;"); // a lib change reloads the modules
            until("/cr srva_hi x", "hallo x 63");
            // These three messages cover unload, resume and reload of a module that is not loaded.
            assertEquals("Modul 'srva_none' ist nicht geladen.", Host.text("/cryo unload srva_none"));
            assertEquals("Modul nicht geladen.", Host.text("/cryo resume srva_none"));
            assertEquals("Modul 'srva_none' hat keine main.js – entladen.", Host.text("/cryo reload srva_none"));
        } finally {
            Host.run("/cryo unload srva_mod");
            Host.run("/cryo unload srva_dep");
            rm("modules/srva_mod");
            rm("modules/srva_dep");
            rm("lib/srva_lib.js");
            Host.ticks(30); // the lib change reloads every loaded module: let that pass before other tests run
            // Deletes the shared key so that it does not leak into other tests.
            Host.run("/cryo eval cryo.shared().remove('srva_td')");
        }
    }

    @Test
    void failedLoadKeepsOldVersionRunning() {
        String main = "modules/srva_fail/main.js";
        Host.write(main, "module.exports = { setup(ctx) { ctx.command('srva_v', () => 'v1'); } };");
        try {
            until("/cr srva_v", "v1");
            // The closing brace of the object is missing, so loading fails and v1 keeps answering.
            Host.write(main, "module.exports = { setup(ctx) { ctx.command('srva_v', () => 'v2'); } ;");
            String r = Host.text("/cryo reload srva_fail");
            assertTrue(r.startsWith("Fehler beim Laden von srva_fail: "), r);
            assertEquals("v1", Host.text("/cr srva_v"));
            // setup registers v3 and then throws, so v3 must not replace v1.
            Host.write(main, "module.exports = { setup(ctx) { ctx.command('srva_v', () => 'v3'); throw new Error('kaputt'); } };");
            r = Host.text("/cryo reload srva_fail");
            assertTrue(r.startsWith("Modul srva_fail: setup() schlug fehl: Error: kaputt") && r.endsWith("alte Fassung läuft weiter."), r);
            assertEquals("v1", Host.text("/cr srva_v"));
            Host.run("/cryo unload srva_fail"); // without an old version the module stays FAILED
            assertTrue(Host.text("/cryo reload srva_fail").startsWith("Modul srva_fail geladen, aber setup() schlug fehl: Error: kaputt"));
            assertTrue(Host.text("/cryo list").contains("srva_fail [FAILED]"));
            // A FAILED module keeps none of its commands.
            assertEquals("Unbekannter Modul-Befehl: srva_v", Host.text("/cr srva_v"));
        } finally {
            Host.run("/cryo unload srva_fail");
            rm("modules/srva_fail");
        }
    }

    @Test
    void evalRunsExpressionsAndStatementsAndReportsErrors() {
        // srvaA outlives this eval, so the next line sees srvaA - 3 = 2 and prints the object as
        // JSON.
        assertEquals("10", Host.text("/cryo eval var srvaA = 5; srvaA * 2"));
        assertEquals("{\"a\":[1,2]}", Host.text("/cryo eval ({a: [1, srvaA - 3]})"));
        assertTrue(Host.text("/cryo eval 1 +").startsWith("FEHLER: "));
        assertTrue(Host.text("/cryo eval null.x").startsWith("FEHLER: TypeError"));
    }

    @Test
    void testCommandRunsTestJs() {
        Host.write("modules/srva_t/main.js", "module.exports = { wert: 7 };");
        Host.write("modules/srva_t/test.js",
                "module.exports.run = (t, ex) => { t.eq(ex.wert, 7, 'wert'); t.check(false, 'absichtlich'); t.log('fertig'); };");
        try {
            until("/cryo list", "srva_t [ACTIVE]");
            // pruefungen counts both t.eq and t.check, fehler holds only the message of the false
            // check, and log holds t.log.
            assertEquals("{\"modul\":\"srva_t\",\"ok\":false,\"pruefungen\":2,\"fehler\":[\"absichtlich\"],\"log\":[\"fertig\"]}",
                    Host.text("/cryo test srva_t"));
            Host.write("modules/srva_t/test.js", "module.exports = {};");
            assertEquals("{\"modul\":\"srva_t\",\"fehler\":\"test.js braucht module.exports.run(t)\"}", Host.text("/cryo test srva_t"));
            assertEquals("{\"modul\":\"srva_none\",\"fehler\":\"keine test.js\"}", Host.text("/cryo test srva_none"));
        } finally {
            Host.run("/cryo unload srva_t");
            rm("modules/srva_t");
        }
    }

    @Test
    void constSourceKeepsDivisionsAfterBracketsAndRegexesAfterReturnAndParen() {
        // The script has const at the top and inside a function. /\d/ follows return, while
        // divisions follow ), ] and an identifier. The regex in replace follows ( and is handled
        // as a regex, not a division.
        Host.write("modules/srva_teil/main.js", """
                const werte = [7, 12, 30];
                exports.setup = function (ctx) {
                  ctx.command('srva_teil', function (src, text) {
                    const n = Number(text);
                    return /\\d/.test(text) && 'teil ' + Math.round(n * 10) / 10 + ' ' + werte[1] / 4 + ' ' + (n + 2) / 2
                        + ' ' + text.replace(/\\./g, ',');
                  });
                };""");
        try {
            // For 2.25: Math.round(22.5) is 23, and 23 / 10 is 2.3. Then 12 / 4 is 3, (2.25 + 2) /
            // 2 is 2.125, and the dot becomes a comma, giving 2,25. until also waits for the
            // watcher to load the module.
            assertEquals("teil 2.3 3 2.125 2,25", until("/cr srva_teil 2.25", "teil 2"));
            // /\d/ finds no digit in x, so && stops there and the command returns false.
            assertEquals("false", Host.text("/cr srva_teil x"));
        } finally {
            Host.run("/cryo unload srva_teil");
            rm("modules/srva_teil");
        }
    }
}
