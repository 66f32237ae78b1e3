/*
 * Carries only the vehicle journey id read by MsgParser.parseExternalTripMeta; the id is null when
 * that key held JSON null.
 */
package com.belvera.mqtt.entities;

public class ExternalTripMeta {

    private String vehicleJourneyId;

    public ExternalTripMeta(String vehicleJourneyId) {
        this.vehicleJourneyId = vehicleJourneyId;
    }

    @Override
    public String toString() {
        String data = "\nvehicleJourneyId: "+vehicleJourneyId+"";
        return data;
    }

    public String getVehicleJourneyId() {
        return vehicleJourneyId;
    }
}
