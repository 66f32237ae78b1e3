package com.belvera.traffic.notificationclient;

import com.belvera.stubs.shiplog.ShiplogApiStandIn;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import no.callalia.javaais.Utils;
import no.callalia.javaais.Vessel;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test support for the notification client's job tests: a temporary home with the example settings (overridden
 * per test) and the test's own areas, tiny sound files, serial ptys (socat), the Shiplog API stand-in, UDP/TCP
 * listeners, an MQTT watcher, the captured log, the start through Main and own-ship NMEA over UDP.
 * One harness per test class (each class runs in a JVM of its own).
 */
public class ClientHarness implements AutoCloseable {

    /**
     * The own-ship MMSI used by own(), by the tests' vessel data and in the expected warning
     * texts.
     */
    public static final int MMSI = 257123450;
    /** every sound file under ferry/res/ the client may play */
    public static final String[] SOUNDS = {"announce", "announce_no_en", "pre", "post", "arrival", "arrivaloffboarding", "arrivalcrew",
        "traseleave", "enterdangerzone", "maxspeed", "3"};

    /** Areas of the example crossing (bays Hella south, Dragsvik north, 0.72 NM apart, on lon 6.59). */
    public static final String TRASE = "trase | Hella Dragsvik | 61.2030,6.5850 61.2210,6.5850 61.2210,6.5950 61.2030,6.5950 | | publicname=Hella - Dragsvik";
    /**
     * The fifth field is the bay point. Dragsvik's is 0.0120° of latitude further north, about
     * 1334 m or 0.72 NM, on the same longitude.
     */
    public static final String HELLA = "bay | Hella | 61.2052,6.5885 61.2068,6.5885 61.2068,6.5915 61.2052,6.5915 | 61.2060,6.5900 |";
    public static final String DRAGSVIK = "bay | Dragsvik | 61.2172,6.5885 61.2188,6.5885 61.2188,6.5915 61.2172,6.5915 | 61.2180,6.5900 |";

    public final Path home;
    public final Path ferry;
    /**
     * Unique per harness, so topics and client ids of different runs on a shared broker never
     * meet.
     */
    public final String env = "t" + System.nanoTime();
    /**
     * Keeps the example file's key order, with overrides in place, and start() writes them out in
     * that order.
     */
    public final Map<String, String> settings = new LinkedHashMap<>();
    private final List<AutoCloseable> closeables = new ArrayList<>();
    /**
     * Synchronized, because any thread printing to System.out appends here.
     */
    private final StringBuffer log = new StringBuffer();
    private PrintStream originalOut;
    private Mqtt5BlockingClient mqtt;
    private final List<String[]> mqttMessages = new ArrayList<>();
    private DatagramSocket nmeaOut;

