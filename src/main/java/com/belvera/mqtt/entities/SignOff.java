/*
 * Holds a sign-off event made up of vehicle number, journey id, block id and event time. toString
 * prints each of these on its own line.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class SignOff {

    private String vehicleNumber;
    private String vehicleJourneyId;
    private String blockId;
    /**
     * This is a boxed Long. A null value is unboxed inside new Date in toString and throws
     * NullPointerException.
     */
    private Long timestamp;

    /**
     * The timestamp is the first constructor argument even though the field is declared last.
     */
    public SignOff(Long timestamp, String vehicleNumber, String vehicleJourneyId, String blockId) {
        this.timestamp = timestamp;
        this.vehicleNumber = vehicleNumber;
        this.vehicleJourneyId = vehicleJourneyId;
        this.blockId = blockId;
    }

    @Override
    public String toString() {
        String data = "\nvehicleNumber: "+vehicleNumber+",\n" +
                "vehicleJourneyId: "+vehicleJourneyId+",\n" +
                "blockId: "+blockId+",\n" +
                "eventTimestamp: "+new Date(timestamp).toString()+"";
        return data;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getVehicleJourneyId() {
        return vehicleJourneyId;
    }

    public String getBlockId() {
        return blockId;
    }
}
