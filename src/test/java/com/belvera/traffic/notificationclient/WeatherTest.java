package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.ClientHarness.bin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Weather from AIS MetHyd messages of a station named by a type 21 report: text over UDP to localhost:21799 and WeatherAtLocation over MQTT. */
class WeatherTest {

    static final int STATION = 992576001;
    /** Type 8 DAC 1 / FI 31 and FI 11 from STATION (as in ReportFactoryTest): wind 12 kn, and 7 kn */
    static final String METHYD31 = "!AIVDM,1,1,,A,8>jV20@0Gh:4R1fDS5s7QQ9rg`0000000000000000000000000000000000,0*60";
    static final String METHYD11 = "!AIVDM,1,1,,A,8>jV20@0Bv5DL=vLw0kRQi8:2P000000000000000000000000000000000,2*74";

    static ClientHarness h;
    static ClientHarness.Collector regSystem;

    @BeforeAll
    static void start() throws Exception {
        h = new ClientHarness(17220).set("WEATHER_DATA_DISPATCH_TO_REG_SYSTEM", true).set("MQTT_SEND_WEATHER", true)
                .set("WEATHER_STATION_MAP", "992576099:Dragsvik;" + STATION + ":Hella").mqtt();
        // No zones; only weather is exercised.
        h.areas();
        // Port 21799 is where weather text is sent.
        regSystem = h.udp(21799);
        h.start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Type 21 aid to navigation report naming the station */
    static String aton(int mmsi, String name) {
        // 6 + 2 + 30 + 5 + 120 = 163 bits (the name is 20 six-bit characters), zero-filled to the
        // 272 bits of a type 21 report.
        String bits = bin(21, 6) + bin(0, 2) + bin(mmsi, 30) + bin(0, 5) + ClientHarness.text(name, 120);
        return ClientHarness.sentences("AIVDM", bits + "0".repeat(272 - bits.length()));
    }

    @Test
    void metHydOfANamedStationIsDispatchedWithItsArea() throws Exception {
        // no type 21 has named the station yet: nothing is sent
        h.send(METHYD31);
        // Before a type 21 names the station, a MetHyd message must produce neither UDP text nor
        // MQTT.
        ClientHarness.sleep(1500);
        assertTrue(regSystem.items.isEmpty(), regSystem.all());
        assertTrue(h.messages("public/weather_at_location").isEmpty());

        // The type 21 goes first, so the station has its name when the MetHyd message arrives.
        h.send(aton(STATION, "HELLA WX"), METHYD31);
        String text = regSystem.waitFor("average wind speed; 12\n", 5000);
        assertTrue(text.startsWith("area; Hella\naton; HELLA WX\nmmsi; " + STATION + "\n"), text);
        String wal = h.waitMessage("public/weather_at_location", "\"average_wind_speed\":12.0", 5000);
        assertTrue(wal.contains("\"aton_name\":\"HELLA WX\",\"area\":\"Hella\""), wal);
        // Wind direction 245 and latitude 60.25 are the values ReportFactoryTest decodes from
        // METHYD31.
        assertTrue(wal.contains("\"wind_direction\":245.0") && wal.contains("\"latitude\":60.25"), wal);

        h.send(METHYD11);
        // The text carries raw units: -33.5 degrees x 60000 = -2010000.
        regSystem.waitFor("area; Hella\naton; HELLA WX\nmmsi; " + STATION + "\nlatitude; -2010000\n", 5000);
        wal = h.waitMessage("public/weather_at_location", "\"average_wind_speed\":7.0", 5000);
        assertTrue(wal.contains("\"area\":\"Hella\"") && wal.contains("\"longitude\":-70.75"), wal);
        // Two texts: the METHYD31 sent before naming was never dispatched later.
        assertEquals(2, regSystem.items.size());
    }
}
