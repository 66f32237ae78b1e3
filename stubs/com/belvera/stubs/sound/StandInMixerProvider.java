/*
 * Stand-in for a sound card (a device this machine lacks): a javax.sound MixerProvider with one mixer
 * whose SourceDataLine takes 16-bit signed PCM at the real-time pace of its format and prints what it played.
 * It offers its lines only when no other mixer supports them, so a real card always wins.
 */
package com.belvera.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{StandInMixer.getInstance().getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == StandInMixer.getInstance().getMixerInfo()) {
            return StandInMixer.getInstance();
        }
        throw new IllegalArgumentException("Mixer not supported by this provider: " + info);
    }
}
