/*
 * Sets up the client side at startup. It builds the texture manager and the avatar manager that
 * depends on it, publishes that manager and a skin library rooted at gameDir/dynamicskins/library
 * through the static access class, and removes the old gameDir/dynamicskins/cache directory. It
 * then registers the packet handler, key binding, disconnect callback and voice hook, all sharing
 * the same avatar manager instance.
 */
package net.meltavo.dynamicskins.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.meltavo.dynamicskins.client.gui.AvatarEditorKeyBinding;
import net.meltavo.dynamicskins.client.library.LocalSkinLibrary;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;
import net.meltavo.dynamicskins.client.network.ClientPacketHandler;
import net.meltavo.dynamicskins.client.render.AvatarTextureManager;
import net.meltavo.dynamicskins.client.voice.PlasmoVoiceHook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point for DynamicSkins.
 */
public class DynamicSkinsClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/Client");

    @Override
    public void onInitializeClient() {
        LOGGER.info("DynamicSkins Client initializing...");

        AvatarTextureManager textureManager = new AvatarTextureManager();
        ClientAvatarManager clientManager = new ClientAvatarManager(textureManager);

        // Store instance for access by other client classes
        DynamicSkinsClientAccess.init(clientManager);
        // Must run before any call to DynamicSkinsClientAccess.getLibrary(), which returns null
        // until this field is set.
        DynamicSkinsClientAccess.initLibrary(new LocalSkinLibrary(
                FabricLoader.getInstance().getGameDir().resolve("dynamicskins").resolve("library")));
        LegacyCacheCleaner.deleteCache(FabricLoader.getInstance().getGameDir().resolve("dynamicskins").resolve("cache"));

        // Register S2C packet handler
        ClientPacketHandler.register(clientManager);

        // Register key bindings
        AvatarEditorKeyBinding.register();

        // Handle disconnection
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Runs on every disconnect from a server, so the manager is notified each time a
            // connection ends.
            clientManager.onDisconnect();
        });

        // Register PlasmoVoice hook if available
        PlasmoVoiceHook.tryRegister(clientManager);

        LOGGER.info("DynamicSkins Client ready");
    }
}
