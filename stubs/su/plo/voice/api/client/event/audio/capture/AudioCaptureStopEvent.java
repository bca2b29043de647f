package su.plo.voice.api.client.event.audio.capture;

import su.plo.voice.api.client.audio.capture.AudioCapture;

/** Stand-in for Plasmo Voice's AudioCaptureStopEvent. Not Plasmo Voice's real code. */
public class AudioCaptureStopEvent {
    private final AudioCapture capture;

    public AudioCaptureStopEvent(AudioCapture capture) {
        this.capture = capture;
    }

    public AudioCapture getCapture() {
        return capture;
    }
}
