/*
 * Holds a name and an event time in epoch milliseconds, fixed after construction. MsgParser uses
 * the same name/eventTimestamp JSON shape for it as for the last-visited zone types.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class InternalLeftQuay {

    private String name;
    private long timestamp;

    public InternalLeftQuay(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        String data = "\nname: "+name+",\n" +
                "eventTimestamp: "+new Date(timestamp).toString()+"";
        return data;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
