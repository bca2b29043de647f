package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's ClientPlayNetworking, the client end of the host's connection between
 * the local client and one server player. What the client sends reaches the server's receiver at
 * once; what the server sends arrives at the client's next tick. Not Fabric's real code.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();
    private static MinecraftServer server;
    private static class_3222 player;

    private ClientPlayNetworking() {}

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        if (player != null) ServerPlayNetworking.receive(server, player, channel, buf.copy());
    }

    public static boolean canSend(class_2960 channel) {
        return player != null && ServerPlayNetworking.hasReceiver(channel);
    }

    /** Host: opens the connection between the local client and {@code serverPlayer}. */
    public static void connect(MinecraftServer minecraftServer, class_3222 serverPlayer) {
        server = minecraftServer;
        player = serverPlayer;
    }

    /** Host: closes the connection. */
    public static void disconnect() {
        server = null;
        player = null;
    }

    /** Host: the server player the local client plays, or null. */
    public static class_3222 connectedPlayer() {
        return player;
    }

    /** Host: whether the client side has a receiver for that channel. */
    public static boolean hasReceiver(class_2960 channel) {
        return RECEIVERS.containsKey(channel);
    }

    /** Host: a packet from the server, handed to the client's receiver on its next tick. */
    public static void receive(class_2960 channel, class_2540 buf) {
        class_310 client = class_310.method_1551();
        client.queue(() -> {
            PlayChannelHandler handler = RECEIVERS.get(channel);
            // Handler and response sender are null in this stub, whereas Fabric passes the
            // connection's network handler and a packet sender.
            if (handler != null) handler.receive(client, null, buf, null);
        });
    }

    /** Host: no receivers, no connection. */
    public static void reset() {
        RECEIVERS.clear();
        disconnect();
    }

    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
