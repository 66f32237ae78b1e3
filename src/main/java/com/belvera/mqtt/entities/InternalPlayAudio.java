/*
 * Asks for an audio file to be played on one output, chosen by the OUTPUT_CREW or OUTPUT_PA code.
 * The constructor accepts any int, and toString prints the bare number.
 */
package com.belvera.mqtt.entities;

public class InternalPlayAudio {

    public static final int OUTPUT_CREW = 0;
    public static final int OUTPUT_PA = 1;

    private String audioFile; //file name under ferry/res
    private int output;

    public InternalPlayAudio(String audioFile, int output) {
        this.audioFile = audioFile;
        this.output = output;
    }

    @Override
    public String toString() {
        String data = "\naudioFile: "+audioFile+",\n" +
                "output: "+output+"";
        return data;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public int getOutput() {
        return output;
    }
}
