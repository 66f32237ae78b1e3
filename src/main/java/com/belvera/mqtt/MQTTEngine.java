/*
 * Connects one shared MQTT 5 client to a broker, publishes entity objects as serialized payloads
 * and routes incoming messages back to a consumer as parsed entities. setUserAndId builds every
 * topic string from env, user and mmsi and records a QoS and a retain flag for each topic.
 * configureAndListen then connects, subscribes to the configured filters and flushes any messages
 * queued while no connection had yet been made. Outgoing objects go through sendMsg, which picks a
 * MsgParser serializer by runtime type and publishes to each requested topic with that topic's
 * stored settings; incoming publishes are matched against the topic constants, parsed and handed
 * to the matching MQTTConsumer method. The topic constants and maps serve both directions, so
 * setUserAndId must run before configureAndListen for subscribing and queue flushing to take
 * place.
 */
package com.belvera.mqtt;

import com.belvera.mqtt.entities.AssignmentAttempt;
import com.belvera.mqtt.entities.AssignmentAttemptRejection;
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
import com.belvera.mqtt.entities.QueueObject;
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.belvera.mqtt.entities.WeatherAtLocation;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

/**
 * Process-wide singleton: all instance state below lives on the one object from getInstance, while
 * the topic strings are static and so are seen by every class that reads or assigns them.
 */
public class MQTTEngine {
    
    /**
     * Each topic string is null until setUserAndId assigns it; being public and non-final, any
     * code may read or overwrite it, and both the subscription callback and sendMsg use whatever
     * value it holds at call time.
     */
    public static String TOPIC_LOCATION;
    public static String TOPIC_DOOR;
    public static String TOPIC_SIGN_ON;
    public static String TOPIC_SIGN_OFF;
    public static String TOPIC_CURRENT_DESTINATION_DISPLAY;
    public static String TOPIC_NOTIFICATION;
    public static String TOPIC_WEATHER_AT_LOCATION;
    public static String TOPIC_ASSIGNMENT_ATTEMPT;
    public static String TOPIC_ASSIGNMENT_ATTEMPT_REJECTION;
    /**
     * Together with TOPIC_EI_AUDIO and TOPIC_ASSIGNMENT_ATTEMPT_REJECTION, this is built by
     * setUserAndId only while still null, so a value assigned beforehand, which may contain '+'
     * levels, is kept and is what gets registered in the QoS and retain maps.
     */
    public static String TOPIC_DPI_ARRIVING;
    public static String TOPIC_EI_AUDIO;
    public static String TOPIC_INTERNAL_PLAY_DEPARTURE_SECURITYINFO;
    public static String TOPIC_INTERNAL_PLAY_AUDIO_FILE;
    public static String TOPIC_INTERNAL_PLAY_VIDEO_FILE;
    public static String TOPIC_INTERNAL_SILENCE_PA;
    public static String TOPIC_INTERNAL_CURRENT_CONNECTION;
    public static String TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE;
    public static String TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE;
    public static String TOPIC_INTERNAL_LEFT_QUAY;
    public static String TOPIC_INTERNAL_VESSEL_STATIC;
    /**
     * Built without the mmsi level, so every vessel of the same env and user shares this one
     * topic.
     */
    public static String TOPIC_EXTERNAL_TRIP_META;

    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static MQTTEngine theInstance = null;
    /**
     * Receives parsed incoming messages; while it is null the subscription callback drops every
     * message.
     */
    private MQTTConsumer consumer;
    /**
     * Null until configureAndListen builds it, and replaced with a new client on each later call.
     */
    private Mqtt5AsyncClient client;
    /**
     * Kept so that listen can read the topic filters once the connect has succeeded.
     */
    private MQTTConfig listenConfig;
    /**
     * Set true after the first successful connect and never set back to false in this class, so
     * after a later drop sendMsg keeps handing messages to the client instead of queueing them.
     */
    private boolean firstConnection = false;

    /**
     * Messages offered before the first connect, in arrival order; emptyQueue replays and clears
     * them, and all access goes through synchronized methods.
     */
    private final ArrayList<QueueObject> queueList = new ArrayList<>();
    
