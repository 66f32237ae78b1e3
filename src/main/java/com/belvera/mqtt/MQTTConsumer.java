/*
 * Defines one callback per kind of MQTT message, each taking the message as an entity object from
 * the entities package. Test implements it and registers itself with MQTTEngine.setConsumer before
 * calling configureAndListen. Implementations must supply all twenty methods.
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
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.belvera.mqtt.entities.WeatherAtLocation;

public interface MQTTConsumer {
    public void locationReceived(Location msg);
    public void doorStateReceived(Door msg);
    public void currentDestinationDisplayReceived(CurrentDestinationDisplay msg);
    public void currentConnectionReceived(InternalCurrentConnection msg);
    public void lastVisitedManueverZoneReceived(InternalLastVisitedManueverZone msg);
    public void lastVisitedPassengerZoneReceived(InternalLastVisitedPassengerZone msg);
    public void silencePAReceived(InternalSilencePA msg);
    public void playAudioReceived(InternalPlayAudio msg);
    public void playVideoReceived(InternalPlayVideo msg);
    public void leftQuayReceived(InternalLeftQuay msg);
    public void weatherAtLocationReceived(WeatherAtLocation msg);
    public void notificationReceived(Notification msg);
    public void signOnReceived(SignOn msg);
    public void signOffReceived(SignOff msg);
    public void vesselStaticReceived(InternalVesselStatic msg);
    public void assignmentAttemptReceived(AssignmentAttempt msg);
    /**
     * This is the only callback that is also given a topic string. Test's implementation does not
     * use it and passes a fixed topic constant instead.
     */
    public void assignmentAttemptRejectionReceived(AssignmentAttemptRejection msg, String topic);
    public void externalTripMetaReceived(ExternalTripMeta msg);
    /**
     * These last two methods lack the "Received" suffix the other callbacks use, so search for
     * them by their bare names.
     */
    public void dpiArriving(DPIArriving msg);
    public void eiAudio(EIAudio msg);
}
