package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Without MQTT: departure to TCP localhost:9999, zone state in temp.txt / temp2.txt, read back by a new NMEAHandler. */
class ZoneRestoreTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void lastVisitedZonesAndPassageComeBackAfterARestart() throws Exception {
        // Without MQTT, the departure goes over TCP to port 9999.
        h = new ClientHarness(17160).set("MQTT_BROKER_ENABLE", false).set("MQTT_INTERNAL", false);
        h.areas(ClientHarness.TRASE, ClientHarness.HELLA, ClientHarness.DRAGSVIK).vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4);
        ClientHarness.Collector quay = h.tcp(9999);
        h.start();

        h.ownAt(61.2060, 6.5900, 0, 0, 4); // at Hella: crew and passenger zone Hella
        ClientHarness.sleep(300);
        h.ownAt(61.21378, 6.5900, 5, 0, 2); // crew zone Dragsvik, passenger zone still Hella
        quay.waitFor("DEPARTURE#Hella", 5000);
        // Lets temp.txt and temp2.txt be written after the departure.
        ClientHarness.sleep(300);
        // temp.txt holds the last manoeuvre zone, then the current connection; temp2.txt holds the
        // passenger zone. Each line ends in a newline.
        assertEquals("Dragsvik\nHella Dragsvik\n", Files.readString(h.ferry.resolve("temp.txt")));
        assertEquals("Hella\n", Files.readString(h.ferry.resolve("temp2.txt")));

        // Both statics are cleared, so the new handler's state can only come from the two files.
        NMEAHandler.currentTrase = null;
        NMEAHandler.theInstance = null;
        NMEAHandler.getInstance();
        h.waitLog("Crew state: last visited manuever zone=Dragsvik, current connection=Hella Dragsvik", 3000);
        h.waitLog("Passenger state: last visited passenger zone=Hella", 1000);
    }
}
