/*
 * Measures how loud each buffer of captured audio is and reports it to a callback, passing the
 * samples through unchanged. process computes the root-mean-square of the 16-bit samples, scales
 * it to the range 0 to 1 and hands it to the DoubleConsumer given at construction.
 */
package net.meltavo.dynamicskins.client.voice;

import java.util.function.DoubleConsumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.plo.voice.api.client.audio.filter.AudioFilter;
import su.plo.voice.api.client.audio.filter.AudioFilterContext;

public class LoudnessAudioFilter implements AudioFilter {

    static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/Loudness");

    private final DoubleConsumer onLoudnessUpdate;

    private boolean enabled = true;

    public LoudnessAudioFilter(final DoubleConsumer onLoudnessUpdate) {
        this.onLoudnessUpdate = onLoudnessUpdate;
    }

    @Override
    @NotNull
    public String getName() {
        return "dynamicskins-loudness";
    }

    @Override
    public short[] process(@NotNull final AudioFilterContext context, final short[] samples) {
        // Empty buffers report nothing, which also avoids dividing by zero.
        if (samples.length > 0) {
            double sumSquares = 0.0;
            for (short s : samples) sumSquares += (double) s * s;
            final double rms = Math.sqrt(sumSquares / samples.length);

            // Scale by 32767 and clamp: samples [1000, -1000] give an RMS of 1000 and about
            // 0.0305, while a buffer of all -32768 would give just over 1.0 without the clamp.
            final double normalized = Math.min(1.0, rms / Short.MAX_VALUE);
            onLoudnessUpdate.accept(normalized);
        }

        return samples;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
