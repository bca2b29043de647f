package su.plo.voice.api.client.audio.device;

/** Stand-in for Plasmo Voice's AudioDevice: a plain type. Not Plasmo Voice's real code. */
public interface AudioDevice {
}
