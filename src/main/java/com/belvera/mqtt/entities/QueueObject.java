/*
 * Pairs any message object with a topics array, keeping both references exactly as passed in.
 */
package com.belvera.mqtt.entities;

public class QueueObject {

    private Object msg;
    private String[] topics;

    public QueueObject(Object msg, String[] topics) {
        this.msg = msg;
        this.topics = topics;
    }

    public Object getMsg() {
        return msg;
    }

    public String[] getTopics() {
        return topics;
    }
}
