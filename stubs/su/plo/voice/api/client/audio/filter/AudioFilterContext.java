package su.plo.voice.api.client.audio.filter;

/** Stand-in for Plasmo Voice's AudioFilterContext: a plain type. Not Plasmo Voice's real code. */
public class AudioFilterContext {
}