    /** Temp home (user.home), example settings with NMEA on udpPort, control server on udpPort+1, unique MQTT env. */
    public ClientHarness(int udpPort) throws Exception {
        home = Files.createTempDirectory("ferryhome");
        ferry = home.resolve("ferry");
        Files.createDirectories(ferry.resolve("res"));
        // Set before Main runs, so the client reads and writes ~/ferry under the temp directory.
        System.setProperty("user.home", home.toString());
        Properties p = new Properties();
        // Relative path: the working directory must be the project root.
        try (Reader r = new InputStreamReader(new FileInputStream("example/ferry/settings.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String k : p.stringPropertyNames()) {
            settings.put(k, p.getProperty(k));
        }
        set("NMEA_UDP_PORT", udpPort).set("CONTROL_PORT", udpPort + 1).set("MQTT_ENV", env)
                .set("MQTT_CLIENT_ID", "nc-" + env).set("SHOW_MAP", false).set("AUTOMATIC_GATE_INTEGRATION", false)
                .set("DISPATCH_NMEA", false).set("SEND_WARNING_MESSAGE_TO_SERVER", false)
                .set("WEATHER_DATA_DISPATCH_TO_REG_SYSTEM", false).set("INITIAL_DELAY_PA", 200).set("INITIAL_DELAY_VIDEO", 200)
                .set("VIDEO_CLOSE_MS", 200).set("SELECTED_PA_SERIAL_PORT", "ttyUSB0X").set("SELECTED_VIDEO_SERIAL_PORT", "ttyUSB0X").set("bayDevMap", "");
        // Every sound the client may play exists, so no playback meets a missing file.
        for (String s : SOUNDS) {
            sound(ferry.resolve("res/" + s + ".mp3"));
        }
        captureLog();
    }

    public ClientHarness set(String key, Object value) {
        settings.put(key, String.valueOf(value));
        return this;
    }

    /** areas.txt lines: kind | name | polygon | bay point | properties */
    public ClientHarness areas(String... lines) throws Exception {
        // Newline-joined with a trailing newline. No lines gives a file holding just "\n".
        Files.write(ferry.resolve("areas.txt"), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** ~/ferry/vessel/data.txt as NMEAHandler writes it: mmsi, name, A, B, C, D */
    public ClientHarness vesselData(int mmsi, String name, int a, int b, int c, int d) throws Exception {
        Files.createDirectories(ferry.resolve("vessel"));
        // Six lines with no trailing newline.
        Files.write(ferry.resolve("vessel/data.txt"), (mmsi + "\n" + name + "\n" + a + "\n" + b + "\n" + c + "\n" + d).getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** A 0.3 s silent 8 kHz mono WAV under the given name (the client's mp3 decoding chain reads it). */
    public static void sound(Path file) throws Exception {
        sound(file, 0.3);
    }

    /** A silent WAV of the given length; the stand-in card logs "played <seconds> s". */
    public static void sound(Path file, double seconds) throws Exception {
        // 16-bit mono means 2 bytes per sample. At 8000 samples a second, 0.3 s gives 2400
        // samples, or 4800 bytes. The cast truncates fractional samples.
        byte[] pcm = new byte[2 * (int) (8000 * seconds)];
        AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
        Files.createDirectories(file.getParent());
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2), AudioFileFormat.Type.WAVE, file.toFile());
    }

    /** Writes settings.properties and runs Main.main (MQTT connect included when enabled). */
    public ClientHarness start() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        // Values are written as given, with no escaping of Properties special characters.
        Files.write(ferry.resolve("settings.properties"), sb.toString().getBytes(StandardCharsets.UTF_8));
        Main.main(new String[0]);
        // The client's NMEA UDP socket is up, within 10 s.
        waitLog("UDP Socket created on port " + settings.get("NMEA_UDP_PORT"), 10000);
        sleep(1000); // the start-up relay reset on the PA port
        // Pty output from the start-up is forgotten, so tests see only later writes.
        for (AutoCloseable c : closeables) {
            if (c instanceof Pty) {
                ((Pty) c).clear();
            }
        }
        return this;
    }

    // ---------------------------------------------------------------- log

    private void captureLog() {
        originalOut = System.out;
        final PrintStream orig = originalOut;
        // Autoflush on. Everything printed still reaches the original stdout as well as the
        // captured log.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                orig.write(b);
                // A single byte becomes one char. Only the array path decodes UTF-8, so multi-byte
                // characters written byte by byte are logged as separate chars.
                log.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                orig.write(b, off, len);
                log.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true));
    }

    public String log() {
        return log.toString();
    }

    public void waitLog(String text, long ms) {
        waitFor(() -> log.indexOf(text) >= 0, ms, "log line containing '" + text + "'");
    }

    /** Number of times text occurs in the log so far. */
    public int count(String text) {
        return count(log.toString(), text);
    }

    public static int count(String in, String text) {
        int n = 0;
        // Overlapping matches count, because the search resumes at i + 1: "aa" in "aaa" gives 2.
        for (int i = in.indexOf(text); i >= 0; i = in.indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Checks before each 50 ms sleep and fails only once the deadline has passed, so the condition
     * is always tried at least once.
     */
    public static void waitFor(BooleanSupplier condition, long ms, String what) {
        long until = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                fail("Timed out after " + ms + " ms waiting for " + what);
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- NMEA

    /** Sends the sentences (each ended with \r\n) to the client's NMEA UDP port, one datagram each. */
    public void send(String... sentences) throws Exception {
        // Created on the first send and closed by close().
        if (nmeaOut == null) {
            nmeaOut = new DatagramSocket();
            closeables.add(nmeaOut);
        }
        int port = Integer.parseInt(settings.get("NMEA_UDP_PORT"));
        for (String s : sentences) {
            // Split on whitespace, so a string of several newline-joined sentences goes out as one
            // datagram per sentence.
            for (String line : s.split("\\s+")) {
                if (!line.isEmpty()) {
                    byte[] b = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    nmeaOut.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
                    sleep(20);
                }
            }
        }
    }

    /** Own-ship (!AIVDO) position report of MMSI, from the project's encoder. */
    public static String own(double lat, double lon, double sogKnots, int heading) {
        return own(MMSI, lat, lon, sogKnots, heading);
    }

    public static String own(int mmsi, double lat, double lon, double sogKnots, int heading) {
        Vessel v = new Vessel();
        v.setMmsi(mmsi);
        v.setLatitude(lat);
        v.setLongitude(lon);
        v.setSog(sogKnots);
        v.setCog(heading);
        v.setHeading(heading);
        v.setTimestamp(System.currentTimeMillis());
        return toVDO(Utils.encodePositionReportMessage(v));
    }

    /** Sends own position n times, pause ms between, to make an area arrival (needs two reports inside). */
    public void ownAt(double lat, double lon, double sogKnots, int heading, int times) throws Exception {
        // 150 ms between reports. An area arrival needs two reports inside.
        for (int i = 0; i < times; i++) {
            send(own(lat, lon, sogKnots, heading));
            sleep(150);
        }
    }

    /** Own-ship type 5 static report from the project's encoder, with the dimensions A, B, C, D put in (the encoder leaves them 0). */
    public static String ownStatic(int mmsi, String name, int a, int b, int c, int d) {
        Vessel v = new Vessel();
        v.setMmsi(mmsi);
        v.setName(name);
        v.setImo(9123456);
        v.setType(60);
        v.setTimestamp(System.currentTimeMillis());
        StringBuilder bits = new StringBuilder();
        // Dearmors each fragment's payload (field 5) and drops its fill bits (field 6, one digit),
        // leaving the message's plain bit string.
        for (String s : Utils.encodeStaticVoyageReportMessage(v).split("\\s+")) {
            String[] f = s.split(",");
            bits.append(dearmor(f[5]));
            bits.setLength(bits.length() - (f[6].charAt(0) - '0'));
        }
        // 9 + 9 + 6 + 6 = 30 bits, written over bits 240–269, where type 5 carries A, B, C, D.
        String dims = bin(a, 9) + bin(b, 9) + bin(c, 6) + bin(d, 6);
        bits.replace(240, 270, dims);
        return sentences("AIVDO", bits.toString());
    }

    /** Own-ship class B static report part A (name) and part B (dimensions), type 24. */
    public static String ownClassBStatic(int mmsi, String name, int a, int b, int c, int d) {
        // 6 + 2 + 30 = 38 header bits: message type 24, repeat 0, MMSI.
        String head = bin(24, 6) + bin(0, 2) + bin(mmsi, 30);
        // Part number 0 plus a 120-bit name (20 characters), 160 bits in all.
        String partA = head + bin(0, 2) + text(name, 120);
        // Part number 1, ship type, vendor id, call sign, dimensions and 6 spare bits: 38 + 2 + 8
        // + 42 + 42 + 30 + 6 = 168 bits.
        String partB = head + bin(1, 2) + bin(60, 8) + text("ABC", 42) + text("CALL", 42) + bin(a, 9) + bin(b, 9) + bin(c, 6) + bin(d, 6) + bin(0, 6);
        return sentences("AIVDO", partA) + "\n" + sentences("AIVDO", partB);
    }

    /**
     * The lowest len bits of value, most significant first. Higher bits are dropped, and negative
     * values give their two's-complement bits.
     */
    public static String bin(int value, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = len - 1; i >= 0; i--) {
            s.append((value >> i) & 1);
        }
        return s.toString();
    }

    /**
     * len/6 six-bit characters, padded with '@' (0). Letters map to char − 64, so 'A' is 1.
     * Characters below 64, like digits and space, keep their code, so '0' is 48.
     */
    public static String text(String t, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len / 6; i++) {
            char c = i < t.length() ? Character.toUpperCase(t.charAt(i)) : '@';
            s.append(bin(c >= 64 ? c - 64 : c, 6));
        }
        return s.toString();
    }

    /**
     * The inverse of the armoring below: '0' gives 0, 'W' gives 39, '`' gives 40 and 'w' gives 63.
     */
    static String dearmor(String payload) {
        StringBuilder s = new StringBuilder();
        for (char c : payload.toCharArray()) {
            int v = c - 48;
            if (v > 40) {
                v -= 8;
            }
            s.append(bin(v, 6));
        }
        return s.toString();
    }

    /** Armors the bits into one or more !<talker> sentences (60 chars a fragment), with fill bits and checksum. */
    public static String sentences(String talker, String bits) {
        // Zero bits up to a multiple of 6: 160 bits need 2, 168 need none.
        int fill = (6 - bits.length() % 6) % 6;
        String all = bits + "000000".substring(0, fill);
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < all.length(); i += 6) {
            int v = Integer.parseInt(all.substring(i, i + 6), 2);
            // 0–39 map to '0'–'W', and 40–63 map to '`'–'w'.
            payload.append((char) (v < 40 ? v + 48 : v + 56));
        }
        // 60 payload characters per fragment, rounded up: 28 give 1 fragment, 61 give 2.
        int n = (payload.length() + 59) / 60;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String part = payload.substring(i * 60, Math.min(payload.length(), i * 60 + 60));
            // A sequence id "1" only when there are several fragments. Fill bits appear only in
            // the last fragment.
            out.add(withChecksum("!" + talker + "," + n + "," + (i + 1) + "," + (n > 1 ? "1" : "") + ",A," + part + "," + (i == n - 1 ? fill : 0)));
        }
        return String.join("\n", out);
    }

    /** !AIVDM -> !AIVDO with the checksum recomputed. */
    public static String toVDO(String sentence) {
        // The talker change alters the checksum, so it is recomputed. The sentence must contain
        // '*'.
        return withChecksum(sentence.substring(0, sentence.indexOf('*')).replace("!AIVDM", "!AIVDO"));
    }

    public static String withChecksum(String noChecksum) {
        int x = 0;
        // XOR of every character after the leading '!' or '$', up to the end of the string.
        for (char c : noChecksum.substring(1).toCharArray()) {
            x ^= c;
        }
        return noChecksum + "*" + String.format("%02X", x);
    }

    // ---------------------------------------------------------------- outside things

    /** A serial pty linked as /dev/<name> (e.g. ttyUSB71): read what the client writes, write what it reads. */
    public Pty pty(String name) throws Exception {
        Pty p = new Pty(name);
        closeables.add(p);
        return p;
    }

    /**
     * Stays readable after the client has written, because a daemon thread copies everything into
     * a buffer.
     */
    public static class Pty implements AutoCloseable {
        public final Process process;
        private final StringBuffer out = new StringBuffer();

        Pty(String name) throws Exception {
            // socat links a raw pty to /dev/<name>. Creating that link needs write permission on
            // /dev.
            process = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + name, "-").redirectErrorStream(false).start();
            Thread t = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] b = new byte[1024];
                    for (int n; (n = in.read(b)) > 0; ) {
                        // ISO-8859-1 maps each byte to one char, so the client's bytes come out
                        // unchanged.
                        out.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                    }
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            // The constructor returns only once the link exists, so the client can open the port.
            ClientHarness.waitFor(() -> new File("/dev/" + name).exists(), 5000, "/dev/" + name);
        }

