package su.plo.voice.api.client;

import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.client.audio.source.ClientSourceManager;
import su.plo.voice.api.event.EventBus;

/** Stand-in for Plasmo Voice's client API: the host's one voice client. Not Plasmo Voice's real code. */
public final class PlasmoVoiceClient {
    private static PlasmoVoiceClient instance = new PlasmoVoiceClient();

    private final AddonsLoader addonsLoader = new AddonsLoader(this);
    private final EventBus eventBus = new EventBus();
    private final ClientSourceManager sourceManager = new ClientSourceManager();

    private PlasmoVoiceClient() {}

    public static AddonsLoader getAddonsLoader() {
        return instance.addonsLoader;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ClientSourceManager getSourceManager() {
        return sourceManager;
    }

    /** Host: the voice client. */
    public static PlasmoVoiceClient get() {
        return instance;
    }

    /** Host: a fresh voice client. */
    public static void reset() {
        instance = new PlasmoVoiceClient();
    }
}
