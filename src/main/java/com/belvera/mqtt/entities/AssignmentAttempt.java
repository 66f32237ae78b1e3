/*
 * Holds one assignment attempt, a start time in epoch milliseconds plus vehicle and block
 * references, as read and written by MsgParser.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class AssignmentAttempt {

    private long fromDateTime;
    private String vehicleRef;
    private String blockRef;

    public AssignmentAttempt(long fromDateTime, String vehicleRef, String blockRef) {
        this.fromDateTime = fromDateTime;
        this.vehicleRef = vehicleRef;
        this.blockRef = blockRef;
    }

    @Override
    public String toString() {
        // Starts with a newline and puts one labelled field per line. fromDateTime is shown as a
        // local-time Date string, not as the raw number.
        String data = "\nfromDateTime: "+new Date(fromDateTime).toString()+",\n" +
                "vehicleRef: "+vehicleRef+",\n" +
                "blockRef: "+blockRef+"";
        return data;
    }

    public long getFromDateTime() {
        return fromDateTime;
    }

    public String getVehicleRef() {
        return vehicleRef;
    }

    public void setVehicleRef(String vehicleRef) {
        this.vehicleRef = vehicleRef;
    }

    public String getBlockRef() {
        return blockRef;
    }
}
