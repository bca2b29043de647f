package su.plo.voice.api.client.audio.device;

import java.util.ArrayList;
import java.util.List;

import su.plo.voice.api.client.audio.filter.AudioFilter;
import su.plo.voice.api.client.audio.filter.AudioFilterContext;

/**
 * Stand-in for Plasmo Voice's InputDevice, a microphone: the host pushes captured buffers through
 * its enabled filters. Not Plasmo Voice's real code.
 */
public class InputDevice implements AudioDevice {
    private final List<AudioFilter> filters = new ArrayList<>();

    public void addFilter(AudioFilter filter) {
        filters.add(filter);
    }

    public void removeFilter(AudioFilter filter) {
        filters.remove(filter);
    }

    /** Host: one captured buffer passes through the enabled filters. */
    public short[] capture(short[] samples) {
        AudioFilterContext context = new AudioFilterContext();
        for (AudioFilter filter : List.copyOf(filters)) {
            if (filter.isEnabled()) samples = filter.process(context, samples);
        }
        return samples;
    }
}
