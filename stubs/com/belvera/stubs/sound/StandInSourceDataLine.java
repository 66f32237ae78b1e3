/*
 * Stand-in for a sound card's output line (a device this machine lacks): takes 16-bit signed PCM,
 * blocks in write() for as long as a real line would take to play the bytes, offers a PAN control on stereo lines,
 * and prints the format and duration it played when it is drained or stopped.
 */
package com.belvera.stubs.sound;

import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class StandInSourceDataLine implements SourceDataLine {

    private final DataLine.Info info;
    private final FloatControl pan = new FloatControl(FloatControl.Type.PAN, -1f, 1f, 1f / 64, AudioSystem.NOT_SPECIFIED, 0f, "") {
    };
    private AudioFormat format;
    private int bufferSize;
    private boolean open = false;
    private boolean running = false;
    private long startNanos;
    private long bytesSinceStart;
    private long bytesNotReported;
    private long framesWritten;

    StandInSourceDataLine(DataLine.Info info) {
        this.info = info;
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!info.isFormatSupported(format)) {
            throw new LineUnavailableException("Format not supported: " + format);
        }
        this.format = format;
        this.bufferSize = bufferSize > 0 ? bufferSize : bytesPerSecond() / 2;
        open = true;
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(new AudioFormat(44100f, 16, 2, true, false));
    }

    private int bytesPerSecond() {
        return (int) (format.getFrameRate() * format.getFrameSize());
    }

    // Blocks until the bytes would have been played; returns early (with what was taken) when stopped or closed
    @Override
    public synchronized int write(byte[] b, int off, int len) {
        // Nothing is taken and 0 comes back at once unless the line is open and started, whereas a
        // JDK line buffers bytes written before start.
        if (!open || !running) {
            return 0;
        }
        // A JDK line throws IllegalArgumentException for a len that is not a whole number of
        // frames, but this one drops the partial frame and returns the shorter count.
        len -= len % format.getFrameSize();
        bytesSinceStart += len;
        bytesNotReported += len;
        framesWritten += len / format.getFrameSize();
        long until = startNanos + bytesSinceStart * 1000000000L / bytesPerSecond();
        try {
            for (long left = until - System.nanoTime(); running && left > 0; left = until - System.nanoTime()) {
                wait(left / 1000000, (int) (left % 1000000));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }

    private void report(String how) {
        if (bytesNotReported > 0) {
            double seconds = (double) bytesNotReported / bytesPerSecond();
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Stand-in sound card " + how + ": played "
                    + String.format("%.2f", seconds) + " s of " + format + ", pan " + pan.getValue());
            bytesNotReported = 0;
        }
    }

    @Override
    public synchronized void drain() {
        // Returns at once, where a JDK line blocks until its queued data has played; this line
        // queues nothing.
        report("drained");
    }

    @Override
    public synchronized void flush() {
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            running = true;
            startNanos = System.nanoTime();
            bytesSinceStart = 0;
        }
    }

    @Override
    public synchronized void stop() {
        running = false;
        notifyAll();
        if (open) {
            report("stopped");
        }
    }

    @Override
    public synchronized void close() {
        stop();
        open = false;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int available() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return (int) framesWritten;
    }

    @Override
    public long getLongFramePosition() {
        return framesWritten;
    }

    @Override
    public long getMicrosecondPosition() {
        return format == null ? 0 : (long) (framesWritten * 1000000L / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public Control[] getControls() {
        return isControlSupported(FloatControl.Type.PAN) ? new Control[]{pan} : new Control[0];
    }

    // As the JDK's own lines: PAN on a stereo line, none on a mono line
    @Override
    public boolean isControlSupported(Control.Type control) {
        return control == FloatControl.Type.PAN && format != null && format.getChannels() == 2;
    }

    @Override
    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) {
            throw new IllegalArgumentException("Control not supported: " + control);
        }
        return pan;
    }

    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
