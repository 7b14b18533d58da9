package de.draneren.cryocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void hostStartsServerModAndEvalRuns() {
        // The eval result comes back as a single output line.
        assertEquals(java.util.List.of("3"), Host.run("/cryo eval 1+2"));
        // The modules directory under ROOT must exist once the mod has started.
        assertTrue(java.nio.file.Files.isDirectory(CryoCore.ROOT.resolve("modules")));
    }
}
