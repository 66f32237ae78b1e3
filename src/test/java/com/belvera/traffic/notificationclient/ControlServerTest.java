package com.belvera.traffic.notificationclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.belvera.traffic.notificationclient.ClientHarness.MMSI;
import static com.belvera.traffic.notificationclient.ClientHarness.waitFor;
import static com.belvera.traffic.notificationclient.ClientHarness.waitRelays;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each command of the control server (InputHandler), by its answer and its effect on relays and sound card. */
class ControlServerTest {

    static ClientHarness h;
    static ClientHarness.Pty pa;
    static ClientHarness.Pty video;

    @BeforeAll
    static void start() throws Exception {
        // The broker is disabled, so only the control server drives the client.
        h = new ClientHarness(17200).set("MQTT_BROKER_ENABLE", false).set("SELECTED_PA_SERIAL_PORT", "ttyUSB81")
                .set("SELECTED_VIDEO_SERIAL_PORT", "ttyUSB82").set("INITIAL_DELAY_VIDEO", 1500)
                .set("PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO", true).set("AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO", "post.mp3");
        // Vessel data for the own MMSI, with dimensions A 20, B 10, C 4, D 4.
        h.vesselData(MMSI, "FJORDBRIS", 20, 10, 4, 4);
        // One safe passage; 3000 answers with its publicname, "Hella - Dragsvik".
        h.areas("trase | Hella Dragsvik | 61.2030,6.5850 61.2210,6.5850 61.2210,6.5950 61.2030,6.5950 | | publicname=Hella - Dragsvik");
        pa = h.pty("ttyUSB81");
        video = h.pty("ttyUSB82");
        h.start();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** Sends the request, checks the answer, then waits for the relay strings on the PA and video ports and the sounds played. */
    static void command(String[] request, String answer, int sounds, String[] paRelays, String... videoRelays) throws Exception {
        int paMark = pa.text().length();
        int videoMark = video.text().length();
        int played = h.played();
        // The answer is checked first; relays and sounds may follow after it.
        assertEquals(answer, h.control(request), String.join(" ", request));
        waitRelays(pa, paMark, paRelays);
        waitRelays(video, videoMark, videoRelays);
        waitFor(() -> h.played() >= played + sounds, 8000, sounds + " sound(s) played after " + request[0]);
        waitFor(() -> !SerialPortSender.getInstance().isPortInUse() && !DefaultSoundCardPlayer.getInstance().isPlayingSound(), 8000, "relays free");
        // A short settle time, then the sound count must match exactly.
        ClientHarness.sleep(300);
        assertEquals(played + sounds, h.played(), "sounds played after " + request[0]);
    }

    @Test
    void everyCommandAnswersAndActs() throws Exception {
        String[] none = {};
        command(new String[]{"1000"}, "200", 0, none);
        // Before any position is sent the vessel is in no passage, so the answer is NA.
        command(new String[]{"3000"}, "NA", 0, none);
        // 61.2100, 6.5900 lies inside the polygon (latitude 61.2030–61.2210, longitude
        // 6.5850–6.5950).
        h.ownAt(61.2100, 6.5900, 8.0, 0, 3);
        waitFor(() -> !NMEAHandler.getInstance().getTraseListInside().isEmpty(), 5000, "inside the safe passage");
        command(new String[]{"3000"}, "Hella - Dragsvik", 0, none);
        // security info: PA announcement and video signal
        command(new String[]{"4000"}, "200", 1, new String[]{"O1", "C1"}, "O2", "C2");
        // custom audio file to the crew (alarm relay), or failure for a file not in res/
        command(new String[]{"5000#3.mp3"}, "200", 1, new String[]{"O0", "C0"});
        command(new String[]{"5000#nosuch.mp3"}, "400", 0, none);
        // post departure audio: played on PA, and asked for
        command(new String[]{"9000"}, "200", 1, new String[]{"O1", "C1"});
        // Answers with the configured AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO and plays nothing.
        command(new String[]{"10000"}, "200#post.mp3", 0, none);
        // kill PA output: all relays closed; a second kill while silenced fails
        command(new String[]{"2000", "1500"}, "200", 0, new String[]{"C0", "C4", "C8"});
        command(new String[]{"2000", "100"}, "400", 0, none);
        // an unknown command
        command(new String[]{"42"}, "400", 0, none);
    }

    @Test
    void listenerOnAPortInUseEndsWithoutCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Catches exceptions thrown on any thread, including the second listener's.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // The constructor is private; reflection makes a second listener beside the one started by
        // h.start().
        Constructor<InputListener> second = InputListener.class.getDeclaredConstructor();
        second.setAccessible(true);
        // Same CONTROL_PORT as the running listener, so the port is already taken.
        second.newInstance().start(Integer.parseInt(h.settings.get("CONTROL_PORT")));
        // Gives the listener thread time to fail before checking for crashes.
        ClientHarness.sleep(1000);
        assertEquals(List.of(), crashes);
    }
}
