package su.plo.voice.api.addon;

/** Stand-in for Plasmo Voice's AddonLoaderScope. Not Plasmo Voice's real code. */
public enum AddonLoaderScope { CLIENT }
