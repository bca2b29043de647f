/*
 * Sets up one Forge network channel for avatar traffic. Three client-to-server messages go to
 * ServerPacketHandler, and four server-to-client messages are handled here by passing them to the
 * client-side manager. Both sides must register the same messages in the same order so that the
 * message ids match. Server code then uses sendTo or sendToTrackingAndSelf. Each client handler
 * moves its work onto the main game thread and skips it when there is no client manager.
 */
package net.meltavo.dynamicskins.common.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.meltavo.dynamicskins.common.network.packet.C2S_DeleteAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_SetSlimPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_UploadAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarRemovedPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_UploadResultPacket;
import net.meltavo.dynamicskins.server.manager.ServerPacketHandler;

public final class DynamicSkinsNetwork {
    private DynamicSkinsNetwork() {}
    private static final String PROTOCOL = "1";
    /**
     * Both acceptance checks require the exact string "1", so a peer that reports any other
     * version string is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("dynamicskins", "main"), () -> PROTOCOL, v -> PROTOCOL.equals(v), v -> PROTOCOL.equals(v));
    /**
     * Holds the next message id. It is also the already-registered flag, since it is nonzero after
     * the first register call.
     */
    private static int id = 0;

    public static void sendTo(ServerPlayer sp, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), msg);
    }

    public static void sendToTrackingAndSelf(net.minecraft.world.entity.Entity e, Object msg) {
        // Reaches every player tracking the entity, plus the entity itself when it is a player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), msg);
    }

    /**
     * Being synchronized and checking id first makes repeat calls do nothing. Ids 0 to 6 are
     * handed out in call order, so reordering or inserting a registration breaks compatibility
     * with peers that register in the old order.
     */
    public static synchronized void register() {
        if (id != 0) return;

        CHANNEL.registerMessage(id++, C2S_UploadAvatarPacket.class,
                (m,b)->b.writeBytes(m.write()),
                C2S_UploadAvatarPacket::read,
                ServerPacketHandler::handleUpload);
        // Delete carries no payload: the encoder writes nothing, and the decoder calls read but
        // throws its result away and returns a new empty packet.
        CHANNEL.registerMessage(id++, C2S_DeleteAvatarPacket.class,
                (m,b)->{}, b->{ C2S_DeleteAvatarPacket.read(b); return new C2S_DeleteAvatarPacket();}, ServerPacketHandler::handleDelete);
        CHANNEL.registerMessage(id++, C2S_SetSlimPacket.class,
                (m,b)->b.writeBytes(m.write()),
                C2S_SetSlimPacket::read,
                ServerPacketHandler::handleSlim);

        CHANNEL.registerMessage(id++, S2C_AvatarMetaPacket.class,
                (m,b)->b.writeBytes(m.write()),
                S2C_AvatarMetaPacket::read,
                DynamicSkinsNetwork::handleMeta);
        CHANNEL.registerMessage(id++, S2C_AvatarChunkPacket.class,
                (m,b)->b.writeBytes(m.write()),
                S2C_AvatarChunkPacket::read,
                DynamicSkinsNetwork::handleChunk);
        CHANNEL.registerMessage(id++, S2C_AvatarRemovedPacket.class,
                (m,b)->b.writeBytes(m.write()),
                S2C_AvatarRemovedPacket::read,
                DynamicSkinsNetwork::handleRemoved);
        CHANNEL.registerMessage(id++, S2C_UploadResultPacket.class,
                (m,b)->b.writeBytes(m.write()),
                S2C_UploadResultPacket::read,
                DynamicSkinsNetwork::handleResult);
    }

    private static void handleMeta(S2C_AvatarMetaPacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        // Queued to the main thread because the network thread must not touch client state; the
        // manager is read again inside, after the null check.
        ctx.get().enqueueWork(() -> {
            // Only act on the client
            if (net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager() != null) {
                // The meta's timestamp is the client's receive time, not a value sent by the
                // server.
                net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager().onMetaReceived(
                        new net.meltavo.dynamicskins.common.avatar.AvatarMeta(p.uuid(), p.version(), p.idleHash(), p.talkHash(),
                                p.width(), p.height(), System.currentTimeMillis(), p.slim(), p.active())
                );
            }
        });
        // Marked handled right away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    private static void handleChunk(S2C_AvatarChunkPacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager() != null) {
                net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager().onChunkReceived(p);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleRemoved(S2C_AvatarRemovedPacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager() != null) {
                net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager().onAvatarRemoved(p.uuid());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleResult(S2C_UploadResultPacket p, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager() != null) {
                net.meltavo.dynamicskins.client.DynamicSkinsClientAccess.getManager().onUploadResult(p.success(), p.message());
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
