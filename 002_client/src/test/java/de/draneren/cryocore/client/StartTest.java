/*
 * A smoke test: a script expression must answer 3, and the /cskript client command must reply with
 * some text.
 */
package de.draneren.cryocore.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void bothModsRunAndClientCommandsAnswer() {
        assertTrue(Host.text("/cryo eval 1+2").contains("3"));
        assertTrue(Host.text("/cskript").length() > 0);
    }
}