        /** Forgets what was written so far (e.g. the start-up "C0#C1#..#C8#" on the PA port). */
        public void clear() {
            out.setLength(0);
        }

        /** Everything the client has written to the port so far. */
        public String text() {
            return out.toString();
        }

        public void waitFor(String text, long ms) {
            ClientHarness.waitFor(() -> out.indexOf(text) >= 0, ms, "'" + text + "' on the pty (got '" + out + "')");
        }

        public void write(String s) throws Exception {
            process.getOutputStream().write(s.getBytes(StandardCharsets.ISO_8859_1));
            process.getOutputStream().flush();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** The Shiplog API stand-in on a free port with a fresh localhost key; SERVER_URL, TOKEN and the trust store set. */
    public ClientHarness api() throws Exception {
        File ks = home.resolve("api.p12").toFile();
        // A fresh self-signed key for localhost with a matching SAN, so hostname checks against
        // "localhost:port" pass.
        Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        k.waitFor(60, TimeUnit.SECONDS);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String token = "tok" + UUID.randomUUID().toString().substring(0, 8);
        ShiplogApiStandIn.main(new String[]{"" + port, ks.getPath(), "changeit", token});
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        set("SERVER_URL", "localhost:" + port).set("TOKEN", token).set("SEND_WARNING_MESSAGE_TO_SERVER", true);
        return this;
    }

    /** Waits for a warning POST at the API stand-in whose body contains text; returns the body. */
    public String waitWarning(String text, long ms) {
        String marker = "POST /ShiplogAPI/AddPublicTransportationDeviationRegistration?token=*** -> 200\n";
        final String[] found = new String[1];
        waitFor(() -> {
            String l = log.toString();
            // Every matching POST so far is searched, so an earlier warning with the same text
            // satisfies a later wait too.
            for (int i = l.indexOf(marker); i >= 0; i = l.indexOf(marker, i + 1)) {
                int s = i + marker.length();
                int e = l.indexOf('\n', s);
                String body = l.substring(s, e < 0 ? l.length() : e);
                if (body.contains(text)) {
                    found[0] = body;
                    return true;
                }
            }
            return false;
        }, ms, "a warning at the API containing '" + text + "'");
        return found[0];
    }

    /** Collects UDP datagrams arriving on 127.0.0.1:port. */
    public Collector udp(int port) throws Exception {
        DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        closeables.add(s);
        Collector c = new Collector();
        daemon(() -> {
            byte[] b = new byte[65536];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                // Throws once close() closes the socket, which ends this daemon thread silently.
                s.receive(p);
                c.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            }
        });
        return c;
    }