    /**
     * Keyed by the exact topic string, not by a filter, so a lookup with a wildcard filter or an
     * unregistered topic finds no entry.
     */
    private final HashMap<String, MqttQos> topicQoSMap = new HashMap<>();
    /**
     * Holds boxed values that sendMsg unboxes into retain(boolean), so every topic published
     * through sendMsg(Object, String[]) needs an entry here.
     */
    private final HashMap<String, Boolean> topicRetainMap = new HashMap<>();
    
    /**
     * Gates configureAndListen: until setUserAndId has run, it connects but neither subscribes nor
     * flushes the queue.
     */
    private boolean topicsSet = false;
    
    private String user;
    private String mmsi;
    private String env;
    
    /**
     * Lazy creation without locking; the first caller creates the instance and later callers get
     * the same one.
     */
    public static MQTTEngine getInstance() {
        if (theInstance == null)
            theInstance = new MQTTEngine();
        
        return theInstance;
    }

    private MQTTEngine() {
    }

    /**
     * Compares an MQTT topic filter with a concrete topic level by level, where only '+' acts as a
     * wildcard for one whole level; '#' and every other level must equal the topic level exactly.
     * Example: 'gc/traffic/+/u1/7/public/door' against 'gc/traffic/prod/u1/7/public/door' has
     * seven levels on each side, level 2 is '+' and all others are equal, so the result is true;
     * the same filter against '.../public/door/x' fails on the level count.
     */
    public boolean matches(String topicFilter, String topic) {
        boolean matches = true;

        // Fast path for the usual case, where the topic constant holds no wildcard and is compared
        // as a whole string.
        if (topicFilter.equals(topic)) {
            return true;
        }

        // String.split drops trailing empty strings, so 'a/b/' counts two levels just like 'a/b'.
        if (topicFilter.split("/").length != topic.split("/").length) {
            return false;
        }

        // Both arrays have the same length past the check above, so indexing topicLevels with the
        // filter's index cannot go out of range.
        String[] filterLevels = topicFilter.split("/");
        String[] topicLevels = topic.split("/");

        for (int i = 0; i < filterLevels.length; i++) {
            // A '+' level accepts any value, including the empty level produced by two adjacent
            // slashes.
            if (!filterLevels[i].equals("+")) {
                if (!filterLevels[i].equals(topicLevels[i])) {
                    matches = false;
                    break;
                }
            }
        }

        // The loop leaves matches false at the first non-'+' level that differs, and true only
        // when every level passed.
        if (matches) {
            return true;
        }

        return false;
    }
    
