/*
 * Sets up the server side. One LocalAvatarStorage rooted at the game directory is shared by every
 * ServerAvatarManager. A new manager is attached to ServerPacketHandler when a server starts and
 * detached when it stops. Join, disconnect and entity-tracking events go to whatever manager
 * ServerPacketHandler.active() returns at that moment.
 */
package net.meltavo.dynamicskins.common;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.meltavo.dynamicskins.server.manager.ServerAvatarManager;
import net.meltavo.dynamicskins.server.manager.ServerPacketHandler;
import net.meltavo.dynamicskins.server.storage.AvatarStorage;
import net.meltavo.dynamicskins.server.storage.LocalAvatarStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod entry point. Wires the server avatar side on startup.
 */
public final class DynamicSkins implements ModInitializer {

    public static final String MOD_ID = "dynamicskins";
    public static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins");

    @Override
    public void onInitialize() {
        AvatarStorage storage = new LocalAvatarStorage(FabricLoader.getInstance().getGameDir());

        // Called once at mod init, apart from any server start.
        ServerPacketHandler.register();

        // --- Server lifecycle ---
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                ServerPacketHandler.attach(new ServerAvatarManager(server, storage))
        );
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
                ServerPacketHandler.detach()
        );

        // --- Player join/disconnect ---
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A null manager, as before a server start or after it stops, makes the event a no-op.
            ServerAvatarManager mgr = ServerPacketHandler.active();
            if (mgr != null) mgr.handlePlayerJoin(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerAvatarManager mgr = ServerPacketHandler.active();
            // Disconnect passes only the UUID from method_5667(), while join passes the
            // field_14140 object itself.
            if (mgr != null) mgr.handleDisconnect(handler.field_14140.method_5667());
        });

        // --- Entity tracking ---
        EntityTrackingEvents.START_TRACKING.register((tracked, viewer) -> {
            ServerAvatarManager mgr = ServerPacketHandler.active();
            // The callback gives (tracked, viewer) but the manager takes (viewer, tracked), so the
            // arguments are swapped here.
            if (mgr != null) mgr.handleStartTracking(viewer, tracked);
        });
        EntityTrackingEvents.STOP_TRACKING.register((tracked, viewer) -> {
            ServerAvatarManager mgr = ServerPacketHandler.active();
            if (mgr != null) mgr.handleStopTracking(viewer, tracked);
        });
    }
}
