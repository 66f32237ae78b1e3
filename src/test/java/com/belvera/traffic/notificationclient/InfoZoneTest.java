/*
 * Drives the own ship into an audio info zone and then into a video info zone. The first must play
 * its file on the PA between relay open and close; the second must publish play_video naming its
 * file.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;

/** Audio info zone (its file played on the PA) and video info zone (play_video over MQTT). */
class InfoZoneTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void infoZonesPlayTheirFiles() throws Exception {
        h = new ClientHarness(17150).set("MQTT_BROKER_ENABLE", true).set("MQTT_INTERNAL", true).set("SELECTED_PA_SERIAL_PORT", "ttyUSB76");
        // The vessels list includes MMSI, so the zone applies to this ship.
        h.areas("audioinfozone | Midtfjord | 61.2100,6.5850 61.2115,6.5850 61.2115,6.5950 61.2100,6.5950 | | audiofile=midtfjord.mp3;vessels=1," + MMSI,
                "videoinfozone | Fjordvideo | 61.2125,6.5850 61.2140,6.5850 61.2140,6.5950 61.2125,6.5950 | | videofile=fjord.mpg")
                .vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4).mqtt();
        ClientHarness.sound(h.ferry.resolve("audioinfozone/midtfjord.mp3"), 0.65);
        ClientHarness.Pty pa = h.pty("ttyUSB76");
        h.start();

        // Latitude 61.21075 is the midpoint of the zone's 61.2100 to 61.2115 band.
        h.ownAt(61.21075, 6.5900, 5, 0, 3);
        pa.waitFor("\rO1\rO1\rO1\rO1", 3000);
        h.waitLog("drained: played 0.65 s", 6000);
        pa.waitFor("\rC1\rC1\rC1\rC1", 3000);

        // Latitude 61.21325 is the midpoint of the video zone's 61.2125 to 61.2140 band.
        h.ownAt(61.21325, 6.5900, 5, 0, 3);
        h.waitMessage("internal/play_video", "\"file\":\"fjord.mpg\"", 5000);
    }
}
