/*
 * Moves the own ship into the safe passage, which must publish a current_connection naming it. It
 * then moves the ship out heading south, which must produce all four outcomes: a warning, the
 * alarm relay strings on the PA port, the traseleave audio, and a final current_connection without
 * the passage.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Entering a safe passage (current connection over MQTT) and leaving it (traseleave alarm, warning to the API). */
class SafePassageTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void enteringAndLeavingTheSafePassage() throws Exception {
        h = new ClientHarness(17110).set("MQTT_BROKER_ENABLE", true).set("MQTT_INTERNAL", true).set("SELECTED_PA_SERIAL_PORT", "ttyUSB71");
        h.areas(ClientHarness.TRASE).vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4).api().mqtt();
        ClientHarness.sound(h.ferry.resolve("res/traseleave.mp3"), 0.45);
        ClientHarness.Pty pa = h.pty("ttyUSB71");
        h.start();

        h.ownAt(61.2100, 6.5900, 5, 0, 3);
        h.waitMessage("internal/current_connection", "\"Hella Dragsvik\":[", 5000);
        // Only 100 ms are allowed, so the public name must be in a current_connection message
        // already received or arriving at once.
        h.waitMessage("internal/current_connection", "Hella - Dragsvik", 100);

        // South of the passage at course 180, so the ship is leaving.
        h.ownAt(61.2000, 6.5900, 5, 180, 3);
        // The warning text starts with name and MMSI and must name the passage left.
        assertTrue(h.waitWarning("FJORDBRIS-" + MMSI + "-", 10000).contains("-1-Hella Dragsvik-"));
        pa.waitFor("\rO0\rO0\rO0\rO0", 5000);
        pa.waitFor("\rC0", 5000);
        h.waitLog("drained: played 0.45 s", 2000);
        List<String> cc = h.messages("internal/current_connection");
        // Only the most recent current_connection counts; earlier ones still name the passage.
        assertFalse(cc.get(cc.size() - 1).contains("Hella Dragsvik"), cc.toString());
    }
}
