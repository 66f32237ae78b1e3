/*
 * Fixed holder of one notification text, which may be null.
 */
package com.belvera.mqtt.entities;

public class Notification {

    private String text;

    public Notification(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        String data = "\ntext: "+text+"";
        return data;
    }

    public String getText() {
        return text;
    }
}
