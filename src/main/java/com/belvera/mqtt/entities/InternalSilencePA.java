/*
 * Fixed from/to pair of epoch-millisecond times. The constructor does not check that from precedes
 * to, and toString shows both as local dates.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class InternalSilencePA {

    private long from;
    private long to;

    public InternalSilencePA(long from, long to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        String data = "\nfrom: "+new Date(from).toString()+",\n" +
                "to: "+new Date(to).toString()+"";
        return data;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }
}
