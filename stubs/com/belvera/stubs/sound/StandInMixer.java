/*
 * Stand-in for a sound card (a device this machine lacks): the one mixer of StandInMixerProvider.
 * Its SourceDataLines are StandInSourceDataLine; it supports them only when no other mixer does.
 */
package com.belvera.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class StandInMixer implements Mixer {

    private static StandInMixer theInstance;

    private final Mixer.Info info = new Mixer.Info("Stand-in sound card", "belvera stubs", "Plays nothing, logs what it was given", "1.0") {
    };

    private final DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, new AudioFormat[]{
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    public static synchronized StandInMixer getInstance() {
        if (theInstance == null) {
            theInstance = new StandInMixer();
        }
        return theInstance;
    }

    private StandInMixer() {
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[]{lineInfo};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[]{lineInfo} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    // A real card that supports the line always wins
    @Override
    public boolean isLineSupported(Line.Info info) {
        if (!info.matches(lineInfo)) {
            return false;
        }
        for (Mixer.Info other : AudioSystem.getMixerInfo()) {
            if (other != this.info && AudioSystem.getMixer(other).isLineSupported(info)) {
                return false;
            }
        }
        return true;
    }

    // Chosen by index (playOnSpecificSoundCard) it gives a line for any format it can take
    @Override
    public Line getLine(Line.Info info) {
        if (!info.matches(lineInfo)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new StandInSourceDataLine(lineInfo);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return info.matches(lineInfo) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty, even after getLine has handed out lines, whereas a real Mixer lists its open
     * source lines.
     */
    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /**
     * Reports open even before open() and after close(), which do nothing here, whereas a real
     * Mixer returns false until it is opened.
     */
    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }

    /**
     * Listeners are dropped, so no OPEN or CLOSE LineEvents are ever sent, unlike on a real line.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
