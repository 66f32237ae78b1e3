/*
 * Holds one audio message: three epoch-millisecond times, an id, and the list of AudioInfo
 * entries. MsgParser.parseEIAudio builds it and fromEIAudio writes it back. Fields are set once in
 * the constructor, and getAudio returns the stored list itself.
 */
package com.belvera.mqtt.entities;

import java.util.ArrayList;
import java.util.Date;

public class EIAudio {

    private long timestamp;
    private long expiresAt;
    private long playAt;
    private String id;
    private ArrayList<AudioInfo> audio;

    public EIAudio(long timestamp, long expiresAt, long playAt, String id, ArrayList<AudioInfo> audio) {
        this.timestamp = timestamp;
        this.expiresAt = expiresAt;
        this.playAt = playAt;
        this.id = id;
        this.audio = audio;
    }

    @Override
    public String toString() {
        // Each AudioInfo becomes one indented line. Content is reduced to its character count, 0
        // when absent, while an absent encoding or contentURL prints as null.
        String audioData = "";
        for (AudioInfo ai : audio) {
            audioData += "\n  {encoding: "+ai.getEncoding().orElse(null)+", content: "+ai.getContent().map(String::length).orElse(0)+" chars, " +
                    "contentURL: "+ai.getContentURL().orElse(null)+", output: "+ai.getOutput()+", volume: "+ai.getVolume()+"}";
        }
        String data = "\neventTimestamp: "+new Date(timestamp).toString()+",\n" +
                "expiresAt: "+new Date(expiresAt).toString()+",\n" +
                "playAt: "+new Date(playAt).toString()+",\n" +
                "id: "+id+",\n" +
                "audio: "+audioData+"";
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getPlayAt() {
        return playAt;
    }

    public String getId() {
        return id;
    }

    public ArrayList<AudioInfo> getAudio() {
        return audio;
    }
}
