package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.PhysEventsTest.bis;
import static de.draneren.cryocore.client.PhysEventsTest.has;
import static de.draneren.cryocore.client.PhysEventsTest.ov;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Physics sync between the client (Sync) and the server relay (PhysSync) over physup/physdown. */
class PhysSyncTest {
    @BeforeAll
    static void an() { PhysEventsTest.modul(); }

    @AfterAll
    static void aus() throws Exception { PhysEventsTest.weg(); }

    @Test
    void besitzUndGespeicherterStandKommenVomServer() {
        String kiste = "'o':[-5.5,-61,0.5],'e':[['v','kiste',0,4,0,1,7,'holz']]}";
        ov("{'op':'set','g':'phybS'," + kiste);
        Host.ticks(2);
        Host.run("/cphys sync claim");
        // bis polls until the claim shows in the reply. The protocol line must be in that same
        // reply.
        has(bis("/cphys sync", "phybS: 1 Körper, ICH rechne"), "Server-Abgleich verfügbar, Protokoll 2");
        // the falling box sends its states; the group comes anew (a set without op leaves the relay's state), asks
        // for the state and follows the server's snapshot of it
        Host.ticks(10);
        ov("{'g':'phybS'," + kiste);
        bis("/cphys sync", "phybS: 1 Körper, lokal [P2: Verzögerung");
        ov("{'op':'del','g':'phybS'}");
        // '~' groups are never relayed: a claim leaves them local
        Host.run("/cphys test kiste");
        Host.run("/cphys sync claim");
        Host.ticks(10);
        String s = Host.text("/cphys sync");
        // (?s) lets .* cross the newlines of the multi-line reply. The body count is not fixed,
        // hence \d+.
        assertTrue(s.matches("(?s).*~physkiste: \\d+ Körper, lokal.*"), s);
        Host.run("/cphys weg");
    }
}
