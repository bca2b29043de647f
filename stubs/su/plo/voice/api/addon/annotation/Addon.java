package su.plo.voice.api.addon.annotation;

import su.plo.voice.api.addon.AddonLoaderScope;

/** Stand-in for Plasmo Voice's @Addon. Not Plasmo Voice's real code. */
public @interface Addon {
    String id();

    String name();

    AddonLoaderScope scope();

    String version();

    String[] authors();
}
