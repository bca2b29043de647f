package su.plo.voice.api.addon;

/** Stand-in for Plasmo Voice's AddonInitializer. Not Plasmo Voice's real code. */
public interface AddonInitializer {
    void onAddonInitialize();
}
