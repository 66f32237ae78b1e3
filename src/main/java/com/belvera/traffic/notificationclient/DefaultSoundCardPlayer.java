/*
 * Plays audio files through javax.sound lines from a lazily created single instance.
 * playWithoutCreatingThread sets the status flags around a blocking call to
 * playOnDefaultSoundCard. That method converts the file with getOutFormat, optionally pans, writes
 * the audio with stream and drains the line. While a PA (non-bridge) file plays, its line is kept
 * in paLine so that closePlayingSound, called from another thread, can stop it.
 * playOnSpecificSoundCard follows the same path on a mixer chosen by index.
 */
package com.belvera.traffic.notificationclient;

import java.io.File;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class DefaultSoundCardPlayer {

    private static DefaultSoundCardPlayer theInstance;
    /**
     * These flags are read through the getters while playback runs on another thread; isPlaying
     * covers both outputs at once.
     */
    private boolean isPlayingOnPA = false;
    private boolean isPlayingOnBridge = false;
    private boolean isPlaying = false;
    /**
     * Line now playing on the PA output, kept so closePlayingSound can stop it. It is null when
     * nothing plays there.
     */
    private SourceDataLine paLine;

    /**
     * Creates the single instance on the first call.
     */
    public static DefaultSoundCardPlayer getInstance() {
        if (theInstance == null) {
            theInstance = new DefaultSoundCardPlayer();
        }
        return theInstance;
    }

    private DefaultSoundCardPlayer() {
    }

    public boolean isPlayingSoundOnPA() {
        return this.isPlayingOnPA;
    }

    public boolean isPlayingSoundOnBridge() {
        return this.isPlayingOnBridge;
    }

    public boolean isPlayingSound() {
        return this.isPlaying;
    }

    /**
     * Stops the current PA line, if any. Bridge playback is never stored here and cannot be
     * stopped this way.
     */
    public void closePlayingSound() {
        try {
            if (paLine != null) {
                paLine.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays on the caller's thread and returns only when playback ends or fails. The flags are set
     * before and cleared after in every case, because both Exception and Error are caught and only
     * logged.
     */
    public void playWithoutCreatingThread(String filename, int pan, boolean isBridge) {

        if (isBridge) {
            isPlayingOnBridge = true;
        } else {
            isPlayingOnPA = true;
        }

        isPlaying = true;
        try {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Playing on default sound card...");
            playOnDefaultSoundCard(filename, pan, isBridge);
        } catch (Exception e) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Problem playing file "
                    + filename + " - " + e.getMessage());
        } catch (Error e) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Problem playing file "
                    + filename + " - " + e.getMessage());
        }

        if (isBridge) {
            isPlayingOnBridge = false;
        } else {
            isPlayingOnPA = false;
        }

        isPlaying = false;
    }

    /**
     * Decodes the file, converts it to the getOutFormat format and writes it to a line from the
     * default mixer, blocking until it is drained. A missing file only logs a warning.
     */
    public void playOnDefaultSoundCard(String filePath, int pan_in_percent, boolean isBridge) throws Exception {

        File file = new File(filePath);

        if (file.exists()) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                AudioFormat outFormat = getOutFormat(in.getFormat());
                Line.Info info = new DataLine.Info(SourceDataLine.class, outFormat);
                try (SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info)) {
                    if (line != null) {
                        if (!isBridge) {
                            this.paLine = line;
                        }

                        line.open(outFormat);
                        line.start();

                        // A value of 50 means centred, so the pan control is left untouched. Any
                        // other percent maps linearly onto the control's range: for -1.0..1.0, 25
                        // gives 25 * 2 / 100 - 1 = -0.5, 0 gives the minimum and 100 the maximum.
                        boolean pan = pan_in_percent != 50;
                        if (pan) {

                            if (line.isControlSupported(FloatControl.Type.PAN)) {
                                FloatControl pan_controller = (FloatControl) line.getControl(FloatControl.Type.PAN);
                                float value = (pan_in_percent * (pan_controller.getMaximum() - pan_controller.getMinimum()) / 100) + pan_controller.getMinimum();
                                pan_controller.setValue(value);
                                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " PAN control is supported, setting value " + pan_in_percent + "% (" + value + ")");
                            } else {
                                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Pan control type not supported");
                            }

                        }
                        // Blocks until the converted stream is exhausted; drain then waits for the
                        // buffered audio to finish before the line is stopped.
                        stream(AudioSystem.getAudioInputStream(outFormat, in), line);

                        line.drain();
                        line.stop();
                    }
                }

                // Cleared once the try block has closed the line.
                if (!isBridge) {
                    paLine = null;
                }
            }

        } else {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Cannot find file " + file.getName());
        }
    }

    /**
     * Same steps as the default player, but on the mixer at soundCardIndex in
     * AudioSystem.getMixerInfo(); an index outside that array throws. No pan is applied, no flags
     * are set and paLine is not set, so closePlayingSound cannot stop this playback.
     */
    public void playOnSpecificSoundCard(String filePath, int soundCardIndex) throws Exception {

        File file = new File(filePath);

        if (file.exists()) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                AudioFormat outFormat = getOutFormat(in.getFormat());
                Line.Info info = new DataLine.Info(SourceDataLine.class, outFormat);

                Mixer.Info[] arrMixerInfo = AudioSystem.getMixerInfo();
                Mixer.Info card = arrMixerInfo[soundCardIndex];

                Mixer m = AudioSystem.getMixer(card);

                try (SourceDataLine line = (SourceDataLine) m.getLine(info)) {

                    if (line != null) {
                        line.open(outFormat);
                        line.start();
                        stream(AudioSystem.getAudioInputStream(outFormat, in), line);
                        line.drain();
                        line.stop();
                    }
                }
            }

        } else {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Cannot find file " + file.getName());
        }
    }

    /**
     * Keeps the channel count and sample rate but forces signed 16-bit little-endian PCM. A frame
     * is 2 bytes per channel, so 44100 Hz stereo gives 4-byte frames at 44100 frames per second.
     */
    private AudioFormat getOutFormat(AudioFormat inFormat) {
        int ch = inFormat.getChannels();
        float rate = inFormat.getSampleRate();
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, ch, ch * 2, rate, false);
    }

    /**
     * Copies in chunks of up to 4096 bytes until read returns -1; the loop starts with n = 0, so
     * the first write sends nothing. Errors are printed and swallowed, so the caller still drains
     * and stops the line.
     */
    private void stream(AudioInputStream in, SourceDataLine line) {
        try {
            byte[] buffer = new byte[4096];
            for (int n = 0; n != -1; n = in.read(buffer, 0, buffer.length)) {
                line.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both target arrays need at least fileContent.length bytes, and the source length must be a
     * multiple of 4. For the frame at i = 4, bytes 4 and 5 go to left[4..5] and bytes 6 and 7 go
     * to right[6..7]; all other positions stay unchanged.
     */
    public void splitByteArray(byte[] fileContent, byte[] fileContentLeft, byte[] fileContentRight) {
        /* Each 4-byte frame: first 2 bytes go to the left array,
         * the next 2 bytes to the right array (same offsets).
         */

        for (int i = 0; i < fileContent.length;) {

            fileContentLeft[i] = fileContent[i];
            fileContentLeft[i + 1] = fileContent[i + 1];

            fileContentRight[i + 2] = fileContent[i + 2];
            fileContentRight[i + 3] = fileContent[i + 3];

            i += 4;
        }

    }
}
