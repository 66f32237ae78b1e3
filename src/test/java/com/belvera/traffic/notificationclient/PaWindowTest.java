/*
 * Sets PA_START_TIME and PA_END_TIME both to 00:00, so the PA window is empty. It then places the
 * own ship in an audio info zone that lists its MMSI, and checks that nothing at all is written to
 * the PA port.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Outside the PA window (here an empty one) an audio info zone sends nothing to the PA. */
class PaWindowTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void outsideThePaWindowNothingIsSent() throws Exception {
        h = new ClientHarness(17170).set("MQTT_BROKER_ENABLE", false).set("SELECTED_PA_SERIAL_PORT", "ttyUSB77")
                .set("PA_START_TIME", "00:00").set("PA_END_TIME", "00:00");
        h.areas("audioinfozone | Midtfjord | 61.2100,6.5850 61.2115,6.5850 61.2115,6.5950 61.2100,6.5950 | | audiofile=midtfjord.mp3;vessels=" + MMSI)
                .vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4);
        ClientHarness.sound(h.ferry.resolve("audioinfozone/midtfjord.mp3"));
        ClientHarness.Pty pa = h.pty("ttyUSB77");
        h.start();

        // Latitude 61.21075 lies inside the zone's 61.2100 to 61.2115 band.
        h.ownAt(61.21075, 6.5900, 5, 0, 3);
        ClientHarness.sleep(1500);
        // The whole port text is compared, since the port has had no writes since it was created.
        assertEquals("", pa.text());
    }
}
