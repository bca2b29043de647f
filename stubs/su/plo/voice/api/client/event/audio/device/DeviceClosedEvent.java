package su.plo.voice.api.client.event.audio.device;

import su.plo.voice.api.client.audio.device.AudioDevice;

/** Stand-in for Plasmo Voice's DeviceClosedEvent. Not Plasmo Voice's real code. */
public class DeviceClosedEvent {
    private final AudioDevice device;

    public DeviceClosedEvent(AudioDevice device) {
        this.device = device;
    }

    public AudioDevice getDevice() {
        return device;
    }
}
