package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's ServerPlayNetworking, the server end of the host's connection. A packet
 * for the local client's player goes to the client's receiver; one for any other player is kept on
 * that player. Not Fabric's real code.
 */
public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        if (player == ClientPlayNetworking.connectedPlayer()) ClientPlayNetworking.receive(channel, buf.copy());
        else player.sent.add(new class_3222.Sent(channel, buf.copy()));
    }

    /**
     * The player is ignored: any player counts once the client has the channel, whereas Fabric
     * checks that player's own connection.
     */
    public static boolean canSend(class_3222 player, class_2960 channel) {
        return ClientPlayNetworking.hasReceiver(channel);
    }

    /** Host: a packet from the client of {@code player} arrives. */
    public static void receive(MinecraftServer server, class_3222 player, class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler != null) handler.receive(server, player, player.field_13987, buf, null);
    }

    /** Host: whether the server side has a receiver for that channel. */
    public static boolean hasReceiver(class_2960 channel) {
        return RECEIVERS.containsKey(channel);
    }

    /** Host: no receivers. */
    public static void reset() {
        RECEIVERS.clear();
    }

    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
