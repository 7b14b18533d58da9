package de.draneren.cryocore;

import static de.draneren.cryocore.GuiJobTest.GOT;
import static de.draneren.cryocore.GuiJobTest.SENT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import de.draneren.cryocore.net.CryoNet;

import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 14: PhysSync relays physics groups between players (physup in, physdown out). */
class PhysSyncJobTest {
    ServerPlayer dev, zwei;

    @BeforeEach
    void vor() {
        Host.ticks(1);
        dev = StandInHost.player();
        GuiJobTest.hoeren();
        zwei = new ServerPlayer(StandInHost.server(), dev.level(), new GameProfile(UUID.nameUUIDFromBytes(new byte[]{2}), "Zwei"));
        zwei.snapTo(3, -60, 0, 0, 0);
        StandInHost.server().execute(() -> StandInHost.server().getPlayerList().getPlayers().add(zwei));
        Host.ticks(2);
    }

    @AfterEach
    void nach() {
        StandInHost.server().execute(() -> StandInHost.server().getPlayerList().getPlayers().remove(zwei));
        Host.ticks(2);
        Gui.left(zwei.getUUID());
        GuiJobTest.aufraeumen();
    }

    /** Payloads from a player's client, then two ticks; returns what went out meanwhile as "receiver group kind hexdata". */
    List<String> up(ServerPlayer von, String g, int kind, String hex) {
        GOT.clear();
        SENT.clear();
        StandInHost.fromClient(von, new CryoNet.PhysUp(g, kind, HexFormat.of().parseHex(hex)));
        Host.ticks(2);
        return IntStream.range(0, GOT.size()).mapToObj(i -> {
            CryoNet.PhysDown d = (CryoNet.PhysDown) GOT.get(i);
            return SENT.get(i).split(" ")[0] + " " + d.group() + " " + d.kind() + " " + HexFormat.of().formatHex(d.data());
        }).collect(Collectors.toList());
    }

    static String hex(UUID u) {
        return HexFormat.of().formatHex(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
    }

    @Test
    void ownerStateIsRelayedToNearbyPlayersAndKeptForNewViewers() {
        GuiJobTest.kanaele(dev, CryoNet.PhysDown.TYPE);
        GuiJobTest.kanaele(zwei, CryoNet.PhysDown.TYPE);
        String d = hex(dev.getUUID()), state = "0105" + "00112233445566778899aabbcc";
        assertEquals(List.of("Zwei - 7 02"), up(zwei, "", 7, ""));
        assertEquals(List.of("Dev srvb 3 " + d, "Zwei srvb 3 " + d), up(dev, "srvb", 1, ""));
        // a claim on an owned group is refused with the owner; a stranger's state is dropped
        assertEquals(List.of("Zwei srvb 3 " + d), up(zwei, "srvb", 1, ""));
        assertEquals(List.of(), up(zwei, "srvb", 4, state));
        assertEquals(List.of("Zwei srvb 4 " + state), up(dev, "srvb", 4, state));
        assertEquals(List.of("Zwei srvb 4 " + state), up(zwei, "srvb", 5, ""));
        // groups without a name or starting with "~" are never relayed
        assertEquals(List.of(), up(dev, "~srvb", 1, ""));
        assertEquals(List.of("Dev srvb 3 ", "Zwei srvb 3 "), up(dev, "srvb", 2, ""));
    }
}
