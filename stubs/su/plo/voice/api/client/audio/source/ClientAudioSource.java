package su.plo.voice.api.client.audio.source;

/** Stand-in for Plasmo Voice's ClientAudioSource: whether the source is playing. Not Plasmo Voice's real code. */
public interface ClientAudioSource {
    boolean isActivated();
}
