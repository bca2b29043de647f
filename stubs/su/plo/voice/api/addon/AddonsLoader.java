package su.plo.voice.api.addon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import su.plo.voice.api.client.PlasmoVoiceClient;

/**
 * Stand-in for Plasmo Voice's addons loader: puts the voice client into the addon's
 * {@link InjectPlasmoVoice} fields, then initializes it. Not Plasmo Voice's real code.
 */
public final class AddonsLoader {
    private final PlasmoVoiceClient voiceClient;
    private final List<Object> loaded = new ArrayList<>();

    public AddonsLoader(PlasmoVoiceClient voiceClient) {
        this.voiceClient = voiceClient;
    }

    public void load(Object addon) {
        try {
            for (Field field : addon.getClass().getDeclaredFields()) {
                if (!field.isAnnotationPresent(InjectPlasmoVoice.class)) continue;
                field.setAccessible(true);
                field.set(addon, voiceClient);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot inject into " + addon, e);
        }
        loaded.add(addon);
        if (addon instanceof AddonInitializer initializer) initializer.onAddonInitialize();
    }

    /** Host: the addons loaded so far. */
    public List<Object> loaded() {
        return loaded;
    }
}
