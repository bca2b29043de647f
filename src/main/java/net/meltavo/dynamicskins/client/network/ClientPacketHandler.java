/*
 * Registers the four receivers that feed server-to-client avatar packets into ClientAvatarManager.
 * Each receiver decodes its packet as it arrives and then passes the decoded value to
 * client.execute, so the manager's state is updated on the client's main thread. The metadata and
 * chunk packets are decoded inside try blocks, so a RuntimeException from a bad buffer is logged
 * and that packet is dropped instead of propagating.
 */
package net.meltavo.dynamicskins.client.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarRemovedPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_UploadResultPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientPacketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/ClientPacketHandler");

    private ClientPacketHandler() {
    }

    public static void register(ClientAvatarManager manager) {
        ClientPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.S2C_AVATAR_META,
                (client, handler, buf, responseSender) -> {
                    S2C_AvatarMetaPacket packet;
                    try {
                        packet = S2C_AvatarMetaPacket.read(buf);
                    } catch (RuntimeException invalid) {
                        LOGGER.warn("Rejected malformed avatar metadata from server");
                        return;
                    }
                    // The packet is turned into AvatarMeta here and stamped with the local receive
                    // time instead of a time sent by the server.
                    AvatarMeta meta = new AvatarMeta(
                            packet.uuid(),
                            packet.version(),
                            packet.idleHash(),
                            packet.talkHash(),
                            packet.width(),
                            packet.height(),
                            System.currentTimeMillis(),
                            packet.slim(),
                            packet.active());
                    client.execute(() -> {
                        manager.onMetaReceived(meta);
                        manager.setSlim(meta.uuid(), meta.slim());
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.S2C_UPLOAD_RESULT,
                (client, handler, buf, responseSender) -> {
                    S2C_UploadResultPacket packet = S2C_UploadResultPacket.read(buf);
                    client.execute(() -> manager.onUploadResult(packet.success(), packet.message()));
                });

        ClientPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.S2C_AVATAR_CHUNK,
                (client, handler, buf, responseSender) -> {
                    try {
                        // The packet is fully read at this point, and only the decoded object is
                        // captured by the scheduled task.
                        S2C_AvatarChunkPacket packet = S2C_AvatarChunkPacket.read(buf);
                        client.execute(() -> manager.onChunkReceived(packet));
                    } catch (RuntimeException invalid) {
                        LOGGER.warn("Rejected malformed avatar chunk from server");
                    }
                });

        ClientPlayNetworking.registerGlobalReceiver(DynamicSkinsPackets.S2C_AVATAR_REMOVED,
                (client, handler, buf, responseSender) -> {
                    S2C_AvatarRemovedPacket packet = S2C_AvatarRemovedPacket.read(buf);
                    // onAvatarRemoved clears cached chunks, images, flags and textures for this
                    // UUID.
                    client.execute(() -> manager.onAvatarRemoved(packet.uuid()));
                });

        LOGGER.info("Client packet handlers registered");
    }
}
