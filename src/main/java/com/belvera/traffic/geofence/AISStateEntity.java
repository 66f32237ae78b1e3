package com.belvera.traffic.geofence;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Class used for keeping AIS vessel-traffic-state
 */
public class AISStateEntity {

    private String nameOfArea; // name of area
    private String nameOfOwner; // owner of area
    private String nameOfEvent; //Notification event name
    /**
     * Both are 0 until set, so an event that was never configured holds a window of 0 to 0.
     */
    private long start, end; //Start/End date for this event/NotificationSubscription
    /**
     * These are two separate flags, each changed only through its own setter. All four inside and
     * outside flags start false, so a new entity is neither inside nor outside.
     */
    private boolean inside, confirmInside; // Both booleans are used for traffic-state of AIS-Vessel
    private boolean lastPositionInside; // Used to see if last message from vessel said that it was inside or outside of area
    private boolean isInsideSet, isOutsideSet;
    private boolean outside, confirmOutside; // Same as Inside-booleans
    private long timeStamp; // last timestamp we heard from this vessel
    private long minTimeWithinArea; // Minimum time the vessel has to stay within the area
    private long minDelayValueDeparture;
    /**
     * For the speeds, typeOfShip and navStatus, -1 means not set. Any check must treat -1 apart
     * from a real value such as 0.
     */
    private int maxSpeed = -1, minSpeed = -1, currentSpeed = -1;
    private int typeOfShip = -1;
    private int navStatus = -1;
    private boolean signalLoss = false;
    private boolean speedMustBeZeroToStart;
    private boolean vesselHasArrivedAtBay = false;
    private boolean validTimeFrame;
    private int mmsiOfVessel;
    private String nameOfVessel;
    private LatLonPoint lastRecordedPosition;
    private int maxDriftDistance;
    private boolean denyDrifting;
    /**
     * Both ids stay 0 until a caller assigns them.
     */
    private long arrivalID = 0;
    private long arrivalSubID = 0;

    /**
     * Create the constructor. Lots of initial-working-values
     * 
     * @param mmsiOfVessel
     * @param nameOfVessel
     * @param nameOfArea
     * @param nameOfOwner
     * @param nameOfEvent 
     */
    public AISStateEntity(int mmsiOfVessel, String nameOfVessel, String nameOfArea, String nameOfOwner, String nameOfEvent) {
        // The constructor starts the entity in neither the inside nor the outside state, with a
        // 30000 hold time for both arrival and departure, drifting allowed and the time frame
        // valid. The MMSI and vessel name are set only here, since they have no setters.
        this.nameOfVessel = nameOfVessel;
        this.mmsiOfVessel = mmsiOfVessel;
        // Both minimum times start at 30000, which is 30 s when measured against the millisecond
        // timeStamp.
        minTimeWithinArea = 30000;
        minDelayValueDeparture = 30000;
        speedMustBeZeroToStart = false;
        this.nameOfEvent = nameOfEvent;
        this.nameOfOwner = nameOfOwner;
        this.nameOfArea = nameOfArea;
        // This starts false, so before any message the vessel counts as last seen outside.
        this.lastPositionInside = false;
        inside = false;
        confirmInside = false;
        outside = false;
        confirmOutside = false;
        isInsideSet = false;
        isOutsideSet = false;
        // This starts at creation time, so a new entity counts as just heard from rather than
        // silent since the epoch.
        timeStamp = System.currentTimeMillis();
        start = 0;
        end = 0;
        // The drift limit defaults to 1000000, but denyDrifting starts false, so drifting is
        // allowed until a caller turns the check on.
        maxDriftDistance = 1000000;
        denyDrifting = false;
        // This starts at 0,0 instead of null, so the getter has a point before the first report. A
        // distance measured from it before the first real position is not a real movement.
        lastRecordedPosition = new LatLonPoint.Double(0, 0);
        // This is true by default, so the entity counts as inside its time frame until a caller
        // clears it.
        validTimeFrame = true;
    }

