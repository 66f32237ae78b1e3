/*
 * Fixed wrapper around a single video file name, read from and written to the file key.
 */
package com.belvera.mqtt.entities;

public class InternalPlayVideo {

    private String file;

    public InternalPlayVideo(String file) {
        this.file = file;
    }

    @Override
    public String toString() {
        String data = "\nfile: "+file+"";
        return data;
    }

    public String getFile() {
        return file;
    }
}
