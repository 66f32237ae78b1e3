package com.belvera.mqtt.entities;

import java.util.Optional;

/**
 * Audio comes either inline as base64 content or from contentURL. The constructor does not check
 * that exactly one is set, or the range of volume. Values are stored as given.
 */
public class AudioInfo {

    private Optional<String> encoding; //The audio encoding
    private Optional<String> content; //Base64 encoded audio
    private Optional<String> contentURL; //Audio URL, get audio from URL
    private String output; //Defines which audio output should be used
    private double volume; //Output volume

    public AudioInfo(Optional<String> encoding, Optional<String> content, Optional<String> contentURL, String output, double volume) {
        this.encoding = encoding;
        this.content = content;
        this.contentURL = contentURL;
        this.output = output;
        this.volume = volume;
    }

    public Optional<String> getEncoding() {
        return encoding;
    }

    public Optional<String> getContent() {
        return content;
    }

    public Optional<String> getContentURL() {
        return contentURL;
    }

    public String getOutput() {
        return output;
    }

    public double getVolume() {
        return volume;
    }
}
