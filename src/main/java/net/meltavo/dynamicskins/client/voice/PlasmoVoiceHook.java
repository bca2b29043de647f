/*
 * Registers the voice listener addon with the voice library only when the mod with id
 * "plasmovoice" is loaded; otherwise nothing drives the talking state.
 */
package net.meltavo.dynamicskins.client.voice;

import net.fabricmc.loader.api.FabricLoader;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.plo.voice.api.client.PlasmoVoiceClient;

public final class PlasmoVoiceHook {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/PlasmoVoice");
    private static final String PLASMO_MOD_ID = "plasmovoice";

    private PlasmoVoiceHook() {}

    public static void tryRegister(ClientAvatarManager manager) {
        if (!FabricLoader.getInstance().isModLoaded(PLASMO_MOD_ID)) {
            LOGGER.info("Plasmo Voice not found — talking state disabled");
            return;
        }
        try {
            PlasmoVoiceListenerAddon addon = new PlasmoVoiceListenerAddon(manager);
            PlasmoVoiceClient.getAddonsLoader().load(addon);
            LOGGER.info("Plasmo Voice addon registered");
        } catch (Exception e) {
            LOGGER.error("Failed to register Plasmo Voice addon", e);
        }
    }
}
