/*
 * Wraps the destination text carried under the destinationDisplay key; the text is null when the
 * payload held JSON null.
 */
package com.belvera.mqtt.entities;

public class CurrentDestinationDisplay {

    private String destinationDisplay;

    public CurrentDestinationDisplay(String destinationDisplay) {
        this.destinationDisplay = destinationDisplay;
    }

    @Override
    public String toString() {
        String data = "\ndestinationDisplay: "+destinationDisplay+"";
        return data;
    }

    public String getDestinationDisplay() {
        return destinationDisplay;
    }
}
