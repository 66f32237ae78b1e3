package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static com.belvera.traffic.notificationclient.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The automatic gate: echoes on the gate port mean closed, silence means open; the state restored from the broker,
 * each change to API, MQTT, window and (after the control server's first hello) localhost:3503. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutomaticGateTest {

    static ClientHarness h;
    static ClientHarness.Pty gate;
    static ClientHarness.Collector regSystem;
    /**
     * Volatile because the echo thread reads it while the test thread sets it.
     */
    static volatile boolean echo = false;

    @BeforeAll
    static void start() throws Exception {
        h = new ClientHarness(17210).set("AUTOMATIC_GATE_INTEGRATION", true).set("AUTOMATIC_GATE_COM", "ttyUSB83")
                .set("AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM", true).set("AUTOMATIC_GATE_MSG_SEND_INTERVAL", 200)
                .set("AUTOMATIC_GATE_MIN_NOT_REC_MSG", 700).set("MQTT_SEND_GATE_STATE", true).api().mqtt();
        h.vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4);
        h.areas();
        // Stands in for localhost:3503: each connection gives one line, collected and answered
        // with "200".
        regSystem = h.tcpReply(3503, "200");
        gate = h.pty("ttyUSB83");
        // Retained before the client starts, so the client reads it as the last known door state
        // at connect.
        h.publish(h.topic("public/door"), "{\"open\":false,\"eventTimestamp\":1}", true);
        // While echo is true, a line is written to the gate port every 100 ms. Silence means open.
        ClientHarness.daemon(() -> {
            while (true) {
                if (echo) {
                    gate.write("THIS_IS_A_MESSAGE\r\n");
                }
                Thread.sleep(100);
            }
        });
        h.start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static String gateLabel() {
        String[] text = {""};
        // The last label starting with "Gate:" in the window wins.
        walk(SettingsFrame.getInstance(), text);
        return text[0];
    }

    static void walk(Component c, String[] text) {
        // String.valueOf turns a null label text into "null", which does not match.
        if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith("Gate:")) {
            text[0] = ((JLabel) c).getText();
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                walk(child, text);
            }
        }
    }

    /** docked=... of the SetPTVesselState calls at the API, and open of the Door messages, in order */
    static String states() {
        Matcher m = Pattern.compile("GET /ShiplogAPI/SetPTVesselState\\?mmsi=" + MMSI + "&docked=(\\w+)&").matcher(h.log());
        StringBuilder s = new StringBuilder("api");
        while (m.find()) {
            s.append(' ').append(m.group(1));
        }
        s.append(", door");
        for (String d : h.messages("public/door")) {
            // Each Door message counts as true when open, false otherwise, in arrival order.
            s.append(' ').append(d.contains("\"open\":true"));
        }
        return s.append(", ").append(gateLabel()).toString();
    }

    static void expect(String states) {
        waitFor(() -> states().equals(states), 8000, states + ", got " + states());
    }

    @Test
    @Order(1)
    void gateStateChangesReachApiBrokerWindowAndRegSystemAfterHello() throws Exception {
        // The client has written its probe to the gate port, so the listener runs before any state
        // is checked.
        gate.waitFor("THIS_IS_A_MESSAGE\n", 5000);
        // closed when the client stopped (retained Door open=false), no echo now: the gate opened meanwhile
        expect("api true, door false true, Gate: OPEN");

        echo = true; // closed
        expect("api true false, door false true false, Gate: CLOSED");
        ClientHarness.sleep(500);
        // Half a second with nothing sent, while closed: nothing goes to localhost:3503 before the
        // first hello.
        assertTrue(regSystem.items.isEmpty(), "nothing to localhost:3503 before the control server's first hello: " + regSystem.all());

        // the first hello pushes the current state
        assertEquals("200", h.control("1000"));
        // In this test, closed reaches the reg system as 7000 and open as 6000.
        regSystem.waitFor("7000", 5000);

        echo = false; // open
        regSystem.waitFor("6000", 8000);
        expect("api true false true, door false true false true, Gate: OPEN");
        // Exactly these two, with no repeat of an unchanged state.
        assertEquals("[7000, 6000]", regSystem.items.toString());
    }

    @Test
    @Order(2)
    void aLostGatePortLeavesOneProbeRoutineAfterTheReconnect() throws Exception {
        gate.close(); // the gate's serial device unplugged
        waitFor(() -> !new File("/dev/ttyUSB83").exists(), 5000, "/dev/ttyUSB83 gone");
        gate = h.pty("ttyUSB83"); // and plugged back: the client opens it again after 10 s
        // 15 s covers the client's 10 s wait before reopening the port.
        gate.waitFor("THIS_IS_A_MESSAGE\n", 15000);
        // A routine left over from before the unplug would make this 2.
        waitFor(() -> probeRoutines() == 1, 3000, "one probe routine");
    }

    /** threads running code of AutomaticGateListener's inner classes: the probe routine (server requests end when sent) */
    static long probeRoutines() {
        // The "$" prefix matches every nested or anonymous class of AutomaticGateListener. Threads
        // are counted, not frames.
        String inner = AutomaticGateListener.class.getName() + "$";
        return Thread.getAllStackTraces().values().stream()
                .filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(inner))).count();
    }

    @Test
    @Order(3)
    void aChangeWhileTheApiIsRetriedReachesItWhenItIsBack() throws Exception {
        String url = Main.SERVER_URL;
        // A static field swapped at run time. Port 1 on localhost cannot be reached, so the API
        // requests keep failing.
        Main.SERVER_URL = "localhost:1"; // the API cannot be reached: the request is retried every 5 s
        echo = true; // closed
        expect("api true false true, door false true false true false, Gate: CLOSED");
        echo = false; // open again while the closed state is retried
        expect("api true false true, door false true false true false true, Gate: OPEN");
        // Restored, so the retried closed state and the later open state both reach the API, in
        // that order.
        Main.SERVER_URL = url;
        expect("api true false true false true, door false true false true false true, Gate: OPEN");
    }
}
