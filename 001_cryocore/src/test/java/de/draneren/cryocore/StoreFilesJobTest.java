/*
 * Runs one module that keeps a counter in ctx.store and checks where it is saved. An explicit save
 * and an unload both write data/srva_st.json, and a reload continues from the saved value. Then
 * record must append one JSON line per call to logs/data-srva_st.jsonl, readJson and readText must
 * read files inside the module folder, and a path leaving that folder must fail with an entry in
 * logs/errors.jsonl. The data and log files are deleted first, so the counter starts empty and the
 * log holds only this run.
 */
package de.draneren.cryocore;

import static de.draneren.cryocore.ModulesJobTest.read;
import static de.draneren.cryocore.ModulesJobTest.rm;
import static de.draneren.cryocore.ModulesJobTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Store (saved, survives unload/reload), record, readJson/readText, logs. */
class StoreFilesJobTest {

    @Test
    void storeRecordFilesAndLogs() {
        rm("data/srva_st.json");
        rm("logs/data-srva_st.jsonl");
        Host.write("modules/srva_st/data/werte.json", "{\"k\":[1,2,3]}");
        Host.write("modules/srva_st/info.txt", "Hallo Datei");
        Host.write("modules/srva_st/main.js", """
                module.exports = { setup(ctx) {
                  ctx.command('srva_inc', () => 'c=' + (ctx.store.c = (ctx.store.c || 0) + 1));
                  ctx.command('srva_save', () => { ctx.save(); });
                  ctx.command('srva_rec', (s, t) => { ctx.record('wert', { t: t }); ctx.record('roh', '{"x":1}'); });
                  ctx.command('srva_files', () => ctx.readJson('data/werte.json').k[2] + ' ' + ctx.readText('info.txt'));
                  ctx.command('srva_raus', () => ctx.readText('../srva_x/main.js'));
                }};""");
        try {
            until("/cryo list", "srva_st [ACTIVE]");
            Host.run("/cr srva_inc");
            // The store starts empty, so the first call gives c=1 and this second one c=2.
            assertEquals("c=2", Host.text("/cr srva_inc"));
            Host.run("/cr srva_save");
            assertEquals("{\n \"c\": 2\n}", read("data/srva_st.json"));
            Host.run("/cr srva_inc");
            Host.run("/cryo unload srva_st"); // teardown saves the store
            assertEquals("{\n \"c\": 3\n}", read("data/srva_st.json"));
            Host.run("/cryo reload srva_st");
            // The reload reads the saved 3, so the next increment gives 4.
            assertEquals("c=4", Host.text("/cr srva_inc"));

            Host.run("/cr srva_rec hey");
            String[] rec = read("logs/data-srva_st.jsonl").split("\n");
            // The string passed as 'roh' is stored as parsed JSON, {"x":1}, not as a quoted
            // string.
            assertTrue(rec.length == 2 && rec[0].contains("\"kind\":\"wert\",\"data\":{\"t\":\"hey\"}")
                    && rec[1].contains("\"kind\":\"roh\",\"data\":{\"x\":1}"), String.join("\n", rec));
            assertEquals("3 Hallo Datei", Host.text("/cr srva_files"));
            assertEquals("", Host.text("/cr srva_raus"));
            String err = read("logs/errors.jsonl").lines().filter(l -> l.contains("\"modul\":\"srva_st\"")).reduce("", (a, b) -> b);
            assertTrue(err.contains("\"modul\":\"srva_st\"") && err.contains("Pfad außerhalb des Moduls")
                    && err.contains("\"datei\":\"srva_st/main.js\",\"zeile\":6"), err);
        } finally {
            Host.run("/cryo unload srva_st");
            rm("modules/srva_st");
            rm("data/srva_st.json");
            rm("logs/data-srva_st.jsonl");
        }
    }
}
