package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A restart with the zone state kept on the broker and the map shown, then approaching a bay after the first bay arrival:
 * crew alarm and PA announcement (relay strings), DPIArriving over MQTT. With PAN_SOUND on, on the stand-in's mono lines
 * (no pan control) the sounds play unpanned.
 */
class BayArrivalTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void approachingDragsvikAnnouncesToCrewAndPassengers() throws Exception {
        // NMEA goes to UDP 17120 and the control server to 17121. PA relays go to the ttyUSB72
        // pty.
        h = new ClientHarness(17120).set("MQTT_BROKER_ENABLE", true).set("MQTT_INTERNAL", true).set("SHOW_MAP", true)
                .set("SELECTED_PA_SERIAL_PORT", "ttyUSB72").set("bayNoDeparturePlayMap", "Hella")
                .set("PAN_SOUND", true);
        h.areas(ClientHarness.TRASE, ClientHarness.HELLA, ClientHarness.DRAGSVIK).vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4).mqtt();
        ClientHarness.Pty pa = h.pty("ttyUSB72");
        // a restart: the zone state the client kept on the broker before, read back with the map shown
        long t = System.currentTimeMillis();
        // Retained, so the client started afterwards receives this state at connect.
        h.publish(h.topic("internal/last_visited_manuever_zone"), "{\"name\":\"Hella\",\"eventTimestamp\":" + t + "}", true);
        h.publish(h.topic("internal/last_visited_passenger_zone"), "{\"name\":\"Hella\",\"eventTimestamp\":" + t + "}", true);
        h.publish(h.topic("internal/current_connection"), "{\"connections\":{\"Hella Dragsvik\":[" + t + ",\"Hella - Dragsvik\"]}}", true);
        h.start();
        // One second after start: the retained state must already be applied.
        h.waitLog("Crew state: last visited manuever zone=Hella, current connection=Hella Dragsvik", 1000);
        h.waitLog("Passenger state: last visited passenger zone=Hella", 1000);

        // At Hella's bay point, four reports, so this counts as an arrival.
        h.ownAt(61.2060, 6.5900, 0, 0, 4); // first arrival, at Hella
        ClientHarness.sleep(300);
        // bow 450 m from Dragsvik: inside the crew limit (0.3 NM), outside the passenger limit (0.2 NM)
        h.ownAt(61.21378, 6.5900, 5, 0, 2);
        h.waitMessage("internal/last_visited_manuever_zone", "Dragsvik", 5000);
        // The crew relay open code, four times.
        pa.waitFor("\rO0\rO0\rO0\rO0", 5000);
        ClientHarness.waitFor(() -> pa.text().indexOf("\rC0", pa.text().indexOf("\rO0")) > 0, 5000, "crew relay closed");
        pa.clear();

        // bow 300 m from Dragsvik: passenger announcement
        h.ownAt(61.21513, 6.5900, 5, 0, 1);
        h.waitMessage("public/dpi_arriving", "Arriving Dragsvik", 5000);
        h.waitMessage("internal/last_visited_passenger_zone", "Dragsvik", 1000);
        // The passenger relay O1 opens and, after the announcement, closes with C1.
        pa.waitFor("\rO1\rO1\rO1\rO1", 3000);
        pa.waitFor("\rC1\rC1\rC1\rC1", 8000);
        assertEquals(3, h.played(), "crew alarm and the two announcements played");
    }
}
