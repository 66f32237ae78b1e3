/*
 * Drives the own ship from an arrival at Hella out of the bay and checks the whole departure chain
 * in order. That chain is the left_quay MQTT message, the PA relay opening, and the video relay
 * pulsing after INITIAL_DELAY_VIDEO. Next come the departure announcement (0.35 s) and the
 * post-departure audio (0.55 s), and last the PA relay closing.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;

/** Departure from a bay: left quay over MQTT, departure PA (relay strings, audio on the card), video relay signal. */
class DepartureTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void leavingHellaSignalsQuayPaAndVideo() throws Exception {
        h = new ClientHarness(17140).set("MQTT_BROKER_ENABLE", true).set("MQTT_INTERNAL", true).set("SELECTED_PA_SERIAL_PORT", "ttyUSB74")
                .set("SELECTED_VIDEO_SERIAL_PORT", "ttyUSB75").set("INITIAL_DELAY_VIDEO", 1500).set("PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO", true);
        h.areas(ClientHarness.TRASE, ClientHarness.HELLA).vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4).mqtt();
        ClientHarness.sound(h.ferry.resolve("res/announce.mp3"), 0.35);
        ClientHarness.sound(h.ferry.resolve("res/post.mp3"), 0.55);
        ClientHarness.Pty pa = h.pty("ttyUSB74");
        ClientHarness.Pty video = h.pty("ttyUSB75");
        h.start();

        // The stop inside the bay registers the arrival; only then does the move out of the bay at
        // SOG 5 count as leaving.
        h.ownAt(61.2060, 6.5900, 0, 0, 4); // arrival at Hella
        ClientHarness.sleep(300);
        h.ownAt(61.2080, 6.5900, 5, 0, 2); // out of the bay

        h.waitMessage("internal/left_quay", "\"name\":\"Hella\"", 5000);
        // Each relay string is sent four times, each time after a carriage return.
        pa.waitFor("\rO1\rO1\rO1\rO1", 3000);
        video.waitFor("\rO2\rO2\rO2\rO2", 5000);
        video.waitFor("\rC2\rC2\rC2\rC2", 3000);
        // The two drained lengths tell the announcement apart from the post-departure file, which
        // proves both played in sequence.
        h.waitLog("drained: played 0.35 s", 6000);
        h.waitLog("drained: played 0.55 s", 3000);
        pa.waitFor("\rC1\rC1\rC1\rC1", 4000);
    }
}