    /**
     *
     * @return name of area
     */
    public String getNameOfArea() {
        return nameOfArea;
    }

    public void setNameOfArea(String nameOfArea) {
        this.nameOfArea = nameOfArea;
    }

    /**
     *
     * @return area-owner name
     */
    public String getNameOfOwner() {
        return nameOfOwner;
    }

    public void setNameOfOwner(String nameOfOwner) {
        this.nameOfOwner = nameOfOwner;
    }

    /**
     *
     * @return name of the notification event
     */
    public String getNameOfEvent() {
        return nameOfEvent;
    }

    public void setNameOfEvent(String nameOfEvent) {
        this.nameOfEvent = nameOfEvent;
    }

    /**
     * Keep track of this nofification event start-time
     *
     * @return time
     */
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * Keep tack of notification-event end-time
     *
     * @return
     */
    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Keep track of whether vessel is inside or not
     *
     * @return
     */
    public boolean isInside() {
        return inside;
    }

    /**
     * Set flag if vessel is inside or not
     *
     * @param inside
     */
    public void setInside(boolean inside) {
        this.inside = inside;
    }

    /**
     * Another flag for keeping track of if vessel is indeed confirmed inside or
     * not
     *
     * @return
     */
    public boolean isConfirmInside() {
        return confirmInside;
    }

    /**
     * Set another flag for keeping track of if vessel is indeed confirmed
     * inside or not
     *
     * @param confirmInside
     */
    public void setConfirmInside(boolean confirmInside) {
        this.confirmInside = confirmInside;
    }

    /**
     * Keep track of last info from vessel. Was last
     * position it gave us inside or outside?
     *
     * @return
     */
    public boolean isLastPositionInside() {
        return lastPositionInside;
    }

    /**
     * set info about last position vessel gave us, was it inside or outside?
     * True if it last informed us it was inside
     *
     * @param lastPositionInside
     */
    public void setLastPositionInside(boolean lastPositionInside) {
        this.lastPositionInside = lastPositionInside;
    }

    /**
     * Flag for keeping track of if this notification event considers this
     * vessel as inside a certain area
     *
     * @return
     */
    public boolean isIsInsideSet() {
        return isInsideSet;
    }

    /**
     * Set flag for keeping track of if this notification event considers this
     * vessel as inside a certain area
     *
     * @param isInsideSet
     */
    public void setIsInsideSet(boolean isInsideSet) {
        this.isInsideSet = isInsideSet;
    }

    /**
     * If vessel is outside, set flag though the details are handled by another
     * flag...
     *
     * @return
     */
    public boolean isOutside() {
        return outside;
    }

    public void setOutside(boolean outside) {
        this.outside = outside;
    }

    /**
     * confirm to this notification-subscription that the vessel is indeed
     * outside (if true)
     *
     * @return true if this vessel is outside
     */
    public boolean isConfirmOutside() {
        return confirmOutside;
    }

    public void setConfirmOutside(boolean confirmOutside) {
        this.confirmOutside = confirmOutside;
    }

    /**
     * True in this NotificationEvent wants to register this vessel as outside
     * @return
     */
    public boolean isIsOutsideSet() {
        return isOutsideSet;
    }

    public void setIsOutsideSet(boolean isOutsideSet) {
        this.isOutsideSet = isOutsideSet;
    }

    /**
     * Time of last position-input from vessel
     * @return the time stamp
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * set last time of position from vessel
     * @param timeStamp
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getMinTimeWithinArea() {
        return minTimeWithinArea;
    }

    public void setMinTimeWithinArea(long minTimeWithinArea) {
        this.minTimeWithinArea = minTimeWithinArea;
    }

    public long getMinDelayValueDeparture() {
        return minDelayValueDeparture;
    }

    public void setMinDelayValueDeparture(long minDelayValueDeparture) {
        this.minDelayValueDeparture = minDelayValueDeparture;
    }

    /**
     * Max allowed speed
     * @return
     */
    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * set maximum allowed speed
     * @param maxSpeed
     */
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * Minimum allowed speed
     * @return
     */
    public int getMinSpeed() {
        return minSpeed;
    }