    /**
     * Builds each topic as gc/traffic/{env}/{user}/{mmsi}/{public or internal}/{name} and
     * registers its QoS and retain flag; for env 'prod', user 'u1' and mmsi '7' the location topic
     * becomes 'gc/traffic/prod/u1/7/public/location'. Calling it again with other values registers
     * the new topics while entries for the old strings stay in both maps.
     */
    public void setUserAndId(String user, String mmsi, String env) {
        this.user = user;
        this.mmsi = mmsi;
        this.env = env;

        // Location is at-least-once and not retained, so each fix is delivered to current
        // subscribers but a new subscriber receives no last value.
        TOPIC_LOCATION = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/location";
        topicQoSMap.put(TOPIC_LOCATION, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_LOCATION, false);
        
        // Kept as is when already set; the QoS and retain entries below are registered for
        // whichever string is in place.
        if (TOPIC_DPI_ARRIVING == null) {
            TOPIC_DPI_ARRIVING = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/dpi_arriving";
        }
        topicQoSMap.put(TOPIC_DPI_ARRIVING, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_DPI_ARRIVING, false);
        
        if (TOPIC_EI_AUDIO == null) {
            TOPIC_EI_AUDIO = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/ei_sound";
        }
        topicQoSMap.put(TOPIC_EI_AUDIO, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_EI_AUDIO, false);
        
        // State topics such as door, sign-on, sign-off, destination display and notification are
        // at-most-once but retained, so the broker hands the latest value to each new subscriber.
        TOPIC_DOOR = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/door";
        topicQoSMap.put(TOPIC_DOOR, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_DOOR, true);
        
        TOPIC_SIGN_ON = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/sign_on";
        topicQoSMap.put(TOPIC_SIGN_ON, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_SIGN_ON, true);
        
        TOPIC_SIGN_OFF = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/sign_off";
        topicQoSMap.put(TOPIC_SIGN_OFF, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_SIGN_OFF, true);
        
        TOPIC_CURRENT_DESTINATION_DISPLAY = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/current_destination_display";
        topicQoSMap.put(TOPIC_CURRENT_DESTINATION_DISPLAY, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_CURRENT_DESTINATION_DISPLAY, true);
        
        // Weather is at-least-once and not retained, like location.
        TOPIC_WEATHER_AT_LOCATION = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/weather_at_location";
        topicQoSMap.put(TOPIC_WEATHER_AT_LOCATION, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_WEATHER_AT_LOCATION, false);
        
        TOPIC_NOTIFICATION = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/notification";
        topicQoSMap.put(TOPIC_NOTIFICATION, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_NOTIFICATION, true);
        
        // Assignment attempts and their rejections use exactly-once delivery and are not retained.
        TOPIC_ASSIGNMENT_ATTEMPT = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/assignment_attempt";
        topicQoSMap.put(TOPIC_ASSIGNMENT_ATTEMPT, MqttQos.EXACTLY_ONCE);
        topicRetainMap.put(TOPIC_ASSIGNMENT_ATTEMPT, false);
        
        if (TOPIC_ASSIGNMENT_ATTEMPT_REJECTION == null) {
            TOPIC_ASSIGNMENT_ATTEMPT_REJECTION = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/public/assignment_attempt_rejection";
        }
        topicQoSMap.put(TOPIC_ASSIGNMENT_ATTEMPT_REJECTION, MqttQos.EXACTLY_ONCE);
        topicRetainMap.put(TOPIC_ASSIGNMENT_ATTEMPT_REJECTION, false);
        
        // Internal playback requests and left-quay events are at-least-once and not retained,
        // while silence_pa, current connection, the two visited-zone topics and vessel static are
        // at-most-once and retained, like the public state topics.
        TOPIC_INTERNAL_PLAY_DEPARTURE_SECURITYINFO = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/playaudio_departure";
        topicQoSMap.put(TOPIC_INTERNAL_PLAY_DEPARTURE_SECURITYINFO, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_PLAY_DEPARTURE_SECURITYINFO, false);
        
        TOPIC_INTERNAL_PLAY_AUDIO_FILE = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/play_audio";
        topicQoSMap.put(TOPIC_INTERNAL_PLAY_AUDIO_FILE, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_PLAY_AUDIO_FILE, false);
        
        TOPIC_INTERNAL_PLAY_VIDEO_FILE = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/play_video";
        topicQoSMap.put(TOPIC_INTERNAL_PLAY_VIDEO_FILE, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_PLAY_VIDEO_FILE, false);
        
        TOPIC_INTERNAL_SILENCE_PA = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/silence_pa";
        topicQoSMap.put(TOPIC_INTERNAL_SILENCE_PA, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_SILENCE_PA, true);
        
        TOPIC_INTERNAL_CURRENT_CONNECTION = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/current_connection";
        topicQoSMap.put(TOPIC_INTERNAL_CURRENT_CONNECTION, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_CURRENT_CONNECTION, true);
        
        TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/last_visited_manuever_zone";
        topicQoSMap.put(TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE, true);
        
        TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/last_visited_passenger_zone";
        topicQoSMap.put(TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE, true);
        
        TOPIC_INTERNAL_LEFT_QUAY = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/left_quay";
        topicQoSMap.put(TOPIC_INTERNAL_LEFT_QUAY, MqttQos.AT_LEAST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_LEFT_QUAY, false);
        
        TOPIC_INTERNAL_VESSEL_STATIC = "gc/traffic/" + env + "/" + user + "/" + mmsi + "/internal/vessel_static";
        topicQoSMap.put(TOPIC_INTERNAL_VESSEL_STATIC, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_INTERNAL_VESSEL_STATIC, true);
        
        // Trip meta is at-most-once and not retained.
        TOPIC_EXTERNAL_TRIP_META = "gc/traffic/" + env + "/" + user + "/external/external_trip_meta";
        topicQoSMap.put(TOPIC_EXTERNAL_TRIP_META, MqttQos.AT_MOST_ONCE);
        topicRetainMap.put(TOPIC_EXTERNAL_TRIP_META, false);
        
        // Marks the topics and maps as filled, which lets configureAndListen go on to subscribe
        // and flush the queue.
        topicsSet = true;
    }
    
