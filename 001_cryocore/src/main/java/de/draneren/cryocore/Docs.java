/*
 * Overwrites any earlier copy under CryoCore.ROOT and does nothing when the resource is missing;
 * copy errors, such as an absent types folder, reach the caller.
 */
package de.draneren.cryocore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies the bundled type declarations to types/cryo.d.ts. */
final class Docs {

    private Docs() {}

    static void write() throws Exception {
        try (InputStream in = Docs.class.getResourceAsStream("/cryocore-docs/cryo.d.ts")) {
            if (in == null) return; // no bundled declarations
            Files.copy(in, CryoCore.ROOT.resolve("types").resolve("cryo.d.ts"),
                StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
