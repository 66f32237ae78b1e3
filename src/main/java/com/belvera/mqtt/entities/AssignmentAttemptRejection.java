/*
 * Holds a rejected assignment attempt: its start time in epoch milliseconds, the block reference,
 * the result and the error text. All are set once in the constructor and only read afterwards.
 */
package com.belvera.mqtt.entities;

import java.util.Date;

public class AssignmentAttemptRejection {

    private long fromDateTime;
    private String blockRef;
    private String result;
    private String errorText;

    public AssignmentAttemptRejection(long fromDateTime, String blockRef, String result, String errorText) {
        this.fromDateTime = fromDateTime;
        this.blockRef = blockRef;
        this.result = result;
        this.errorText = errorText;
    }

    @Override
    public String toString() {
        // Same layout as AssignmentAttempt.toString: a leading newline, one labelled field per
        // line, and the time as a local Date string.
        String data = "\nfromDateTime: "+new Date(fromDateTime).toString()+",\n" +
                "blockRef: "+blockRef+",\n" +
                "result: "+result+",\n" +
                "errorText: "+errorText+"";
        return data;
    }

    public long getFromDateTime() {
        return fromDateTime;
    }

    public String getBlockRef() {
        return blockRef;
    }

    public String getResult() {
        return result;
    }

    public String getErrorText() {
        return errorText;
    }
}
