package de.draneren.cryocore;

import static de.draneren.cryocore.GuiJobTest.GOT;
import static de.draneren.cryocore.GuiJobTest.SENT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import de.draneren.cryocore.net.CryoNet;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;

/** PhysSync relays physics groups between players (physup in, physdown out). */
class PhysSyncJobTest {
    /** A payload from the player's client; returns what went out in the next two ticks as "receiver group kind hexdata". */
    static List<String> up(ServerPlayer von, String g, int kind, String hex) {
        // Both lists are cleared so that GOT[i] and SENT[i] describe the same packet. Reading them
        // by index relies on this.
        GOT.clear();
        SENT.clear();
        StandInHost.fromClient(von, new CryoNet.PhysUp(g, kind, HexFormat.of().parseHex(hex)));
        Host.ticks(2);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < GOT.size(); i++) {
            CryoNet.PhysDown d = (CryoNet.PhysDown) GOT.get(i);
            // The first word of a SENT entry is the receiver's name.
            out.add(SENT.get(i).split(" ")[0] + " " + d.group() + " " + d.kind() + " " + HexFormat.of().formatHex(d.data()));
        }
        return out;
    }

    /** Runs on the server thread, then waits two ticks. */
    static void amServer(Runnable r) {
        StandInHost.server().execute(r);
        Host.ticks(2);
    }

    @Test
    void ownerStateIsRelayedToNearbyPlayersAndKeptForNewViewers() {
        Host.ticks(1);
        ServerPlayer dev = StandInHost.player(), zwei = new ServerPlayer(StandInHost.server(), dev.level(),
                new GameProfile(UUID.nameUUIDFromBytes(new byte[]{2}), "Zwei"));
        // Zwei is placed near Dev so that it counts as a nearby receiver.
        zwei.snapTo(3, -60, 0, 0, 0);
        amServer(() -> StandInHost.server().getPlayerList().getPlayers().add(zwei));
        GuiJobTest.hoeren();
        try {
            GuiJobTest.kanaele(dev, CryoNet.PhysDown.TYPE);
            GuiJobTest.kanaele(zwei, CryoNet.PhysDown.TYPE);
            // d is the owner's UUID as 32 hex digits without dashes, the form kind 3 carries.
            // state is the payload relayed verbatim.
            String d = dev.getUUID().toString().replace("-", ""), state = "0105" + "00112233445566778899aabbcc";
            // An empty group is answered only to the sender, shown here with group "-" and data
            // 02.
            assertEquals(List.of("Zwei - 7 02"), up(zwei, "", 7, ""));
            // Kind 1 claims the group, and kind 3 names the owner to every nearby player, the
            // claimer included.
            assertEquals(List.of("Dev srvb 3 " + d, "Zwei srvb 3 " + d), up(dev, "srvb", 1, ""));
            // a claim on an owned group is refused with the owner; a stranger's state is dropped
            assertEquals(List.of("Zwei srvb 3 " + d), up(zwei, "srvb", 1, ""));
            assertEquals(List.of(), up(zwei, "srvb", 4, state));
            // The owner's state reaches the other players but is not echoed back to the owner.
            assertEquals(List.of("Zwei srvb 4 " + state), up(dev, "srvb", 4, state));
            // Kind 5 from a viewer is answered with the kept state.
            assertEquals(List.of("Zwei srvb 4 " + state), up(zwei, "srvb", 5, ""));
            // groups starting with "~" are never relayed
            assertEquals(List.of(), up(dev, "~srvb", 1, ""));
            // Kind 2 releases the group: kind 3 with empty data goes to everyone.
            assertEquals(List.of("Dev srvb 3 ", "Zwei srvb 3 "), up(dev, "srvb", 2, ""));
        } finally {
            amServer(() -> StandInHost.server().getPlayerList().getPlayers().remove(zwei));
            Gui.left(zwei.getUUID());
            GuiJobTest.aufraeumen();
        }
    }
}
