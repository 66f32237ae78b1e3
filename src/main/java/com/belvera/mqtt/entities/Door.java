/*
 * Door open state plus event time, filled through setters after the no-argument constructor. Until
 * they are set, open is false and timestamp is 0, which toString prints as the epoch start.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class Door {

    private boolean open;
    private long timestamp;

    public Door() {
    }

    @Override
    public String toString() {
        String data = "\nopen: "+open+",\n" +
                "eventTimestamp: "+new Date(timestamp).toString()+"";
        return data;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
