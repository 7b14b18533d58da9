package de.draneren.cryocore.client;

import static de.draneren.cryocore.client.PhysEventsTest.client;
import static de.draneren.cryocore.client.PhysEventsTest.has;
import static de.draneren.cryocore.client.PhysEventsTest.ov;
import static de.draneren.cryocore.client.PhysEventsTest.warte;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A body and the camera along a Bahn, Sequenz, a prefab from config/cryoclient-prefabs/, clicks on Npc and Billboard. */
class BahnTest {
    @BeforeAll
    static void an() { PhysEventsTest.modul(); }

    @AfterAll
    static void aus() throws Exception {
        PhysEventsTest.weg();
        // The prefab file written by the test is removed so later runs start without it.
        Files.deleteIfExists(Path.of("config/cryoclient-prefabs/phyb_turm.json"));
    }

    @Test
    void bahnSequenzPrefabUndKlicks() {
        // JSON is written with single quotes for readability and turned into double quotes before
        // writing.
        Host.write("config/cryoclient-prefabs/phyb_turm.json",
                "{'koerper':[{'pos':[0,0.5,0],'material':'stein'}],'abos':[['aufprall',null,null,null,'turm']]}".replace('\'', '"'));
        // The body rides track phybB1 and then falls. The camera rides phybK, and a prefab that
        // does not exist must not break the group.
        ov("{'op':'set','g':'phybB','o':[10.5,-61,0.5],'e':[['v','kiste',0,3,0,1,7,'holz'],['e','aufprall',0],"
                + "['v','bahn',{'id':'phybB1','punkte':[[0,4,0],[3,4,0],[6,4,0]],'dauer':1,'ziel':'koerper:phybB/0','marken':[[0.5,'mitte']]}],"
                + "['v','bahn',{'id':'phybK','punkte':[[0,2,-3],[0,2,3]],'dauer':3,'ziel':'kamera','blende':0}],"
                + "['v','sequenz',{'id':'phybQ','schritte':[[0,['v','signal','a']],[0.3,['v','signal','b']]]}],"
                + "['v','prefab','phyb_turm',-4,2,0,{}],['v','prefab','gibtsnicht',0,0,0,{}]]}");
        // the NPC and the billboard stand in front of the player (who looks along +z)
        ov("{'op':'set','g':'phybN','o':[0.5,-60,3],'e':[['v','npc',{'id':'phybNpc','name':'Hans'}],"
                + "['v','billboard',{'id':'phybTafel','pos':[0,1.6,1.5],'zeilen':['Hallo','Welt']}]]}");
        Host.ticks(10);
        // With blende 0 the camera position comes from the track alone, and x 10.5 is the group
        // origin plus the first point.
        double[] kamera = client(() -> Bahn.kamera(0, 0, 0, 0, 0));
        assertEquals(10.5, kamera[0], 1e-6); // the camera rides the track (blende 0)
        has(Host.text("/cphys npcklick"), "NPC getroffen");
        has(Host.text("/cphys bbklick"), "Billboard getroffen");
        // a free billboard moved sideways at the same height leaves the view
        ov("{'op':'add','g':'phybN','e':[['v','billboard',{'id':'phybTafel','op':'pos','pos':[3,1.6,1.5]}]]}");
        Host.ticks(10);
        has(Host.text("/cphys bbklick"), "kein Billboard im Blick");
        client(() -> { Minecraft.getInstance().player.setYRot(180); return null; });
        has(Host.text("/cphys npcklick"), "kein NPC im Blick");
        client(() -> { Minecraft.getInstance().player.setYRot(0); return null; });
        // warte returns the log once all these signals were seen, in any order.
        String log = warte("bahn:marke {'id':'phybB1','g':'phybB','m':'mitte','u':0.5", "bahn:ende {'id':'phybB1'",
                "sequenz:schritt {'id':'phybQ','g':'phybB','n':'a'}", "sequenz:schritt {'id':'phybQ','g':'phybB','n':'b'}",
                "sequenz:ende {'id':'phybQ','g':'phybB'}", "phys:aufprall {'g':'phybB','i':0,'m':'holz'",
                "phys:aufprall {'g':'phybB','i':1,'m':'stein'", "npc:klick {'id':'phybNpc','g':'phybN','a':'use'",
                "billboard:klick {'id':'phybTafel','g':'phybN','l':0,'a':'use'", "bahn:ende {'id':'phybK'");
        // the body is kinematic along its track and falls only once the track hands it back
        assertTrue(log.indexOf("phys:aufprall {\"g\":\"phybB\",\"i\":0") > log.indexOf("bahn:ende {\"id\":\"phybB1\""), log);
        // Body index 1 comes from the prefab, and its abo name "turm" must come with its impact.
        has(log.substring(log.indexOf("phys:aufprall {\"g\":\"phybB\",\"i\":1")).split("\n")[0], "'n':'turm'");
        ov("{'op':'del','g':'phybB'}");
        ov("{'op':'del','g':'phybN'}");
        // a loop started far past its period fires on from there, not every missed period at once
        ov("{'op':'set','g':'phybL','e':[['v','sequenz',{'id':'phybL','modus':'schleife','ab':100,'schritte':[[0.5,['v','signal','l']]]}]]}");
        String l = warte("sequenz:schritt {'id':'phybL'");
        ov("{'op':'del','g':'phybL'}");
        // With limit -1 the split gives one piece more than there are matches, so at most three
        // signals carry this id.
        assertTrue(l.split("\"id\":\"phybL\"", -1).length <= 4, l);
    }
}
