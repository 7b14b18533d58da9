package de.draneren.cryocore;

import static de.draneren.cryocore.GuiJobTest.GOT;
import static de.draneren.cryocore.GuiJobTest.SENT;
import static de.draneren.cryocore.GuiJobTest.vomClient;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.hash.Hashing;

import de.draneren.cryocore.net.CryoNet;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** /cryo pack [senden], PackOffer, one PackChunk per tick on "need", PackStatus. */
class PackJobTest {
    @Test
    void packIsOfferedAndSentInChunks() throws Exception {
        Path f = CryoCore.ROOT.resolve("pack.zip");
        // The header shows the size as 600000 / 1024 = 585.9, printed as 585 KB, and the data
        // comes back in two chunks.
        byte[] data = new byte[600_000];
        new Random(7).nextBytes(data);
        Files.write(f, data);
        String sha = Hashing.sha1().hashBytes(data).toString(), kopf = "Paket 585 KB, SHA-1 " + sha;
        GuiJobTest.hoeren();
        try {
            assertEquals(kopf + "\n Dev: ohne Client-Mod/alter Client", Host.text("/cryo pack"));
            GuiJobTest.kanaele(StandInHost.player(), CryoNet.PackOffer.TYPE);
            assertEquals("Paket an 1 Clients angeboten.\n" + kopf + "\n Dev: angeboten?", Host.text("/cryo pack senden"));
            // a client naming "pack" in its hello is offered the pack as well
            vomClient(new CryoNet.Hello(CryoNet.PROTOCOL, "{\"features\":[\"pack\"]}"));
            String offer = "Dev PackOffer[sha1=" + sha + ", size=600000]";
            assertEquals(List.of(offer, offer), SENT);
            GOT.clear();
            // A need naming a SHA-1 other than the offered one is ignored, so GOT stays empty.
            vomClient(new CryoNet.PackStatus("veraltet", "need"));
            assertEquals(List.of(), GOT);
            vomClient(new CryoNet.PackStatus(sha, "need"));
            Host.ticks(2);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // Each chunk must carry the current SHA-1, its own index and total 2, so joining them
            // in list order rebuilds the file.
            for (int i = 0; i < GOT.size(); i++) {
                CryoNet.PackChunk c = (CryoNet.PackChunk) GOT.get(i);
                assertEquals(List.of(sha, i, 2), List.of(c.sha1(), c.index(), c.total()));
                zip.write(c.data());
            }
            assertArrayEquals(data, zip.toByteArray());
            vomClient(new CryoNet.PackStatus(sha, "ok"));
            assertEquals(kopf + "\n Dev: ok", Host.text("/cryo pack"));
            Files.delete(f);
            assertEquals("Paket an 0 Clients angeboten.\nKein Paket (" + f + ")\n Dev: ok", Host.text("/cryo pack senden"));
        } finally {
            GuiJobTest.aufraeumen();
            Files.deleteIfExists(f);
        }
    }
}
