package su.plo.voice.api.client.event.audio.device;

import su.plo.voice.api.client.audio.device.AudioDevice;

/** Stand-in for Plasmo Voice's DeviceOpenEvent. Not Plasmo Voice's real code. */
public class DeviceOpenEvent {
    private final AudioDevice device;

    public DeviceOpenEvent(AudioDevice device) {
        this.device = device;
    }

    public AudioDevice getDevice() {
        return device;
    }
}
