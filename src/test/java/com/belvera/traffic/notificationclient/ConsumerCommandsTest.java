package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.belvera.traffic.notificationclient.ClientHarness.waitFor;
import static com.belvera.traffic.notificationclient.ClientHarness.waitRelays;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The internal MQTT commands Consumer acts on: play audio to crew or PA, silence PA. */
class ConsumerCommandsTest {

    static ClientHarness h;
    static ClientHarness.Pty pa;
    static ClientHarness.Pty video;

    @BeforeAll
    static void start() throws Exception {
        h = new ClientHarness(17230).set("SELECTED_PA_SERIAL_PORT", "ttyUSB84").set("SELECTED_VIDEO_SERIAL_PORT", "ttyUSB85")
                .set("INITIAL_DELAY_VIDEO", 1500).mqtt();
        h.areas();
        // Placed in the ferry directory, one level above res, so "../outside.mp3" names a real
        // file and only the res rule keeps it from playing.
        ClientHarness.sound(h.ferry.resolve("outside.mp3"));
        pa = h.pty("ttyUSB84");
        video = h.pty("ttyUSB85");
        h.start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Publishes the command, then waits for the relay strings on the PA and video ports and the sounds played. */
    static void command(String topic, String payload, int sounds, String[] paRelays, String... videoRelays) {
        // Marks are taken before publishing so that only relay strings written after this command
        // are checked, not those from earlier commands.
        int paMark = pa.text().length();
        int videoMark = video.text().length();
        int played = h.played();
        h.publish(h.topic(topic), payload, false);
        waitRelays(pa, paMark, paRelays);
        waitRelays(video, videoMark, videoRelays);
        waitFor(() -> h.played() >= played + sounds, 8000, sounds + " sound(s) after " + payload);
        // Both the serial port and the sound card must be idle before returning, so the next
        // command does not overlap this one.
        waitFor(() -> !SerialPortSender.getInstance().isPortInUse() && !DefaultSoundCardPlayer.getInstance().isPlayingSound(), 8000, "relays free");
        // When no relay is expected, wait longer (1500 ms) so a late relay or sound would still
        // show up before the assertions.
        ClientHarness.sleep(paRelays.length + videoRelays.length == 0 ? 1500 : 300);
        // Exact equality, not >=, so an extra sound fails the test.
        assertEquals(played + sounds, h.played(), "sounds after " + payload);
        // With no PA relay expected the PA port must stay empty; the video port is not checked in
        // that case.
        if (paRelays.length == 0) {
            assertEquals("", pa.text().substring(paMark), "PA port after " + payload);
        }
    }

    @Test
    void playAudioAndSilencePA() {
        String[] none = {};
        String play = "internal/play_audio";
        // to the crew: alarm relay; to PA: PA relay, announcement and video signal
        command(play, "{\"audioFile\":\"3.mp3\",\"output\":0}", 1, new String[]{"O0", "C0"});
        command(play, "{\"audioFile\":\"announce.mp3\",\"output\":1}", 1, new String[]{"O1", "C1"}, "O2", "C2");
        // only files inside ferry/res are played
        command(play, "{\"audioFile\":\"../outside.mp3\",\"output\":0}", 0, none);
        command(play, "{\"audioFile\":\"nosuch.mp3\",\"output\":1}", 0, none);

        // a silence that has already ended does nothing; a running one closes all relays and holds PA back
        long now = System.currentTimeMillis();
        // Window from 5 s ago to 1 s ago, already over when it arrives.
        command("internal/silence_pa", "{\"from\":" + (now - 5000) + ",\"to\":" + (now - 1000) + "}", 0, none);
        now = System.currentTimeMillis();
        // A 4 s window starting now, so the play at the next line falls inside it.
        command("internal/silence_pa", "{\"from\":" + now + ",\"to\":" + (now + 4000) + "}", 0, new String[]{"C0", "C4", "C8"});
        command(play, "{\"audioFile\":\"announce.mp3\",\"output\":1}", 0, none);
    }
}
