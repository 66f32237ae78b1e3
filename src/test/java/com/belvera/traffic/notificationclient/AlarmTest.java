package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CyclicBarrier;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Speed zone, max speed and danger zone alarms: relay on the PA port, the alarm played, the warning sent to the API. */
class AlarmTest {

    static ClientHarness h;

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void speedZoneMaxSpeedAndDangerZoneWarnings() throws Exception {
        // NMEA goes to UDP 17130 and the control server to 17131. The PA port name must match the
        // pty created below.
        h = new ClientHarness(17130).set("MQTT_BROKER_ENABLE", false).set("SELECTED_PA_SERIAL_PORT", "ttyUSB73")
                .set("ENABLE_MAX_SPEED_WARNING", true).set("MAX_SPEED_WARNING", 12);
        h.areas(ClientHarness.TRASE, ClientHarness.HELLA, "danger | Grunne | 61.2110,6.5960 61.2130,6.5960 61.2130,6.6000 61.2110,6.6000 | |")
                .vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4).api();
        // 0.55 s instead of the default 0.3 s, so the log line "played 0.55 s" can only come from
        // maxspeed.mp3.
        ClientHarness.sound(h.ferry.resolve("res/maxspeed.mp3"), 0.55);
        ClientHarness.Pty pa = h.pty("ttyUSB73");
        h.start();
        h.ownAt(61.2100, 6.5900, 5, 180, 3); // in the safe passage, 445 m north of Hella

        // bow 60 m from the bay point (zone 2 of a 30 m ship, max 6 kn) at 8 kn
        h.ownAt(61.20672, 6.5900, 8, 180, 1);
        String w = h.waitWarning("-hella-2-8.0-6.0", 10000);
        assertTrue(w.startsWith("FJORDBRIS-" + MMSI + "-") && w.contains("-0-Hella Dragsvik-"), w);
        alarmRelay(pa);

        // max speed: maxspeed.mp3 played and the warning (type 3) sent to the API
        h.ownAt(61.2100, 6.5900, 13, 0, 1);
        w = h.waitWarning("-3-13.0-", 10000);
        assertTrue(w.startsWith("FJORDBRIS-" + MMSI + "-"), w);
        alarmRelay(pa);
        h.waitLog("drained: played 0.55 s", 3000);

        // one report touching the danger area (still counted inside the passage)
        h.ownAt(61.2120, 6.5980, 5, 90, 1);
        w = h.waitWarning("-1-Hella Dragsvik-", 10000);
        assertTrue(w.startsWith("FJORDBRIS-" + MMSI + "-"), w);
        alarmRelay(pa);

        // two relay strings at once from two callers: one is sent, the other is skipped while the port is in use
        ClientHarness.waitFor(() -> !SerialPortSender.getInstance().isPortInUse(), 5000, "PA port free");
        // Releases both threads at the same moment, so one finds the PA port already in use.
        CyclicBarrier together = new CyclicBarrier(2);
        for (String code : new String[]{"O5#", "O6#"}) {
            ClientHarness.daemon(() -> {
                together.await();
                SerialPortSender.getInstance().dispatchSignal("ttyUSB73", code);
            });
        }
        // The prefix "-> O" matches whichever of O5 and O6 was skipped.
        h.waitLog("Port is in use, will not send signal -> O", 3000);
        ClientHarness.waitFor(() -> !SerialPortSender.getInstance().isPortInUse(), 3000, "PA port free");
        // Lets the last bytes reach the pty reader before the check.
        ClientHarness.sleep(300);
        // Exactly one of the two codes, four times, with nothing from the other interleaved.
        assertTrue(pa.text().equals("\rO5".repeat(4)) || pa.text().equals("\rO6".repeat(4)), pa.text());

        // two warnings at once: each reaches the API with its own text
        WarningMessageDispatcher.getInstance().sendWarningMessage("FJORDBRIS-" + MMSI + "-1-3-14.0-0-0", null);
        WarningMessageDispatcher.getInstance().sendWarningMessage("FJORDBRIS-" + MMSI + "-2-3-15.0-0-0", null);
        h.waitWarning("-1-3-14.0-", 5000);
        h.waitWarning("-2-3-15.0-", 5000);
    }

    /**
     * Waits for the alarm relay to open (O0 four times) and then a C0 after the first O0, then
     * clears the pty so the next step sees only its own writes.
     */
    static void alarmRelay(ClientHarness.Pty pa) {
        pa.waitFor("\rO0\rO0\rO0\rO0", 5000);
        ClientHarness.waitFor(() -> pa.text().indexOf("\rC0", pa.text().indexOf("\rO0")) > 0, 5000, "alarm relay closed");
        pa.clear();
    }
}
