package su.plo.voice.api.client.audio.capture;

import java.util.Optional;

import su.plo.voice.api.client.audio.device.InputDevice;

/** Stand-in for Plasmo Voice's AudioCapture: the input device it captures from, if any. Not Plasmo Voice's real code. */
public class AudioCapture {
    private final InputDevice device;

    public AudioCapture(InputDevice device) {
        this.device = device;
    }

    public Optional<InputDevice> getDevice() {
        return Optional.ofNullable(device);
    }
}
