package su.plo.voice.api.client.event.audio.capture;

import su.plo.voice.api.client.audio.capture.AudioCapture;

/** Stand-in for Plasmo Voice's AudioCaptureInitializeEvent. Not Plasmo Voice's real code. */
public class AudioCaptureInitializeEvent {
    private final AudioCapture capture;

    public AudioCaptureInitializeEvent(AudioCapture capture) {
        this.capture = capture;
    }

    public AudioCapture getCapture() {
        return capture;
    }
}
