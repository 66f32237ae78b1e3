package com.belvera.traffic.notificationclient;

/**
 * Result of a coverage ping at a position: share (0-100 %) of the pings that
 * got an answer.
 */
public class PingResult {

    private float lat;
    private float lon;
    private long timeStamp;
    private int result;

    public PingResult(float lat, float lon, long timeStamp, int result) {
        this.lat = lat;
        this.lon = lon;
        this.timeStamp = timeStamp;
        this.result = result;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getResult() {
        return result;
    }
}