    /**
     * set minimum allowed speed
     * @param minSpeed
     */
    public void setMinSpeed(int minSpeed) {
        this.minSpeed = minSpeed;
    }

    /**
     * See AISEntity for more details on type of ship
     * @return
     */
    public int getTypeOfShip() {
        return typeOfShip;
    }

    public void setTypeOfShip(int typeOfShip) {
        this.typeOfShip = typeOfShip;
    }

    public int getNavStatus() {
        return navStatus;
    }

    public void setNavStatus(int navStatus) {
        this.navStatus = navStatus;
    }

    /**
     * 
     * @return true if this flag has signal loss from this vessel
     */
    public boolean isSignalLoss() {
        return signalLoss;
    }

    public void setSignalLoss(boolean signalLoss) {
        this.signalLoss = signalLoss;
    }

    /**
     *
     * @return last recorded speed from this vessel
     */
    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    /**
     * true if vessel must have zero speed 
     * @return
     */
    public boolean isSpeedMustBeZeroToStart() {
        return speedMustBeZeroToStart;
    }

    public void setSpeedMustBeZeroToStart(boolean speedMustBeZeroToStart) {
        this.speedMustBeZeroToStart = speedMustBeZeroToStart;
    }

    /**
     * True if vessel has arrived at the bay
     * @return
     */
    public boolean isVesselHasArrivedAtBay() {
        return vesselHasArrivedAtBay;
    }

    public void setVesselHasArrivedAtBay(boolean vesselHasArrivedAtBay) {
        this.vesselHasArrivedAtBay = vesselHasArrivedAtBay;
    }

    /**
     * MMSI of vessel
     * @return
     */
    public int getMmsiOfVessel() {
        return mmsiOfVessel;
    }

    public String getNameOfVessel() {
        return nameOfVessel;
    }

    public LatLonPoint getLastRecordedPosition() {
        return lastRecordedPosition;
    }

    public void setLastRecordedPosition(LatLonPoint lastRecordedPosition) {
        // This stores the reference it is given, so later changes to that same point object show
        // up here.
        this.lastRecordedPosition = lastRecordedPosition;
    }

    public int getMaxDriftDistance() {
        return maxDriftDistance;
    }

    /**
     * Set maximum allowed drift-distance in this area
     * @param maxDriftDistance
     */
    public void setMaxDriftDistance(int maxDriftDistance) {
        this.maxDriftDistance = maxDriftDistance;
    }

    /**
     * True if drifting is not allowed
     * @return
     */
    public boolean isDenyDrifting() {
        return denyDrifting;
    }

    /**
     * Set if drifting is allowed or not
     * @param denyDrifting
     */
    public void setDenyDrifting(boolean denyDrifting) {
        this.denyDrifting = denyDrifting;
    }

    /**
     * 
     * @return id for this NotificationSubscription
     */
    public long getArrivalID() {
        return arrivalID;
    }

    public void setArrivalID(long arrivalID) {
        this.arrivalID = arrivalID;
    }

    /**
     * True if current timestamp is inside this alarm-notification-subscriptions timeframe
     * @return
     */
    public boolean isValidTimeFrame() {
        return validTimeFrame;
    }

    public void setValidTimeFrame(boolean validTimeFrame) {
        this.validTimeFrame = validTimeFrame;
    }

    /**
     * 
     * @return id for this "Arriving/Departing" -object
     */
    public long getArrivalSubID() {
        return arrivalSubID;
    }

    /**
     * set the Arrivalsub id for this Arriving/Departing -object
     * @param arrivalSubID
     */
    public void setArrivalSubID(long arrivalSubID) {
        this.arrivalSubID = arrivalSubID;
    }
}
