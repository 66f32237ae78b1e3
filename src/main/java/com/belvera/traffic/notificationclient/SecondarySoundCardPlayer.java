/*
 * Plays a sound file on a chosen sound card by passing it to DefaultSoundCardPlayer's
 * playOnSpecificSoundCard on the caller's own thread, and reports through isPlayingSound whether
 * such a call is running. One shared instance, made on the first getInstance call, holds that
 * flag.
 */
package com.belvera.traffic.notificationclient;

import java.util.Date;

/**
 * Plays crew audio on another sound card than the default one.
 */
public class SecondarySoundCardPlayer {

    private static SecondarySoundCardPlayer theInstance;
    private boolean isPlaying = false;

    public static SecondarySoundCardPlayer getInstance() {
        if (theInstance == null) {
            theInstance = new SecondarySoundCardPlayer();
        }
        return theInstance;
    }

    private SecondarySoundCardPlayer() {
    }

    public boolean isPlayingSound() {
        return this.isPlaying;
    }

    /**
     * Blocks until playback returns, and isPlayingSound reports true during that time.
     */
    public void playWithoutCreatingThread(String filename, int soundCardIndex) {
        isPlaying = true;
        try {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Playing on sound card " + soundCardIndex + "...");
            DefaultSoundCardPlayer.getInstance().playOnSpecificSoundCard(filename, soundCardIndex);
        } catch (Exception e) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Problem playing file "
                    + filename + " - " + e.getMessage());
        } catch (Error e) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Problem playing file "
                    + filename + " - " + e.getMessage());
        }
        // Reached after success and after any caught Exception or Error, so the flag goes back to
        // false either way.
        isPlaying = false;
    }
}
