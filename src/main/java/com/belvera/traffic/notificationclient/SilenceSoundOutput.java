/*
 * Silences output for a while: one background run stops the playing sound, sends a relay-close
 * command to the selected serial port, reports it in the settings window, waits the requested time
 * and then reports that the relays are free again. The inProcess flag of the shared instance
 * covers that whole window, so start refuses overlapping requests.
 */
package com.belvera.traffic.notificationclient;

import java.awt.Color;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class SilenceSoundOutput implements Runnable {

    private long timeFrame;

    private static SilenceSoundOutput theInstance;

    public static SilenceSoundOutput getInstance() {
        if (theInstance == null) {
            theInstance = new SilenceSoundOutput();
        }
        return theInstance;
    }

    /**
     * Synchronized, and sets inProcess before the thread starts, so a second call that arrives
     * before run begins still sees the flag and returns false instead of starting another thread.
     */
    public synchronized boolean start(long timeFrame) {
        if (!inProcess) {
            inProcess = true;
            this.timeFrame = timeFrame;
            new Thread(this).start();
            return true;
        }
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Process already running");
        return false;
    }

    private boolean inProcess = false;

    @Override
    public void run() {
        inProcess = true;
        DefaultSoundCardPlayer.getInstance().closePlayingSound();
        SerialPortSender.getInstance().dispatchSignal(Context.SELECTED_PA_SERIAL_PORT, "C0#C1#C2#C3#C4#C5#C6#C7#C8#");

        // run executes on its own thread, so the settings window is only updated through
        // invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SettingsFrame.getInstance().setInfoMsg("Close all relays sent on port " + Context.SELECTED_PA_SERIAL_PORT, 1, Color.RED);
            }
        });

        try {
            // timeFrame is in milliseconds; start(30000), for example, keeps the flag set for
            // about 30 seconds after the command is sent.
            Thread.sleep(timeFrame);
        } catch (InterruptedException ex) {
            Logger.getLogger(SilenceSoundOutput.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Silence thread ended");
        // Cleared before the final message is queued, so start accepts a new request from this
        // point on.
        inProcess = false;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SettingsFrame.getInstance().setInfoMsg("Relays are not longer locked", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
            }
        });
    }

    /**
     * @return the inProcess
     */
    public boolean isInProcess() {
        return inProcess;
    }
}
