/*
 * Receives decoded MQTT messages and acts on a few of them: it keeps first-seen values such as
 * door state, connections and zone names for other classes to query, replays silence and audio
 * triggers through the local sound procedures, and under the Ruter schema republishes assignment
 * and arrival messages and plays base64 MP3 audio. Many callbacks do nothing. Fields stay null or
 * -1 until the matching message arrives.
 */
package com.belvera.traffic.notificationclient;

import com.belvera.mqtt.MQTTConsumer;
import com.belvera.mqtt.MQTTEngine;
import com.belvera.mqtt.MsgParser;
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
import com.hivemq.client.mqtt.datatypes.MqttQos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

public class Consumer implements MQTTConsumer {

    private static Consumer theInstance;

    /**
     * Lazily created without locking; AutomaticGateListener reads getGateState through it while it
     * is being constructed.
     */
    public static Consumer getInstance() {
        if (theInstance == null) {
            theInstance = new Consumer();
        }
        return theInstance;
    }

    private Consumer() {
    }

    /**
     * Null until the first connection message; later connection messages are ignored.
     */
    private HashMap<String, Long> connections;
    private String lastVisitedManueverZone;
    private String lastVisitedPassengerZone;
    /**
     * Door open flag from the first door message only; null means none has arrived yet.
     */
    private Boolean gateState = null;
    /**
     * -1 until a vessel static message arrives; unlike the other fields it is replaced by every
     * such message.
     */
    private int imo = -1;

    @Override
    public void locationReceived(Location lctn) {
        //Should do something with this
    }

    @Override
    public void doorStateReceived(Door door) {
        //We set the gate state de facto
        if (gateState == null) {
            gateState = door.isOpen();
        }
    }

    @Override
    public void currentDestinationDisplayReceived(CurrentDestinationDisplay cdd) {
        //Should do something with this
    }

    @Override
    public void currentConnectionReceived(InternalCurrentConnection icc) {
        //We connect de facto
        if (connections == null) {
            connections = new HashMap<>();
            //We need to retrieve the most recent ones
            for (String s : icc.getConnections().keySet()) {
                // Stores the first entry of each list cast to Long; an empty list or a value of
                // another type throws here.
                connections.put(s, (Long) icc.getConnections().get(s).get(0));
            }
        }
    }

    public HashMap<String, Long> getConnections() {
        return connections;
    }

    @Override
    public void lastVisitedManueverZoneReceived(InternalLastVisitedManueverZone ilvq) {
        //We set this de facto
        if (lastVisitedManueverZone == null) {
            lastVisitedManueverZone = ilvq.getName();
        }
    }

    public String getLastVisitedManueverZone() {
        return lastVisitedManueverZone;
    }

    public Boolean getGateState() {
        return gateState;
    }

    @Override
    public void lastVisitedPassengerZoneReceived(InternalLastVisitedPassengerZone ilvpz) {
        //We set this de facto
        if (lastVisitedPassengerZone == null) {
            lastVisitedPassengerZone = ilvpz.getName();
        }
    }

    public String getLastVisitedPassengerZone() {
        return lastVisitedPassengerZone;
    }

    @Override
    public void silencePAReceived(InternalSilencePA ispa) {
        //We use the end-time from the message in case of a restart or so
        if (ispa.getTo() > System.currentTimeMillis()) {
            // Example: end time 60000 with the clock at 45000 silences for 15000 ms; an end time
            // already past does nothing.
            long timeFrame = ispa.getTo() - System.currentTimeMillis();
            if (SilenceSoundOutput.getInstance().start(timeFrame)) {
                System.out.println("Silence PA for " + timeFrame + " ms");
            }
        }

    }

    @Override
    public void playAudioReceived(InternalPlayAudio ipa) {
        String audioFile = ipa.getAudioFile();
        // Crew output plays the file through the alarm procedure; PA output plays it over PA and
        // starts video 0, or only logs under the Ruter schema.
        if (ipa.getOutput() == InternalPlayAudio.OUTPUT_CREW) {
            String filename = System.getProperty("user.home") + "/ferry/res/" + audioFile;
            File f = new File(filename);
            // The file name comes from the message, so its canonical path must still lie under
            // ferry/res; a name such as ../x resolves outside and is not played.
            if (f.exists() && isInsideResFolder(f)) {
                //We play this to the crew
                NMEAHandler.runAlarmProcedure(filename, "Playing pre departure audio file", false, false, "", null, false);
            }
        } else if (ipa.getOutput() == InternalPlayAudio.OUTPUT_PA) {
            // The generic announcement is swapped for announce_no_en.mp3 when PLAY_NO_EN is set.
            if (audioFile.equalsIgnoreCase("announce.mp3")) {
                if (Context.PLAY_NO_EN) {
                    audioFile = "announce_no_en.mp3";
                }
            }
            String filename = System.getProperty("user.home") + "/ferry/res/" + audioFile;
            File f = new File(filename);
            if (f.exists() && isInsideResFolder(f)) {
                //We play the audio to PA & send video to the displays
                if (Context.MQTT_SCHEMA_RUTER) {
                    System.out.println("Received trigger for PA announcement when Ruter schema is selected. Creating Audio and Video messages.");
                    System.out.println("Messages sent");
                } else {
                    NMEAHandler.runPAProcedure(new String[]{filename});
                    NMEAHandler.runVideoProcedure(0);
                }
            }
        } else {
            System.out.println("Unknown output");
        }
    }

