package com.belvera.mqtt;

import com.belvera.mqtt.entities.AssignmentAttempt;
import com.belvera.mqtt.entities.AssignmentAttemptRejection;
import com.belvera.mqtt.entities.AudioInfo;
import com.belvera.mqtt.entities.CurrentDestinationDisplay;
import com.belvera.mqtt.entities.DPIArriving;
import com.belvera.mqtt.entities.Door;
import com.belvera.mqtt.entities.EIAudio;
import com.belvera.mqtt.entities.ExternalTripMeta;
import com.belvera.mqtt.entities.InternalCurrentConnection;
import com.belvera.mqtt.entities.InternalLastVisitedManueverZone;
import com.belvera.mqtt.entities.InternalLastVisitedPassengerZone;
import com.belvera.mqtt.entities.InternalLeftQuay;
import com.belvera.mqtt.entities.InternalPlayAudio;
import com.belvera.mqtt.entities.InternalPlayVideo;
import com.belvera.mqtt.entities.InternalSilencePA;
import com.belvera.mqtt.entities.InternalVesselStatic;
import com.belvera.mqtt.entities.Location;
import com.belvera.mqtt.entities.Notification;
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.belvera.mqtt.entities.WeatherAtLocation;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MQTTEngine against a real broker (mosquitto on 127.0.0.1, port from -DMQTT_TEST_PORT or env MQTT_TEST_PORT,
 * default 1883). MQTTEngine is a singleton that connects once: this class needs a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MQTTEngineTest {

    /**
     * Loopback only: the broker for this test runs on the same machine.
     */
    static final String HOST = "127.0.0.1";
    /**
     * The system property wins over the environment variable, which wins over the default 1883.
     */
    static final int PORT = Integer.parseInt(System.getProperty("MQTT_TEST_PORT",
            System.getenv().getOrDefault("MQTT_TEST_PORT", "1883")));
    static final long T = 1700000000123L; //ms that a seconds-only timestamp would lose

    /**
     * The consumer proxy adds the first argument of every callback here. Tests take entries in
     * arrival order, so an entry a test leaves behind is seen by the next test instead of its own.
     */
    static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /**
     * A singleton taken at class load, so every test drives the same connected engine.
     */
    static final MQTTEngine engine = MQTTEngine.getInstance();
    static Door retainedBeforeStart;
    static Location queuedBeforeConnect;

    @BeforeAll
    static void start() throws Exception {
        engine.setUserAndId("testuser", "257000001", "test-" + UUID.randomUUID());
        // Every consumer method, whatever its name, just queues its first argument. A consumer
        // method without arguments would get null args and fail here.
        engine.setConsumer((MQTTConsumer) Proxy.newProxyInstance(MQTTConsumer.class.getClassLoader(),
                new Class<?>[]{MQTTConsumer.class}, (proxy, method, args) -> received.add(args[0])));

        //state left on the broker by an earlier run of the program
        retainedBeforeStart = new Door();
        retainedBeforeStart.setOpen(true);
        retainedBeforeStart.setTimestamp(T);
        Mqtt5BlockingClient other = client();
        // Published retained by a separate client before the engine connects. The engine can only
        // get it through the broker's retained copy.
        other.publishWith().topic(MQTTEngine.TOPIC_DOOR).payload(MsgParser.getInstance().fromDoor(retainedBeforeStart).getBytes())
                .qos(MqttQos.AT_LEAST_ONCE).retain(true).send();
        other.disconnect();

        queuedBeforeConnect = new Location(59.9, 10.7, 0, 5.5, 180, 0, 0, 0, T);
        // Sent before configureAndListen, so the first test expects it to go out once the
        // connection exists.
        engine.sendMsg(queuedBeforeConnect, new String[]{MQTTEngine.TOPIC_LOCATION});

        ArrayList<String> topics = new ArrayList<>();
        // Only public fields are returned. Every TOPIC_ constant is subscribed, so a new topic
        // constant is covered without touching this test. Such a field must be static and a
        // String, or this loop throws.
        for (Field f : MQTTEngine.class.getFields()) {
            if (f.getName().startsWith("TOPIC_"))
                topics.add((String) f.get(null));
        }
        MQTTConfig config = new MQTTConfig();
        config.setBrokerAddress(HOST);
        config.setBrokerPort(PORT);
        // A random client id keeps concurrent runs on the same broker from taking over each
        // other's MQTT session.
        config.setId("engine-test-" + UUID.randomUUID());
        config.setTopicFilter(topics.toArray(new String[0]));
        // Failing here fails every test of the class.
        assertTrue(engine.configureAndListen(config), "engine connects to the broker on port " + PORT);
    }

    @Test
    @Order(1)
    void connectHandsOverRetainedStateAndSendsTheQueue() throws Exception {
        // Keyed by class because the retained door and the queued location may arrive in either
        // order.
        Map<Class<?>, Object> got = new HashMap<>();
        // Exactly two callbacks are expected: one retained door and one queued location.
        for (int i = 0; i < 2; i++) {
            Object o = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(o, "retained door and queued location arrive after connect");
            got.put(o.getClass(), o);
        }
        assertEquals(flat(retainedBeforeStart), flat(got.get(Door.class)));
        assertEquals(flat(queuedBeforeConnect), flat(got.get(Location.class)));
    }

    @Test
    @Order(2)
    void everyEntityComesBackToTheConsumerWithEqualValues() throws Exception {
        Door door = new Door();
        door.setOpen(false);
        door.setTimestamp(T + 1);
        HashMap<String, ArrayList<Object>> connections = new HashMap<>();
        connections.put("TRASE_A", new ArrayList<>(Arrays.asList(T, "Oslo - Nesodden")));
        connections.put("TRASE_B", new ArrayList<>(Arrays.asList(T + 5)));
        HashMap<String, String> text = new HashMap<>();
        text.put("no", "Ankommer Aker brygge");
        text.put("en", "Arriving Aker brygge");
        ArrayList<AudioInfo> audio = new ArrayList<>(Arrays.asList(
                new AudioInfo(Optional.of("MP3"), Optional.of("SUQzBA=="), Optional.empty(), "INTERNAL", 0.75),
                new AudioInfo(Optional.empty(), Optional.empty(), Optional.of("http://localhost/a.mp3"), "EXTERNAL", 1)));

        // Pairs of entity and topic. Each is sent and awaited before the next, so a missing
        // callback names its class.
        Object[][] sent = {
            {new Location(59.91234567, 10.73456789, 12.5, 7.25, 271.5, 1, 9, 0.9, T), MQTTEngine.TOPIC_LOCATION},
            {door, MQTTEngine.TOPIC_DOOR},
            {new InternalCurrentConnection(connections), MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION},
            {new CurrentDestinationDisplay("Nesodden"), MQTTEngine.TOPIC_CURRENT_DESTINATION_DISPLAY},
            {new InternalLastVisitedManueverZone("AKER", T), MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE},
            {new InternalLastVisitedPassengerZone("NESODDEN", T), MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE},
            {new InternalSilencePA(T, T + 60000), MQTTEngine.TOPIC_INTERNAL_SILENCE_PA},
            {new InternalPlayAudio("announce.mp3", InternalPlayAudio.OUTPUT_PA), MQTTEngine.TOPIC_INTERNAL_PLAY_AUDIO_FILE},
            {new InternalPlayVideo("sample.mpg"), MQTTEngine.TOPIC_INTERNAL_PLAY_VIDEO_FILE},
            {new InternalLeftQuay("AKER", T), MQTTEngine.TOPIC_INTERNAL_LEFT_QUAY},
            {new WeatherAtLocation("Dyna", "Oslofjord", 7.2, 215.0, 11.3, 220.0, T, 59.89, 10.69), MQTTEngine.TOPIC_WEATHER_AT_LOCATION},
            {new Notification("Reduced service"), MQTTEngine.TOPIC_NOTIFICATION},
            {new SignOn(T, "V1", "VJ1", "B1"), MQTTEngine.TOPIC_SIGN_ON},
            {new SignOff(T, "V1", "VJ1", "B1"), MQTTEngine.TOPIC_SIGN_OFF},
            {new InternalVesselStatic("BELVERA", 257000001, 9876543, 20, 30, 5, 6), MQTTEngine.TOPIC_INTERNAL_VESSEL_STATIC},
            {new AssignmentAttempt(T, "0000000IMO9876543", "BLOCK-7"), MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT},
            {new DPIArriving(T, text), MQTTEngine.TOPIC_DPI_ARRIVING},
            {new EIAudio(T, T + 10000000, T + 100000, "id-1", audio), MQTTEngine.TOPIC_EI_AUDIO},
        };
        for (Object[] s : sent) {
            engine.sendMsg(s[0], new String[]{(String) s[1]});
            assertReceived(s[0]);
        }

        //not sent by sendMsg(Object): written by hand (Consumer) or by others, but handed over all the same
        AssignmentAttemptRejection rejection = new AssignmentAttemptRejection(T, "BLOCK-7", "REJECTED", "Unknown vehicle");
        // Sent as prepared JSON with explicit QoS and no retain, and still expected back as a
        // parsed entity.
        engine.sendMsg(MsgParser.getInstance().fromAssignmentAttemptRejection(rejection), MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT_REJECTION, MqttQos.EXACTLY_ONCE, false);
        assertReceived(rejection);
        // Hand-written JSON with only vehicleJourneyId must still become an ExternalTripMeta.
        engine.sendMsg("{\"vehicleJourneyId\":\"VJ9\"}", MQTTEngine.TOPIC_EXTERNAL_TRIP_META, MqttQos.AT_MOST_ONCE, false);
        assertReceived(new ExternalTripMeta("VJ9"));

        //Consumer casts element 0 of each connection to Long
        InternalCurrentConnection icc = MsgParser.getInstance().parseCurrentConnection(MsgParser.getInstance().fromCurrentConnection(new InternalCurrentConnection(connections)));
        // After the JSON round trip the number must come back as a Long, not an Integer or Double,
        // or the Consumer's cast fails.
        assertEquals(Long.valueOf(T + 5), icc.getConnections().get("TRASE_B").get(0));
    }

    @Test
    @Order(3)
    void malformedPayloadIsDroppedAndListeningGoesOn() throws Exception {
        // Truncated JSON on a subscribed topic. The valid location sent right after proves the
        // listener survived it and queued nothing for it.
        engine.sendMsg("{\"latitudeDegree\": 59.9, ", MQTTEngine.TOPIC_LOCATION, MqttQos.AT_LEAST_ONCE, false);
        Location next = new Location(1, 2, 3, 4, 5, 6, 7, 8, T);
        engine.sendMsg(next, new String[]{MQTTEngine.TOPIC_LOCATION});
        assertReceived(next);
    }

    @Test
    @Order(4)
    void retainedTopicsKeepTheLastMessageForLateSubscribersUntilRemoved() throws Exception {
        Door last = new Door();
        last.setOpen(true);
        last.setTimestamp(T + 2);
        engine.sendMsg(last, new String[]{MQTTEngine.TOPIC_DOOR});
        assertReceived(last);

        //door is retained, location (sent above) is not
        assertEquals(List.of(MsgParser.getInstance().fromDoor(last)), retained(MQTTEngine.TOPIC_DOOR, MQTTEngine.TOPIC_LOCATION));

        // Clears the retained door on the broker for later runs and for the check below.
        engine.removeRetainFromTopic(MQTTEngine.TOPIC_DOOR);
        // Gives the removal time to reach the broker before a fresh subscriber checks.
        Thread.sleep(300);
        assertEquals(List.of(), retained(MQTTEngine.TOPIC_DOOR));
    }

    static void assertReceived(Object expected) throws Exception {
        Object got = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(got, "no callback for " + expected.getClass().getSimpleName());
        // Class compared first, so flat() never compares values of two different types.
        assertEquals(expected.getClass(), got.getClass());
        assertEquals(flat(expected), flat(got), expected.getClass().getSimpleName());
    }

    static Mqtt5BlockingClient client() {
        // A random identifier keeps this client from displacing the engine's session.
        Mqtt5BlockingClient c = MqttClient.builder().useMqttVersion5().identifier("other-" + UUID.randomUUID())
                .serverHost(HOST).serverPort(PORT).buildBlocking();
        c.connect();
        return c;
    }

    //payloads a fresh subscriber gets at once on these topics
    static List<String> retained(String... topics) throws Exception {
        Mqtt5BlockingClient c = client();
        List<String> payloads = new ArrayList<>();
        // The publish stream is opened before subscribing, so retained messages delivered right
        // after the subscription are not missed.
        try (Mqtt5BlockingClient.Mqtt5Publishes publishes = c.publishes(MqttGlobalPublishFilter.ALL)) {
            for (String topic : topics)
                c.subscribeWith().topicFilter(topic).send();
            Optional<Mqtt5Publish> p;
            // Collects until one second passes with nothing new. Any live publish in that window
            // is counted too.
            while ((p = publishes.receive(1, TimeUnit.SECONDS)).isPresent())
                payloads.add(new String(p.get().getPayloadAsBytes()));
        }
        c.disconnect();
        return payloads;
    }

    //field values of an entity, recursively, so that entities without equals() can be compared
    static Object flat(Object o) throws IllegalAccessException {
        // Returned as is and compared with equals. A Long and an Integer of the same value differ,
        // and Optional contents are not flattened.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Optional)
            return o;
        if (o instanceof Map) {
            // Copied into a HashMap, so two maps with equal entries compare equal whatever their
            // Map type.
            Map<Object, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                m.put(e.getKey(), flat(e.getValue()));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) o)
                l.add(flat(x));
            return l;
        }
        // Sorted by field name. Only fields declared by the class itself are compared, not
        // inherited ones.
        Map<String, Object> fields = new TreeMap<>();
        for (Field f : o.getClass().getDeclaredFields()) {
            // Static fields such as OUTPUT_PA constants are left out.
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                fields.put(f.getName(), flat(f.get(o)));
            }
        }
        return fields;
    }
}
