/*
 * Tests own-ship handling of NMEA received over UDP. Covered: forwarding of own sentences only,
 * reassembly of a sentence split over datagrams, going past an unresolvable forward host, and
 * retrying a UDP port in use. A final test follows one ship through the history file, data.txt
 * from static reports, the main-window position label, and the 5 km jump and SOG filters. All
 * tests share one harness listening on 17100 and one collector on 17102.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static com.belvera.traffic.notificationclient.ClientHarness.own;
import static com.belvera.traffic.notificationclient.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Own ship from UDP NMEA: history file, vessel data from static reports, status in the main window, the 5 km and SOG filters. */
class OwnShipTest {

    static ClientHarness h;
    static ClientHarness.Collector forwarded;

    @BeforeAll
    static void start() throws Exception {
        h = new ClientHarness(17100).set("MQTT_BROKER_ENABLE", false)
                .set("DISPATCH_NMEA", true).set("DISPATCH_ALL_NMEA", false).set("DISPATCH_IP", "127.0.0.1").set("DISPATCH_PORT", 17102);
        forwarded = h.udp(17102);
        h.areas("bay | Hella | 61.2052,6.5885 61.2068,6.5885 61.2068,6.5915 61.2052,6.5915 | 61.2060,6.5900 |").start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Returns the text of the last JLabel starting "Position:" found in the main window, or "" if
     * there is none.
     */
    static String positionLabel() {
        String[] text = {""};
        walk(SettingsFrame.getInstance(), text);
        return text[0];
    }

    /**
     * Depth-first walk over the whole Swing tree; text[0] serves as an out parameter, since a
     * recursive call cannot return into the caller's local variable.
     */
    static void walk(Component c, String[] text) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().startsWith("Position:")) {
            text[0] = ((JLabel) c).getText();
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                walk(child, text);
            }
        }
    }

    @Test
    void ownSentencesAreForwardedOverUdp() throws Exception {
        String other = ClientHarness.own(258000001, 61.2100, 6.5900, 6.0, 90).replace("!AIVDO", "!AIVDM");
        String mine = own(61.2000, 6.5900, 8.0, 10);
        h.send(ClientHarness.withChecksum(other.substring(0, other.indexOf('*'))), mine);
        forwarded.waitFor(mine + "\r\n", 5000);
        ClientHarness.sleep(300);
        // The other ship's AIVDM must never reach the collector, even after the extra 300 ms.
        assertFalse(forwarded.all().contains("!AIVDM"), forwarded.all());
    }

    @Test
    void sentenceSplitOverTwoDatagramsIsReadWhole() throws Exception {
        String mine = own(61.2030, 6.5900, 8.0, 10);
        try (DatagramSocket s = new DatagramSocket()) {
            // The first 20 characters go in one datagram and the rest plus CRLF in a second; the
            // collector must still receive the sentence whole.
            for (String part : new String[]{mine.substring(0, 20), mine.substring(20) + "\r\n"}) {
                byte[] b = part.getBytes(StandardCharsets.US_ASCII);
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 17100));
            }
        }
        forwarded.waitFor(mine + "\r\n", 5000);
    }

    @Test
    void forwardingGoesOnPastAnUnresolvableHost() throws Exception {
        Context.DISPATCH_IP = "nosuch.invalid;127.0.0.1";
        Context.DISPATCH_PORT = "17103;17102";
        try {
            String mine = own(61.2040, 6.5900, 8.0, 10);
            h.send(mine);
            forwarded.waitFor(mine + "\r\n", 5000);
        } finally {
            Context.DISPATCH_IP = "127.0.0.1";
            Context.DISPATCH_PORT = "17102";
        }
    }

    @Test
    void udpListenerRetriesAPortInUse() throws Exception {
        // Holding 17104 first makes the listener fail; it must log the failure, then succeed once
        // the port is freed.
        DatagramSocket taken = new DatagramSocket(17104);
        new DataListener(DataListener.TYPE_UDP, 17104);
        h.waitLog("Unable to create UDP socket on port 17104", 5000);
        taken.close();
        // Allows 15 s for the listener's retry after the port is released.
        h.waitLog("UDP Socket created on port 17104", 15000);
    }

    @Test
    void ownShipHistoryVesselDataStatusAndFilters() throws Exception {
        Path data = h.ferry.resolve("vessel/data.txt");
        // The history file is named after today's date as yyyy.MM.dd.hlf.
        Path history = h.ferry.resolve("history/" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + ".hlf");

        // before any static report: history only, no status
        h.send(own(61.2005, 6.5900, 7.0, 10));
        // Coordinates are written as degrees times 600000, truncated to int by the cast.
        String line = "#" + MMSI + "#" + (int) (61.2005 * 600000) + "#" + (int) (6.59 * 600000) + "#10#70#true#100";
        waitFor(() -> {
            try {
                return Files.readString(history).contains(line);
            } catch (Exception e) {
                return false;
            }
        }, 5000, "history file with " + line);
        // Position reports alone must not create data.txt.
        assertFalse(Files.exists(data));

        // a type 5 static report makes the own ship known and writes data.txt
        h.send(ClientHarness.ownStatic(MMSI, "FJORDBRIS", 20, 10, 4, 4));
        waitFor(() -> Files.exists(data), 5000, "vessel/data.txt");
        // Six lines in order: MMSI, name and the four size values from the static report.
        assertEquals(MMSI + "\nFJORDBRIS\n20\n10\n4\n4", Files.readString(data));

        h.send(own(61.2010, 6.5910, 8.0, 10));
        waitFor(() -> positionLabel().equals("Position: 61.20100, 6.59100"), 5000, "position in the main window, got " + positionLabel());

        // a jump of more than 5 km is dropped, as is SOG 1023 (not available)
        h.send(own(61.3000, 6.5910, 8.0, 10));
        h.waitLog("Position is not valid", 5000);
        // 102.3 knots encodes as the raw value 1023 in tenths of a knot, the AIS "not available"
        // value.
        h.send(own(61.2020, 6.5910, 102.3, 10));
        h.waitLog("SOG is not available, packet is thrown.", 5000);
        ClientHarness.sleep(300);
        // Neither dropped report may move the label off the last accepted fix.
        assertEquals("Position: 61.20100, 6.59100", positionLabel());

        // restart: data.txt is read back, and a class B own ship's part B static report (new size) is taken
        NMEAHandler.theInstance = null;
        h.send(ClientHarness.ownClassBStatic(MMSI, "FJORDBRIS", 30, 12, 5, 5));
        waitFor(() -> {
            try {
                return Files.readString(data).equals(MMSI + "\nFJORDBRIS\n30\n12\n5\n5");
            } catch (Exception e) {
                return false;
            }
        }, 5000, "data.txt from the class B part B report");
    }
}
