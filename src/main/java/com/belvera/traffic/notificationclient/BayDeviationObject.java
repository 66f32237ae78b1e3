/*
 * Immutable holder of three zone values and two warning values, set once through the constructor
 * and read through getters.
 */
package com.belvera.traffic.notificationclient;

public class BayDeviationObject {
    
    private float zone0, zone1, zone2, passWarning, crewWarning;
    
    /**
     * Arguments are taken in the order zone0, zone1, zone2, passWarning, crewWarning, each stored
     * in the field of the same name.
     */
    public BayDeviationObject(float zone0, float zone1, float zone2, float passWarning, float crewWarning) {
        this.zone0 = zone0;
        this.zone1 = zone1;
        this.zone2 = zone2;
        this.crewWarning = crewWarning;
        this.passWarning = passWarning;
    }

    public float getZone0() {
        return zone0;
    }

    public float getZone1() {
        return zone1;
    }

    public float getZone2() {
        return zone2;
    }

    public float getPassWarning() {
        return passWarning;
    }

    public float getCrewWarning() {
        return crewWarning;
    }
    
}