    /** Collects what each TCP connection to 127.0.0.1:port sends (one item a connection). */
    public Collector tcp(int port) throws Exception {
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        closeables.add(s);
        Collector c = new Collector();
        daemon(() -> {
            while (!s.isClosed()) {
                try (Socket con = s.accept()) {
                    // Reads until the peer closes, so each connection yields exactly one item.
                    c.add(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        });
        return c;
    }

    /**
     * add and all are synchronized with each other, because daemon threads add while the test
     * reads.
     */
    public static class Collector {
        public final List<String> items = new ArrayList<>();

        synchronized void add(String s) {
            items.add(s);
        }

        public synchronized String all() {
            return String.join("\n", items);
        }

        public String waitFor(String text, long ms) {
            ClientHarness.waitFor(() -> all().contains(text), ms, "'" + text + "' (got '" + all() + "')");
            return all();
        }
    }

    interface Body {
        void run() throws Exception;
    }

    /**
     * Any exception ends the thread silently, which is also how the listeners stop at close().
     */
    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- MQTT

    /** Topic prefix of the client: gc/traffic/<env>/<user>/<mmsi>/ */
    public String topic(String rest) {
        // MQTT_USER and MQTT_MMSI come from the current settings, so this must run after any
        // override of them.
        return "gc/traffic/" + env + "/" + settings.get("MQTT_USER") + "/" + settings.get("MQTT_MMSI") + "/" + rest;
    }

    /** Connects a watcher to the broker of the settings, subscribed to gc/traffic/<env>/# (call before start). */
    public ClientHarness mqtt() {
        mqtt = MqttClient.builder().useMqttVersion5().identifier("watch-" + env).serverHost(settings.get("MQTT_BROKER_ADDRESS"))
                .serverPort(Integer.parseInt(settings.get("MQTT_BROKER_PORT"))).buildBlocking();
        mqtt.connect();
        // Registered before subscribing, so retained messages delivered with the subscription are
        // caught.
        mqtt.toAsync().publishes(MqttGlobalPublishFilter.ALL, p -> {
            // The callback runs on the MQTT client's thread while tests read the list.
            synchronized (mqttMessages) {
                mqttMessages.add(new String[]{p.getTopic().toString(), new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8)});
            }
        });
        // Only this harness's env, so other runs' messages stay out.
        mqtt.subscribeWith().topicFilter("gc/traffic/" + env + "/#").qos(MqttQos.AT_LEAST_ONCE).send();
        closeables.add(() -> mqtt.disconnect());
        return this;
    }

    public void publish(String topic, String payload, boolean retain) {
        // QoS 1, and the blocking send returns after the broker acknowledges.
        mqtt.publishWith().topic(topic).payload(payload.getBytes(StandardCharsets.UTF_8)).qos(MqttQos.AT_LEAST_ONCE).retain(retain).send();
    }

    /** Payloads received on topics ending with suffix, in order. */
    public List<String> messages(String suffix) {
        List<String> l = new ArrayList<>();
        synchronized (mqttMessages) {
            for (String[] m : mqttMessages) {
                if (m[0].endsWith(suffix)) {
                    l.add(m[1]);
                }
            }
        }
        return l;
    }

    /** Waits for a message on a topic ending with suffix whose payload contains text; returns the payload. */
    public String waitMessage(String suffix, String text, long ms) {
        waitFor(() -> messages(suffix).stream().anyMatch(m -> m.contains(text)), ms, "MQTT '" + text + "' on *" + suffix + " (got " + messages(suffix) + ")");
        return messages(suffix).stream().filter(m -> m.contains(text)).findFirst().get();
    }

    // ---------------------------------------------------------------- end

    @Override
    public void close() {
        // Closed in the order added. A failing close does not stop the others.
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        // Only set when the log capture ran, so close() restores the stdout seen before the
        // harness.
        if (originalOut != null) {
            System.setOut(originalOut);
        }
    }

    /** One request to the control server (lines sent, then the reply line read). */
    public String control(String... lines) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.get("CONTROL_PORT")))) {
            // A reply line must come within 10 s, or the read throws.
            s.setSoTimeout(10000);
            s.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            // Null if the server closes the connection without answering.
            return new java.io.BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** A TCP server on 127.0.0.1:port that takes one line a connection, answers reply and collects the line. */
    public Collector tcpReply(int port, String reply) throws Exception {
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        closeables.add(s);
        Collector c = new Collector();
        daemon(() -> {
            while (!s.isClosed()) {
                try (Socket con = s.accept()) {
                    c.add(new java.io.BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    con.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        return c;
    }

    /** Lets the MQTT watcher also collect a topic outside gc/traffic/<env>/. */
    public void subscribe(String filter) {
        mqtt.subscribeWith().topicFilter(filter).qos(MqttQos.AT_LEAST_ONCE).send();
    }

    /** Waits until each relay code shows on the pty after text position mark, as SerialPortSender sends it (4 times "\r" + code). */
    public static void waitRelays(Pty pty, int mark, String... codes) {
        for (String code : codes) {
            // Searches only after mark, so earlier writes of the same code do not count.
            waitFor(() -> pty.text().indexOf(("\r" + code).repeat(4), mark) >= 0, 8000, code + " on the pty, got '" + pty.text().substring(mark) + "'");
        }
    }

    /** Number of sounds the stand-in sound card has played so far. */
    public int played() {
        return count("Stand-in sound card drained");
    }
}