    /**
     * Builds a new asynchronous MQTT 5 client for the configured id, host and port with the
     * library's default automatic reconnect, then blocks until the connect completes. Returns true
     * once connected, including when setUserAndId has not run yet, in which case nothing is
     * subscribed and the queue stays as it is; returns false when connecting or subscribing
     * throws, after printing the exception.
     */
    public boolean configureAndListen(MQTTConfig config) {
        this.listenConfig = config;
        
        client = MqttClient.builder()
            .identifier(config.getId())
            .serverHost(config.getBrokerAddress())
            .serverPort(config.getBrokerPort())
            .useMqttVersion5()
            .automaticReconnectWithDefaultConfig()
            .build()
            .toAsync();
        
        try {
            // Simple authentication is used only when both username and password are non-null; the
            // password string is turned into bytes with the platform default charset.
            if ((config.getUsername() != null) && (config.getPassword() != null)) 
                client.connectWith()
                    .simpleAuth()
                    .username(config.getUsername())
                    .password(config.getPassword().getBytes())
                    .applySimpleAuth()
                    .send().get();
            else 
                client.connect().get();
            
            // Set only after get() has returned, so sendMsg keeps queueing until the broker has
            // accepted the connect.
            firstConnection = true;
            
            if (!topicsSet) 
                return true;
            
            // Subscriptions are in place before the queue is flushed.
            if (!listen()) 
                return false;
            
            // sendMsg already sees firstConnection as true here, so each replayed message is
            // published instead of being added back to the list that emptyQueue is iterating.
            emptyQueue();
            
            return true;

        } catch (Exception e) { 
            // A failure leaves the newly built client in place and firstConnection unchanged, so
            // if no connect has succeeded yet, sendMsg goes on queueing.
            e.printStackTrace(); 
        }

        return false;
    }

