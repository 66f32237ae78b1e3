/*
 * Swing test client for the MQTT engine. main switches to the Nimbus look and feel if it is
 * installed, then picks one of two constructors by argument count. Each constructor registers this
 * object as the consumer on the MQTTEngine singleton, sets user, id and environment, and shows
 * ConsumerFrame with the topic list. It then fills an MQTTConfig, calls configureAndListen, and
 * starts a thread that publishes EIAudio messages. Every callback converts its entity to text with
 * toString and appends it to ConsumerFrame under a title and a topic constant.
 */
package com.belvera.mqtt.test;

import com.belvera.mqtt.MQTTConfig;
import com.belvera.mqtt.MQTTConsumer;
import com.belvera.mqtt.MQTTEngine;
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

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

/**
 * All callbacks write into the shared ConsumerFrame singleton. Both constructors also use the
 * MQTTEngine singleton, so only one engine configuration exists per JVM.
 */
public class Test implements MQTTConsumer {

    /**
     * Anonymous client that subscribes to a fixed topic list and publishes an EIAudio message
     * every ten seconds for as long as the process runs.
     */
    public Test(String ip, int port, String user, int mmsi, String env) {
        final MQTTEngine engine = MQTTEngine.getInstance();
        engine.setConsumer(this);
        // The int mmsi is turned into the id string by concatenation, so 12345 becomes "12345".
        engine.setUserAndId(user, ""+mmsi, env);

        // These are seventeen topics. The assignment-attempt, assignment-attempt-rejection and
        // external-trip-meta topics are not in the list, although this class has handlers for
        // them.
        String topics[] = {MQTTEngine.TOPIC_DOOR, MQTTEngine.TOPIC_LOCATION, MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION,
                MQTTEngine.TOPIC_CURRENT_DESTINATION_DISPLAY, MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE, MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE,
                MQTTEngine.TOPIC_INTERNAL_SILENCE_PA, MQTTEngine.TOPIC_INTERNAL_PLAY_AUDIO_FILE, MQTTEngine.TOPIC_INTERNAL_PLAY_VIDEO_FILE,
                MQTTEngine.TOPIC_INTERNAL_LEFT_QUAY, MQTTEngine.TOPIC_WEATHER_AT_LOCATION, MQTTEngine.TOPIC_NOTIFICATION, MQTTEngine.TOPIC_SIGN_ON,
                MQTTEngine.TOPIC_SIGN_OFF, MQTTEngine.TOPIC_INTERNAL_VESSEL_STATIC, MQTTEngine.TOPIC_DPI_ARRIVING, MQTTEngine.TOPIC_EI_AUDIO};


        // The same array goes to the frame here and to the config's topic filter below, so the UI
        // and the subscription list match.
        ConsumerFrame.getInstance().setTopics(topics);
        ConsumerFrame.getInstance().setVisible(true);

        ConsumerFrame.getInstance().setTitle(user + " - " + mmsi);

        System.out.println("Setting up mqtt...");
        MQTTConfig config = new MQTTConfig();

        config.setBrokerAddress(ip);
        config.setBrokerPort(port);
        config.setTopicFilter(topics);
        // The client id joins env, user and mmsi. For example, env "dev", user "u1" and mmsi 12345
        // give "sample-test-dev-u1-12345".
        config.setId("sample-test-"+env+"-"+user+"-"+mmsi);

        // This call is made only after the consumer, user and id are set on the engine and the
        // config is filled in.
        engine.configureAndListen(config);


        System.out.println("Done");
        Runnable run = new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        // The thread sleeps before it sends, so the first message goes out ten
                        // seconds after the thread starts and later ones follow at ten-second
                        // intervals.
                        Thread.sleep(10000);
                        System.out.println("Creating message");
                        ArrayList<AudioInfo> aList = new ArrayList<>();

                        String b64Mp3 = "1111111";
                        // The audio has encoding "MP3", the string above as content, no URL,
                        // output "INTERNAL" and volume 0.
                        AudioInfo a1 = new AudioInfo(Optional.of("MP3"), Optional.of(b64Mp3), Optional.empty(), "INTERNAL", 0);
                        aList.add(a1);
                        // The three times are the current time, the current time plus 10,000,000
                        // ms (about 2.8 hours) and the current time plus 100,000 ms (100 seconds).
                        // currentTimeMillis is read separately for each, so the three base values
                        // can differ slightly.
                        EIAudio eiAudio = new EIAudio(System.currentTimeMillis(), System.currentTimeMillis()+10000000, System.currentTimeMillis()+100000, UUID.randomUUID().toString(), aList);

                        // The message is published to the EI audio topic, which is also in the
                        // subscription list above.
                        engine.sendMsg(eiAudio, new String[] {MQTTEngine.TOPIC_EI_AUDIO});
                        System.out.println("Message sent");

                    } catch (InterruptedException ex) {
                        // An interrupt only prints the stack trace. The while loop keeps going, so
                        // this thread never ends on its own.
                        ex.printStackTrace();
                    }
                }
            }
        };
        // The thread is started from main's non-daemon thread, so it inherits non-daemon status
        // and keeps the JVM running.
        new Thread(run).start();
    }

    /**
     * Authenticated client: it takes env, user, password and an explicit client id, and sends
     * exactly one EIAudio message.
     */
    public Test(String ip, int port, String env, String user, String pass, String id) {
        MQTTEngine engine = MQTTEngine.getInstance();
        engine.setConsumer(this);
        // Here the id is used as given, unlike the five-argument constructor, which derives it
        // from the mmsi.
        engine.setUserAndId(user, id, env);

        // The topic list is empty, so both the frame and the topic filter receive no topics.
        String topics[] = { };

        ConsumerFrame.getInstance().setTopics(topics);
        ConsumerFrame.getInstance().setVisible(true);


        MQTTConfig config = new MQTTConfig();
        config.setBrokerAddress(ip);
        config.setBrokerPort(port);
        config.setId(id);
        // Username and password are set only in this constructor. The five-argument path connects
        // without them.
        config.setUsername(user);
        config.setPassword(pass);
        config.setTopicFilter(topics);
        engine.configureAndListen(config);


        Runnable run = new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        // The single message is sent ten seconds after the thread starts.
                        Thread.sleep(10000);
                        System.out.println("Creating message");
                        ArrayList<AudioInfo> aList = new ArrayList<>();

                        String b64Mp3 = "1111111";
                        AudioInfo a1 = new AudioInfo(Optional.of("MP3"), Optional.of(b64Mp3), Optional.empty(), "INTERNAL", 0);
                        aList.add(a1);
                        EIAudio eiAudio = new EIAudio(System.currentTimeMillis(), System.currentTimeMillis()+10000000, System.currentTimeMillis()+100000, UUID.randomUUID().toString(), aList);

                        engine.sendMsg(eiAudio, new String[] {MQTTEngine.TOPIC_EI_AUDIO});
                        System.out.println("Message sent");
                        // Returning after the first send ends the thread. The loop only runs again
                        // if the sleep is interrupted, in which case the sleep and send are
                        // retried.
                        return;

                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        new Thread(run).start();
    }


    /**
     * Only 5 or 6 arguments start a client. Any other count sets the look and feel and then
     * returns without connecting.
     */
    public static void main(String args[]) {
        try {
            // If Nimbus is not installed the loop ends without a match and the default look and
            // feel stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each of the four look-and-feel failures is logged at SEVERE under ConsumerFrame's
            // logger name, and startup continues.
            java.util.logging.Logger.getLogger(ConsumerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ConsumerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ConsumerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ConsumerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        if (args.length == 5) {
            // Five arguments are ip, port, user, mmsi and env. Integer.parseInt throws
            // NumberFormatException if the port or mmsi is not numeric.
            new Test(args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]), args[4]);
        }
        else if (args.length == 6){
            // Six arguments are ip, port, env, user, password and id. Note that env comes before
            // user here, the reverse of the five-argument order.
            new Test(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], args[5]);
        }
    }

    @Override
    public void locationReceived(Location location) {
        // Every handler follows this pattern: a fixed title, the entity's multi-line toString, and
        // the topic constant for that message kind.
        ConsumerFrame.getInstance().appendInformationMessage("Location", location.toString(), MQTTEngine.TOPIC_LOCATION);
    }

    @Override
    public void doorStateReceived(Door gateState) {
        ConsumerFrame.getInstance().appendInformationMessage("Door", gateState.toString(), MQTTEngine.TOPIC_DOOR);

    }

    @Override
    public void currentDestinationDisplayReceived(CurrentDestinationDisplay cdd) {
        ConsumerFrame.getInstance().appendInformationMessage("Current destination display", cdd.toString(), MQTTEngine.TOPIC_CURRENT_DESTINATION_DISPLAY);

    }

    @Override
    public void currentConnectionReceived(InternalCurrentConnection currentConnection) {
        ConsumerFrame.getInstance().appendInformationMessage("Internal current connection", currentConnection.toString(), MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION);
    }

    @Override
    public void lastVisitedManueverZoneReceived(InternalLastVisitedManueverZone zone) {
        ConsumerFrame.getInstance().appendInformationMessage("Internal last visited manuever zone", zone.toString(), MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE);
    }

    @Override
    public void lastVisitedPassengerZoneReceived(InternalLastVisitedPassengerZone zone) {
        ConsumerFrame.getInstance().appendInformationMessage("Internal last visited passenger zone", zone.toString(), MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE);
    }

    @Override
    public void silencePAReceived(InternalSilencePA silencePA) {
        ConsumerFrame.getInstance().appendInformationMessage("Internal silence PA", silencePA.toString(), MQTTEngine.TOPIC_INTERNAL_SILENCE_PA);
    }

    @Override
    public void playAudioReceived(InternalPlayAudio playAudio) {
        ConsumerFrame.getInstance().appendInformationMessage("Internal play audio", playAudio.toString(), MQTTEngine.TOPIC_INTERNAL_PLAY_AUDIO_FILE);
    }

    @Override
    public void leftQuayReceived(InternalLeftQuay ilq) {
        ConsumerFrame.getInstance().appendInformationMessage("Internal left quay", ilq.toString(), MQTTEngine.TOPIC_INTERNAL_LEFT_QUAY);
    }

    @Override
    public void weatherAtLocationReceived(WeatherAtLocation weatherAtLocation) {
        ConsumerFrame.getInstance().appendInformationMessage("Weather at location", weatherAtLocation.toString(), MQTTEngine.TOPIC_WEATHER_AT_LOCATION);
    }

    @Override
    public void notificationReceived(Notification notification) {
        ConsumerFrame.getInstance().appendInformationMessage("Notification", notification.toString(), MQTTEngine.TOPIC_NOTIFICATION);
    }

    @Override
    public void signOnReceived(SignOn signOn) {
        ConsumerFrame.getInstance().appendInformationMessage("Sign on", signOn.toString(), MQTTEngine.TOPIC_SIGN_ON);
    }

    @Override
    public void signOffReceived(SignOff signOff) {
        ConsumerFrame.getInstance().appendInformationMessage("Sign off", signOff.toString(), MQTTEngine.TOPIC_SIGN_OFF);
    }

    @Override
    public void vesselStaticReceived(InternalVesselStatic vesselStatic) {
        ConsumerFrame.getInstance().appendInformationMessage("Vessel static", vesselStatic.toString(), MQTTEngine.TOPIC_INTERNAL_VESSEL_STATIC);
    }

    @Override
    public void playVideoReceived(InternalPlayVideo playVideo) {
        // This handler is declared after vesselStaticReceived, out of the interface's order, which
        // makes no difference to overriding.
        ConsumerFrame.getInstance().appendInformationMessage("Internal play video", playVideo.toString(), MQTTEngine.TOPIC_INTERNAL_PLAY_VIDEO_FILE);
    }

    @Override
    public void assignmentAttemptReceived(AssignmentAttempt aa) {
        // This topic is not in the five-argument constructor's subscription list.
        ConsumerFrame.getInstance().appendInformationMessage("Assignment attempt", aa.toString(), MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT);
    }

    @Override
    public void assignmentAttemptRejectionReceived(AssignmentAttemptRejection rejection, String topic) {
        // The topic argument is ignored and the fixed rejection topic constant is shown instead.
        ConsumerFrame.getInstance().appendInformationMessage("Assignment attempt rejection", rejection.toString(), MQTTEngine.TOPIC_ASSIGNMENT_ATTEMPT_REJECTION);
    }

    @Override
    public void externalTripMetaReceived(ExternalTripMeta etm) {
        // This topic is not in the five-argument constructor's subscription list either.
        ConsumerFrame.getInstance().appendInformationMessage("External trip meta", etm.toString(), MQTTEngine.TOPIC_EXTERNAL_TRIP_META);
    }

    @Override
    public void dpiArriving(DPIArriving da) {
        ConsumerFrame.getInstance().appendInformationMessage("DPI arriving", da.toString(), MQTTEngine.TOPIC_DPI_ARRIVING);
    }

    @Override
    public void eiAudio(EIAudio eiAudio) {
        // Both constructors publish EIAudio messages on the same topic that this handler displays.
        ConsumerFrame.getInstance().appendInformationMessage("EI Audio", eiAudio.toString(), MQTTEngine.TOPIC_EI_AUDIO);
    }
}
