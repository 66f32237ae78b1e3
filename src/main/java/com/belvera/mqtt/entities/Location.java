/*
 * Holds one position fix: coordinates, altitude, speed, heading, satellite quality figures and the
 * fix time, all set once in the constructor and read through getters. toString renders them as
 * labelled lines.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class Location {

    private double latitude; //[deg]
    private double longitude; //[deg]
    private double altitude; //[m]
    private double speedOverGround; //[m/s]
    private double heading; //[deg]
    private double hDop;
    private int signalQuality;
    private int numberOfSatellites;
    /**
     * Passed to new Date in toString, so it is read as milliseconds since the epoch.
     */
    private long fixDateTime;

    /**
     * The parameter order differs from the field order: signalQuality and numberOfSatellites come
     * before hDop. Callers that pass positional doubles and ints in field order will mix these
     * values up.
     */
    public Location(double latitude, double longitude, double altitude, double speedOverGround, double heading, int signalQuality, int numberOfSatellites, double hDop, long fixDateTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speedOverGround = speedOverGround;
        this.heading = heading;
        this.signalQuality = signalQuality;
        this.numberOfSatellites = numberOfSatellites;
        this.hDop = hDop;
        this.fixDateTime = fixDateTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getSpeedOverGround() {
        return speedOverGround;
    }

    public double getHeading() {
        return heading;
    }

    public int getSignalQuality() {
        return signalQuality;
    }

    public long getFixDateTime() {
        return fixDateTime;
    }

    public int getNumberOfSatellites() {
        return numberOfSatellites;
    }

    public double gethDop() {
        return hDop;
    }

    @Override
    public String toString() {
        // Several labels differ from the field names: latitude is printed as latitudeDegree,
        // longitude as longitudeDegree and heading as trackDegreeTrue. The fix time is formatted
        // by Date.toString in the JVM's default time zone.
        String data = "\nlatitudeDegree: "+latitude+",\n" +
                "longitudeDegree: "+longitude+",\n" +
                "altitude: "+altitude+",\n" +
                "fixDateTime: "+new Date(fixDateTime).toString()+",\n" +
                "speedOverGround: "+speedOverGround+",\n" +
                "trackDegreeTrue: "+heading+",\n" +
                "signalQuality: "+signalQuality+",\n" +
                "numberOfSatellites: "+numberOfSatellites+",\n" +
                "hdop: "+hDop+"";
        return data;
    }
}
