/*
 * Receives the three client-to-server avatar channels, decodes each packet on the network thread
 * and queues the work for the server thread, where it reaches the attached ServerAvatarManager.
 * The manager lives in a static volatile field that attach sets and detach clears. Work is done
 * only after register has installed the receivers and attach has supplied a manager. A task that
 * runs while no manager is attached does nothing. Upload and slim packets that fail to decode are
 * logged and dropped before anything is queued.
 */
package net.meltavo.dynamicskins.server.manager;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.packet.C2S_DeleteAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_SetSlimPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_UploadAvatarPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerPacketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/ServerPacketHandler");

    /**
     * The manager of the running server; null while no server is started, and packets are then
     * ignored.
     */
    private static volatile ServerAvatarManager manager;

    private ServerPacketHandler() {
    }

    /**
     * Packets are read on the network thread; the manager's maps are single-threaded, so every
     * call into it is passed through server.execute.
     */
    public static void register() {
        // C2S_UploadAvatarPacket.read throws IllegalArgumentException for a negative chunk length
        // or one past the readable bytes. That exception, and any other RuntimeException, ends
        // this handler with a warning and queues nothing.
        ServerPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.C2S_UPLOAD_AVATAR,
                (server, player, handler, buf, responseSender) -> {
                    C2S_UploadAvatarPacket packet;
                    try {
                        packet = C2S_UploadAvatarPacket.read(buf);
                    } catch (RuntimeException invalid) {
                        LOGGER.warn("Rejected malformed avatar upload from {}", player.method_5667());
                        return;
                    }
                    // The task captures the decoded record rather than the buffer.
                    onServerThread(server, mgr -> mgr.handleUpload(player, packet));
                });

        ServerPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.C2S_DELETE_AVATAR,
                (server, player, handler, buf, responseSender) -> {
                    // The delete packet is read, but nothing from it is used, because handleDelete
                    // takes only the player.
                    C2S_DeleteAvatarPacket.read(buf);
                    onServerThread(server, mgr -> mgr.handleDelete(player));
                });

        ServerPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.C2S_SET_SLIM,
                (server, player, handler, buf, responseSender) -> {
                    C2S_SetSlimPacket packet;
                    try {
                        packet = C2S_SetSlimPacket.read(buf);
                    } catch (RuntimeException invalid) {
                        LOGGER.warn("Rejected malformed slim packet from {}", player.method_5667());
                        return;
                    }
                    // Only the slim flag of the decoded packet reaches the manager.
                    onServerThread(server, mgr -> mgr.handleSetSlim(player, packet.slim()));
                });

        LOGGER.info("Server packet handlers registered");
    }

    /**
     * The manager is read inside the queued task, not when the packet arrives. A detach between
     * arrival and execution therefore turns the task into a no-op instead of calling the old
     * manager.
     */
    private static void onServerThread(MinecraftServer server, Consumer<ServerAvatarManager> action) {
        server.execute(() -> {
            // Copying the volatile field into a local makes the null check and the call use the
            // same manager.
            ServerAvatarManager mgr = manager;
            if (mgr != null) action.accept(mgr);
        });
    }

    public static void attach(ServerAvatarManager serverManager) {
        // A second attach replaces the first manager without detaching it.
        manager = serverManager;
    }

    public static void detach() {
        manager = null;
    }

    /**
     * The attached manager, or null when no server is running.
     */
    public static ServerAvatarManager active() {
        return manager;
    }
}
