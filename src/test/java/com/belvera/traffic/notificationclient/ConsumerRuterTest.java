/*
 * Runs one client with MQTT_SCHEMA_RUTER set and points the EI audio, rejection and DPI arrival
 * topics under a "ruter/<env>/" prefix. The single test then publishes to those topics and to the
 * client's own topics, and checks four outcomes: relay strings on the PA port, the count of sounds
 * played, the temporary audio folder, and what the client republishes. One harness and PA port are
 * set up once in start() and shared; IMO lookup needs the vessel static message before the
 * assignment attempt.
 */
package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.belvera.traffic.notificationclient.ClientHarness.waitFor;
import static com.belvera.traffic.notificationclient.ClientHarness.waitRelays;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Under MQTT_SCHEMA_RUTER: EI audio played to crew or PA, assignment attempts, rejections and DPI arrivals relayed. */
class ConsumerRuterTest {

    static ClientHarness h;
    static ClientHarness.Pty pa;
    /**
     * Prefix "ruter/<env>/" for the Ruter topics; it can only be built once the harness exists,
     * because it uses h.env.
     */
    static String ruter;

    @BeforeAll
    static void start() throws Exception {
        h = new ClientHarness(17240).set("SELECTED_PA_SERIAL_PORT", "ttyUSB86").set("MQTT_SCHEMA_RUTER", true);
        // Built before the topic settings on the next line, which all start with this prefix.
        ruter = "ruter/" + h.env + "/";
        // mqtt() comes last in the chain, after every topic setting is in place.
        h.set("TOPIC_DPI_ARRIVING", ruter + "dpi").set("TOPIC_EI_AUDIO", ruter + "ei_audio")
                .set("TOPIC_ASSIGNMENT_ATTEMPT_REJECTION", ruter + "rejection").mqtt();
        // Subscribed before start() so the block message republished later in the test is
        // collected for waitMessage.
        h.subscribe("di/assignment_attempt/block");
        h.areas();
        pa = h.pty("ttyUSB86");
        h.start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Builds an EI audio payload with exactly one audio entry; only encoding, Base64 content and
     * output vary, while the timestamps, id and volume stay fixed and contentURL is null.
     */
    static String eiAudio(String encoding, String content, String output) {
        return "{\"eventTimestamp\":1,\"expiresAt\":2,\"playAt\":1,\"id\":\"a1\",\"audio\":[{\"encoding\":\"" + encoding + "\",\"content\":\"" + content
                + "\",\"contentURL\":null,\"output\":\"" + output + "\",\"volume\":1.0}]}";
    }

    @Test
    void eiAudioIsPlayedAndRuterMessagesAreRelayed() throws Exception {
        // The same sound bytes serve every publish below, Base64-encoded into the content field.
        File sound = h.home.resolve("sound.wav").toFile();
        ClientHarness.sound(sound.toPath());
        String content = Base64.getEncoder().encodeToString(Files.readAllBytes(sound.toPath()));

        // INTERNAL: to the crew (alarm relay), EXTERNAL: to PA; the temporary file goes after the crew play
        int mark = pa.text().length();
        // INTERNAL goes to the crew, so the alarm relay strings O0 then C0 are expected.
        h.publish(ruter + "ei_audio", eiAudio("MP3", content, "INTERNAL"), false);
        waitRelays(pa, mark, "O0", "C0");
        // An exact count: this is the first sound the fresh client plays.
        waitFor(() -> h.played() == 1, 5000, "crew audio played");
        // After the crew play, the decoded MP3 must no longer be in ferry/tmpaudio.
        waitFor(() -> h.ferry.resolve("tmpaudio").toFile().list().length == 0, 5000, "temporary audio file deleted");
        mark = pa.text().length();
        // EXTERNAL goes to PA, so the PA relay strings O1 then C1 are expected.
        h.publish(ruter + "ei_audio", eiAudio("MP3", content, "EXTERNAL"), false);
        waitRelays(pa, mark, "O1", "C1");
        waitFor(() -> h.played() == 2, 5000, "PA audio played");
        // only MP3 is taken
        mark = pa.text().length();
        h.publish(ruter + "ei_audio", eiAudio("WAV", content, "INTERNAL"), false);
        // A fixed wait in place of a condition, since the expected result is that nothing happens.
        ClientHarness.sleep(1500);
        assertEquals("", pa.text().substring(mark));
        assertEquals(2, h.played());

        // an assignment attempt goes on as a block with the vehicle's IMO (from the vessel static data)
        h.publish(h.topic("internal/vessel_static"), "{\"name\":\"FJORDBRIS\",\"mmsi\":257123450,\"imo\":9123456,\"A\":20,\"B\":10,\"C\":4,\"D\":4}", false);
        // The IMO must be known before the assignment attempt, or the block could not carry it.
        waitFor(() -> Consumer.getInstance().getImo() == 9123456, 5000, "vessel static data");
        h.publish(h.topic("public/assignment_attempt"), "{\"fromDateTime\":100,\"vehicleRef\":\"x\",\"blockRef\":\"B7\"}", false);
        String block = h.waitMessage("di/assignment_attempt/block", "\"blockRef\":\"B7\"", 5000);
        // The incoming vehicleRef "x" is replaced by the padded "0000000IMO" form of IMO 9123456,
        // which is 17 characters.
        assertTrue(block.contains("\"vehicleRef\":\"0000000IMO9123456\""), block);

        // rejections and DPI arrivals from the Ruter topics are relayed to the client's public topics
        h.publish(ruter + "rejection", "{\"fromDateTime\":100,\"blockRef\":\"B7\",\"result\":\"REJECTED\",\"errorText\":\"busy\"}", false);
        h.waitMessage(h.topic("public/assignment_attempt_rejection"), "\"blockRef\":\"B7\",\"result\":\"REJECTED\",\"errorText\":\"busy\"", 5000);
        h.publish(ruter + "dpi", "{\"eventTimestamp\":100,\"text\":{\"no\":\"Hella\"}}", false);
        h.waitMessage(h.topic("public/dpi_arriving"), "\"text\":{\"no\":\"Hella\"}", 5000);
    }
}