    /**
     * Subscribes to every configured filter in one request and blocks until the broker answers; an
     * empty filter array skips subscribing and still counts as success, and a failure surfaces as
     * an exception rather than as false.
     */
    private boolean listen() throws Exception {
        if (listenConfig.getTopicFilter().length == 0) {
            System.out.println("No topics defined, will not listen");
            return true;
        }
        
        ArrayList<Mqtt5Subscription> list = new ArrayList<>();
        for (String topicFilter : listenConfig.getTopicFilter()) {
            
            // The QoS is looked up in topicQoSMap by the exact filter string, so each filter is
            // expected to be a topic string registered by setUserAndId.
            Mqtt5Subscription subscription = Mqtt5Subscription.builder()
                .topicFilter(topicFilter)
                .qos(topicQoSMap.get(topicFilter))
                .build();
            
            list.add(subscription);
        }

        client.subscribeWith()
            .addSubscriptions(list)
            .callback(publishMessage -> {
                
                // Publishes without a payload, such as the empty message from
                // removeRetainFromTopic, and every message that arrives while no consumer is set,
                // are dropped without notice.
                if (consumer != null && publishMessage.getPayload().isPresent()) { 
                    
                    String topic = publishMessage.getTopic().toString();
                    // Decoded with the platform default charset, the same charset sendMsg uses to
                    // encode.
                    String payload = new String(publishMessage.getPayloadAsBytes());
                    
                    // Checks run in this order and the first constant that matches wins, which
                    // matters only when a constant holds '+' and could also match another topic.
                    // Each branch parses with MsgParser and calls the consumer only for a non-null
                    // result; a topic that matches no constant is ignored.
                    if (matches(TOPIC_LOCATION, topic)) {
                        Location location = MsgParser.getInstance().parseLocation(payload);
                        if (location != null) 
                            consumer.locationReceived(location);
                        
                    } else if (matches(TOPIC_DOOR, topic)) {
                        Door state = MsgParser.getInstance().parseDoor(payload);
                        if (state != null) 
                            consumer.doorStateReceived(state);
                        
                    } else if (matches(TOPIC_CURRENT_DESTINATION_DISPLAY, topic)) {
                        CurrentDestinationDisplay currentDestinationDisplay = MsgParser.getInstance().parseCurrentDestinationDisplay(payload);
                        if (currentDestinationDisplay != null) 
                            consumer.currentDestinationDisplayReceived(currentDestinationDisplay);
                        
                    } else if (matches(TOPIC_INTERNAL_CURRENT_CONNECTION, topic)) {
                        InternalCurrentConnection currentConnection = MsgParser.getInstance().parseCurrentConnection(payload);
                        if (currentConnection != null) 
                            consumer.currentConnectionReceived(currentConnection);
                        
                    } else if (matches(TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE, topic)) {
                        InternalLastVisitedManueverZone lastVisitedManueverZone = MsgParser.getInstance().parseLastVisitedManueverZone(payload);
                        if (lastVisitedManueverZone != null) 
                            consumer.lastVisitedManueverZoneReceived(lastVisitedManueverZone);
                        
                    } else if (matches(TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE, topic)) {
                        InternalLastVisitedPassengerZone lastVisitedPassengerZone = MsgParser.getInstance().parseLastVisitedPassengerZone(payload);
                        if (lastVisitedPassengerZone != null) 
                            consumer.lastVisitedPassengerZoneReceived(lastVisitedPassengerZone);
                        
                    } else if (matches(TOPIC_INTERNAL_SILENCE_PA, topic)) {
                        InternalSilencePA silencePA = MsgParser.getInstance().parseSilencePA(payload);
                        if (silencePA != null) 
                            consumer.silencePAReceived(silencePA);
                        
                    } else if (matches(TOPIC_INTERNAL_PLAY_AUDIO_FILE, topic)) {
                        InternalPlayAudio playAudio = MsgParser.getInstance().parsePlayAudio(payload);
                        if (playAudio != null) 
                            consumer.playAudioReceived(playAudio);
                        
                    } else if (matches(TOPIC_INTERNAL_PLAY_VIDEO_FILE, topic)) {
                        InternalPlayVideo playVideo = MsgParser.getInstance().parsePlayVideo(payload);
                        if (playVideo != null) 
                            consumer.playVideoReceived(playVideo);
                        
                    } else if (matches(TOPIC_INTERNAL_LEFT_QUAY, topic)) {
                        InternalLeftQuay leftQuay = MsgParser.getInstance().parseLeftQuay(payload);
                        if (leftQuay != null) 
                            consumer.leftQuayReceived(leftQuay);
                        
                    } else if (matches(TOPIC_WEATHER_AT_LOCATION, topic)) {
                        WeatherAtLocation weatherAtLocation = MsgParser.getInstance().parseWeatherAtLocation(payload);
                        if (weatherAtLocation != null) 
                            consumer.weatherAtLocationReceived(weatherAtLocation);
                        
                    } else if (matches(TOPIC_NOTIFICATION, topic)) {
                        Notification notification = MsgParser.getInstance().parseNotification(payload);
                        if (notification != null) 
                            consumer.notificationReceived(notification);
                        
                    } else if (matches(TOPIC_SIGN_ON, topic)) {
                        SignOn signOn = MsgParser.getInstance().parseSignOn(payload);
                        if (signOn != null) 
                            consumer.signOnReceived(signOn);
                        
                    } else if (matches(TOPIC_SIGN_OFF, topic)) {
                        SignOff signOff = MsgParser.getInstance().parseSignOff(payload);
                        if (signOff != null) 
                            consumer.signOffReceived(signOff);
                        
                    } else if (matches(TOPIC_INTERNAL_VESSEL_STATIC, topic)) {
                        InternalVesselStatic vesselStatic = MsgParser.getInstance().parseVesselStatic(payload);
                        if (vesselStatic != null) 
                            consumer.vesselStaticReceived(vesselStatic);
                        
                    } else if (matches(TOPIC_ASSIGNMENT_ATTEMPT, topic)) {
                        AssignmentAttempt assignmentAttempt = MsgParser.getInstance().parseAssignmentAttempts(payload);
                        if (assignmentAttempt != null) 
                            consumer.assignmentAttemptReceived(assignmentAttempt);
                        
                    } else if (matches(TOPIC_ASSIGNMENT_ATTEMPT_REJECTION, topic)) {
                        // Unlike the other branches, the consumer also receives the concrete
                        // topic, which can differ from the constant when it holds '+' levels.
                        AssignmentAttemptRejection assignmentAttemptRejection = MsgParser.getInstance().parseAssignmentAttemptRejection(payload);
                        if (assignmentAttemptRejection != null) 
                            consumer.assignmentAttemptRejectionReceived(assignmentAttemptRejection, topic);
                        
                    } else if (matches(TOPIC_EXTERNAL_TRIP_META, topic)) {
                        ExternalTripMeta externalTripMeta = MsgParser.getInstance().parseExternalTripMeta(payload);
                        if (externalTripMeta != null) 
                            consumer.externalTripMetaReceived(externalTripMeta);
                                        
                    } else if (matches(TOPIC_DPI_ARRIVING, topic)) {
                        DPIArriving dpiArriving = MsgParser.getInstance().parseDPIArriving(payload);
                        if (dpiArriving != null) 
                            consumer.dpiArriving(dpiArriving);
                        
                    } else if (matches(TOPIC_EI_AUDIO, topic)) {
                        EIAudio eiAudio = MsgParser.getInstance().parseEIAudio(payload);
                        if (eiAudio != null) 
                            consumer.eiAudio(eiAudio);
                        
                    }
                }
            }).send().get();
        
        return true;
    }

