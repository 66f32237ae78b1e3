/*
 * Pairs an arrival event time in epoch milliseconds with texts per language. getText hands out the
 * stored map itself, and toString prints it in HashMap's unordered {key=value} form.
 */
package com.belvera.mqtt.entities;

import java.util.Date;
import java.util.HashMap;

public class DPIArriving {

    private long timestamp;
    private HashMap<String, String> text; //language -> text

    public DPIArriving(long timestamp, HashMap<String, String> text) {
        this.timestamp = timestamp;
        this.text = text;
    }

    @Override
    public String toString() {
        String data = "\neventTimestamp: "+new Date(timestamp).toString()+",\n" +
                "text: "+text+"";
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public HashMap<String, String> getText() {
        return text;
    }
}
