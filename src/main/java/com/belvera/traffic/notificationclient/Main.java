/*
 * Brings the client up in a fixed order. Context.load runs first because every later step reads
 * Context fields. When the broker is enabled, topic overrides are copied into MQTTEngine before
 * the subscription list is built from those same static fields. The engine then gets its identity
 * and consumer and is connected. After that the settings window is built on the event dispatch
 * thread, and only then are NMEA input, the control listener and, if enabled, the gate listener
 * started.
 */
package com.belvera.traffic.notificationclient;

import com.belvera.mqtt.MQTTConfig;
import com.belvera.mqtt.MQTTEngine;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Starts the notification client: settings and areas, MQTT, main window, NMEA
 * input, control server and automatic gate.
 */
public class Main {

    /** host[:port] of the Shiplog API, no scheme */
    public static String SERVER_URL = "localhost:8443";

    public static void main(String[] args) {
        Context.load();

        if (Context.MQTT_BROKER_ENABLE) {
            MQTTEngine engine = MQTTEngine.getInstance();
            // The three overrides apply only with MQTT_SCHEMA_RUTER set, and each only when its
            // configured name is non-empty; an empty setting leaves MQTTEngine's field untouched.
            if (Context.MQTT_SCHEMA_RUTER) {
                // the engine only sets these when they are still null
                if (!Context.TOPIC_DPI_ARRIVING.isEmpty()) {
                    MQTTEngine.TOPIC_DPI_ARRIVING = Context.TOPIC_DPI_ARRIVING;
                }
                if (!Context.TOPIC_EI_AUDIO.isEmpty()) {
                    MQTTEngine.TOPIC_EI_AUDIO = Context.TOPIC_EI_AUDIO;
                }
                if (!Context.TOPIC_ASSIGNMENT_ATTEMPT_REJECTION.isEmpty()) {
                    MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT_REJECTION = Context.TOPIC_ASSIGNMENT_ATTEMPT_REJECTION;
                }
            }
            engine.setUserAndId(Context.MQTT_USER, Context.MQTT_MMSI, Context.MQTT_ENV);
            engine.setConsumer(Consumer.getInstance());

            // the topics Consumer acts on
            ArrayList<String> topics = new ArrayList<String>();
            // Seven topics are always subscribed. The four schema-specific ones are added only
            // under MQTT_SCHEMA_RUTER, and they are read after the overrides above, so they carry
            // the configured names.
            topics.add(MQTTEngine.TOPIC_DOOR);
            topics.add(MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION);
            topics.add(MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE);
            topics.add(MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE);
            topics.add(MQTTEngine.TOPIC_INTERNAL_SILENCE_PA);
            topics.add(MQTTEngine.TOPIC_INTERNAL_PLAY_AUDIO_FILE);
            topics.add(MQTTEngine.TOPIC_INTERNAL_VESSEL_STATIC);
            if (Context.MQTT_SCHEMA_RUTER) {
                topics.add(MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT);
                topics.add(MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT_REJECTION);
                topics.add(MQTTEngine.TOPIC_DPI_ARRIVING);
                topics.add(MQTTEngine.TOPIC_EI_AUDIO);
            }

            MQTTConfig config = new MQTTConfig();
            config.setBrokerAddress(Context.MQTT_BROKER_ADDRESS);
            config.setBrokerPort(Context.MQTT_BROKER_PORT);
            config.setId(Context.MQTT_CLIENT_ID);
            // Credentials are attached only when a username is configured; otherwise both stay
            // null in the config and the password setting is not used.
            if (!Context.MQTT_USERNAME.isEmpty()) {
                config.setUsername(Context.MQTT_USERNAME);
                config.setPassword(Context.MQTT_PASSWORD);
            }
            // The list becomes the config's topic filter array, in the order the topics were added
            // above.
            config.setTopicFilter(topics.toArray(new String[0]));
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Connecting to MQTT broker " + Context.MQTT_BROKER_ADDRESS + ":" + Context.MQTT_BROKER_PORT);
            // configureAndListen reports success as a boolean. On failure, startup logs a warning
            // and carries on without MQTT, skipping the wait.
            if (engine.configureAndListen(config)) {
                try {
                    // let the retained state reach Consumer before NMEAHandler and AutomaticGateListener read it
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to connect to MQTT broker");
            }
        }

        try {
            // invokeAndWait blocks this thread until the SettingsFrame instance exists, created on
            // the event dispatch thread, so it is ready before the listeners below start. Any
            // failure is printed and startup continues.
            SwingUtilities.invokeAndWait(() -> SettingsFrame.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        NMEAHandler.getInstance();
        // An empty serial-port setting selects UDP input on NMEA_UDP_PORT. Otherwise the serial
        // listener is created, with 0 passed as its port argument.
        if (Context.SELECTED_NMEA_SERIAL_PORT.isEmpty()) {
            new DataListener(DataListener.TYPE_UDP, Context.NMEA_UDP_PORT);
        } else {
            new DataListener(DataListener.TYPE_SERIAL, 0);
        }
        // The control listener starts on CONTROL_PORT whatever the outcome of the MQTT connection.
        InputListener.getInstance().start(Context.CONTROL_PORT);
        if (Context.AUTOMATIC_GATE_INTEGRATION) {
            AutomaticGateListener.getInstance();
        }
    }
}
