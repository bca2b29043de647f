package su.plo.voice.api.client.audio.filter;

/** Stand-in for Plasmo Voice's AudioFilter. Not Plasmo Voice's real code. */
public interface AudioFilter {
    String getName();

    short[] process(AudioFilterContext context, short[] samples);

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