    private static boolean isInsideResFolder(File f) {
        try {
            // The separator is appended so a sibling folder such as res2 fails the prefix test; an
            // IOException while resolving paths counts as outside.
            String basePath = new File(System.getProperty("user.home") + "/ferry/res").getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void leftQuayReceived(InternalLeftQuay ilq) {
        //Should do something with this
    }

    @Override
    public void weatherAtLocationReceived(WeatherAtLocation wal) {
        //Should do something with this
    }

    @Override
    public void notificationReceived(Notification ntfctn) {
        //Should do something with this
    }

    @Override
    public void signOnReceived(SignOn signon) {
        //Should do something with this
    }

    @Override
    public void signOffReceived(SignOff so) {
        //Should do something with this
    }

    @Override
    public void vesselStaticReceived(InternalVesselStatic ivs) {
        //We set this data de facto
        this.imo = ivs.getImo();
    }

    @Override
    public void playVideoReceived(InternalPlayVideo ipv) {
        //Should do something with this
    }

    @Override
    public void assignmentAttemptReceived(AssignmentAttempt aa) {
        if (Context.MQTT_SCHEMA_RUTER) {
            String topic = "di/assignment_attempt/block";
            //"Unique identifier of vehicle. Must match Provider vehicle id."
            aa.setVehicleRef("0000000IMO" + this.imo);
            String payload = MsgParser.getInstance().fromAssignmentAttempts(aa);
            // Published at least once and not retained.
            MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_LEAST_ONCE, false);
        }
    }

    @Override
    public void assignmentAttemptRejectionReceived(AssignmentAttemptRejection aar, String topic) {
        if (Context.MQTT_SCHEMA_RUTER) {
            // Republishes the rejection under this vessel's public subtree, built from the
            // engine's environment, user and MMSI.
            String topicInternal = "gc/traffic/" + MQTTEngine.getInstance().getEnv() + "/" + MQTTEngine.getInstance().getUser() + "/" + MQTTEngine.getInstance().getMmsi() + "/public/assignment_attempt_rejection";

            String payload = MsgParser.getInstance().fromAssignmentAttemptRejection(aar);
            MQTTEngine.getInstance().sendMsg(payload, topicInternal, MqttQos.AT_LEAST_ONCE, false);
        }
    }

    @Override
    public void externalTripMetaReceived(ExternalTripMeta etm) {
        //Should do something with this
    }

    @Override
    public void dpiArriving(DPIArriving dpia) {
        if (Context.MQTT_SCHEMA_RUTER) {
            // Same subtree as the rejection topic, with the arrival payload published at least
            // once and not retained.
            String topicInternal = "gc/traffic/" + MQTTEngine.getInstance().getEnv() + "/" + MQTTEngine.getInstance().getUser() + "/" + MQTTEngine.getInstance().getMmsi() + "/public/dpi_arriving";

            String payload = MsgParser.getInstance().fromDPIArriving(dpia);
            MQTTEngine.getInstance().sendMsg(payload, topicInternal, MqttQos.AT_LEAST_ONCE, false);
        }
    }

    public int getImo() {
        return this.imo;
    }

    @Override
    public void eiAudio(EIAudio eia) {
        if (Context.MQTT_SCHEMA_RUTER) {
            // Entries without both content and encoding are skipped silently; only MP3 is written
            // to disk and routed by its output field.
            for (AudioInfo ai : eia.getAudio()) {
                if (ai.getContent().isPresent() && ai.getEncoding().isPresent()) {
                    String encoding = ai.getEncoding().get();
                    if (encoding.equalsIgnoreCase("MP3")) {
                        String path = writeAudioContentToFile(ai.getContent().get());
                        if (path != null) {
                            // INTERNAL and DRIVER both go to the crew alarm procedure and differ
                            // only in the log text; EXTERNAL goes to PA.
                            switch (ai.getOutput()) {
                                case "INTERNAL":
                                    NMEAHandler.runAlarmProcedure(path, "Playing internal audio to crew via MQTT", false, false, "", null, true);
                                    break;
                                case "DRIVER":
                                    NMEAHandler.runAlarmProcedure(path, "Playing driver audio to crew via MQTT", false, false, "", null, true);
                                    break;
                                case "EXTERNAL":
                                    NMEAHandler.runPAProcedure(new String[]{path});
                                    break;
                                default:
                                    System.err.println("Unsupported output: " + ai.getOutput());
                                    break;
                            }
                        }
                    } else {
                        System.err.println("Only MP3 is supported.");
                    }
                }
            }
        }
    }

    // Writes base64Audio to the temporary audio directory. Returns path or null on error.
    public String writeAudioContentToFile(String base64Audio) {
        try {
            // Invalid base64 throws IllegalArgumentException and, like a write failure, is caught
            // and turned into a null return.
            byte[] data = Base64.getDecoder().decode(base64Audio);
            String tmpDir = System.getProperty("user.home") + "/ferry/tmpaudio";
            if (!(new File(tmpDir)).exists()) {
                (new File(tmpDir)).mkdirs();
            }
            // A random UUID name gives each clip its own file; nothing here deletes these files.
            String path = System.getProperty("user.home") + "/ferry/tmpaudio/" + UUID.randomUUID().toString() + ".mp3";
            try (OutputStream stream = new FileOutputStream(path)) {
                stream.write(data);
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