    /**
     * May be set before or after connecting; messages that arrive while it is still null are
     * dropped.
     */
    public void setConsumer(MQTTConsumer consumer) {

        this.consumer = consumer;
    }

    /**
     * Replays queued messages in insertion order and then clears the list. Being synchronized on
     * the engine, like both sendMsg overloads, it makes sendMsg calls from other threads wait
     * until the flush is done, so they cannot interleave with the queued messages.
     */
    private synchronized void emptyQueue() {
        for (QueueObject qo : queueList) {
            sendMsg(qo.getMsg(), qo.getTopics());
        }

        queueList.clear();
    }
        
    /**
     * Publishes a zero-length retained message at QoS 1, which under MQTT removes the retained
     * message the broker holds for that topic. The returned future is dropped, so the call neither
     * waits nor reports failure, and it does not check firstConnection.
     */
    public void removeRetainFromTopic(String topic) {
        String payload = "";

        client.publishWith()
            .topic(topic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .payload(payload.getBytes())
            .retain(true)
            .send();
    }

    //Overload
    public synchronized CompletableFuture<Mqtt5PublishResult> sendMsg(String payload, String topic, MqttQos qos, boolean retain) {
        // Unlike the object overload, this one does not queue: before the first connect it returns
        // null and the payload is not sent, so callers must handle a null future.
        if (!firstConnection) {
            System.out.println("Not yet connected");
            return null;
        }
        
       // The caller supplies QoS and retain directly, so the topic need not be registered in the
       // maps.
       return client.publishWith()
            .topic(topic)
            .qos(qos)
            .payload(payload.getBytes())
            .retain(retain)
            .send();
    }
    
    /**
     * Serializes msg by its runtime type with the matching MsgParser method and publishes the same
     * payload to each topic in array order, using that topic's QoS and retain entries. A null
     * payload publishes nothing, types without a branch are ignored, and the publish futures are
     * discarded, so delivery failures are not reported here.
     */
    public synchronized void sendMsg(Object msg, String[] topics) {
        if (!firstConnection) {
            System.out.println("Not yet connected, will add msg to queue");
            // The queued message waits for emptyQueue, which runs after the first successful
            // connect once setUserAndId has run.
            queueList.add(new QueueObject(msg, topics));
            return;
        }

        // Every branch below follows the same pattern and only the type check and the serializer
        // differ, so an added entity type needs its own branch here and in the subscription
        // callback.
        if (msg instanceof Location) {
            Location location = (Location) msg;
            String payload = MsgParser.getInstance().fromLocation(location);
                        
            if (payload != null) {
                for (String topic : topics) {

                    // Each topic here must have been registered by setUserAndId, since the retain
                    // flag is a Boolean from the map that is unboxed into retain(boolean).
                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof Door) {
            Door state = (Door) msg;
            String payload = MsgParser.getInstance().fromDoor(state);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof InternalCurrentConnection) {
            InternalCurrentConnection currentConnection = (InternalCurrentConnection) msg;
            String payload = MsgParser.getInstance().fromCurrentConnection(currentConnection);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof CurrentDestinationDisplay) {
            CurrentDestinationDisplay currentDestinationDisplay = (CurrentDestinationDisplay) msg;
            String payload = MsgParser.getInstance().fromCurrentDestinationDisplay(currentDestinationDisplay);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof InternalLastVisitedManueverZone) {
            InternalLastVisitedManueverZone lastVisitedManueverZone = (InternalLastVisitedManueverZone) msg;
            String payload = MsgParser.getInstance().fromLastVisitedManueverZone(lastVisitedManueverZone);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof InternalLastVisitedPassengerZone) {
            InternalLastVisitedPassengerZone lastVisitedPassengerZone = (InternalLastVisitedPassengerZone) msg;
            String payload = MsgParser.getInstance().fromLastVisitedPassengerZone(lastVisitedPassengerZone);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }   else if (msg instanceof InternalSilencePA) {
            InternalSilencePA silencePA = (InternalSilencePA) msg;
            String payload = MsgParser.getInstance().fromSilencePA(silencePA);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }   else if (msg instanceof InternalPlayAudio) {
            InternalPlayAudio playAudio = (InternalPlayAudio) msg;
            String payload = MsgParser.getInstance().fromPlayAudio(playAudio);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  
        else if (msg instanceof InternalPlayVideo) {
            InternalPlayVideo playVideo = (InternalPlayVideo) msg;
            String payload = MsgParser.getInstance().fromPlayVideo(playVideo);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof InternalLeftQuay) {
            InternalLeftQuay leftQuay = (InternalLeftQuay) msg;
            String payload = MsgParser.getInstance().fromLeftQuay(leftQuay);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof WeatherAtLocation) {
            WeatherAtLocation weatherAtLocation = (WeatherAtLocation) msg;
            String payload = MsgParser.getInstance().fromWeatherAtLocation(weatherAtLocation);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof Notification) {
            Notification notification = (Notification) msg;
            String payload = MsgParser.getInstance().fromNotification(notification);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof SignOn) {
            SignOn signOn = (SignOn) msg;
            String payload = MsgParser.getInstance().fromSignOn(signOn);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        }  else if (msg instanceof SignOff) {
            SignOff signOff = (SignOff) msg;
            String payload = MsgParser.getInstance().fromSignOff(signOff);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof InternalVesselStatic) {
            InternalVesselStatic vesselStatic = (InternalVesselStatic) msg;
            String payload = MsgParser.getInstance().fromVesselStatic(vesselStatic);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof AssignmentAttempt) {
            AssignmentAttempt assignmentAttempt = (AssignmentAttempt) msg;
            String payload = MsgParser.getInstance().fromAssignmentAttempts(assignmentAttempt);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof DPIArriving) {
            DPIArriving dpiArriving = (DPIArriving) msg;
            String payload = MsgParser.getInstance().fromDPIArriving(dpiArriving);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof EIAudio) {
            EIAudio eiAudio = (EIAudio) msg;
            String payload = MsgParser.getInstance().fromEIAudio(eiAudio);
                        
            if (payload != null) {
                for (String topic : topics) {

                    client.publishWith()
                        .topic(topic)
                        .qos(topicQoSMap.get(topic))
                        .payload(payload.getBytes())
                        .retain(topicRetainMap.get(topic))
                        .send();
                } 
                
            }
        } else if (msg instanceof AssignmentAttemptRejection) {
            // Not serialized here; the overload taking an explicit topic, QoS and retain is the
            // way to publish this type.
            System.out.println("AssignmentAttemptRejection cannot be used by this method, topic and payload must be manually used.");
        } else if (msg instanceof ExternalTripMeta) {
            // Likewise not published here; callers build the payload and use the overload with an
            // explicit topic.
            System.out.println("ExternalTripMeta cannot be used by this method, topic and payload must be manually used.");
        }
    }

    /**
     * The user, mmsi and env getters return the values from the last setUserAndId call, or null
     * before it.
     */
    public String getUser() {
        return user;
    }

    public String getMmsi() {
        return mmsi;
    }

    public String getEnv() {
        return env;
    }

}
