package net.meltavo.dynamicskins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;

/** Plays the host for the tests: PNGs, a fresh start of the mod, a server and a connection. */
public final class TestHost {
    private TestHost() {}

    /** A PNG of noise, so that larger sizes need several chunks. */
    public static byte[] png(int width, int height, long seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Seeded, so the same arguments always give the same pixels.
        Random random = new Random(seed);
        // Random ARGB pixels barely compress, so the file is about width × height × 4 bytes. At
        // 128 px that is about 66 KB, three chunks; at 64 px it is about 16 KB, one chunk.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A fresh host whose game folder is {@code gameDir}, started as a client or a dedicated server. */
    public static class_310 start(Path gameDir, boolean client, String... installedMods) {
        // The loader is reset so that each call starts the mod afresh. The game folder is set
        // before start so the mod's files land in it.
        FabricLoader.reset();
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String mod : installedMods) FabricLoader.getInstance().install(mod);
        if (client) FabricLoader.getInstance().startClient();
        else FabricLoader.getInstance().startServer();
        return class_310.method_1551();
    }

    /** Starts a server and connects the local client as the player {@code id}. */
    public static class_3222 connect(UUID id) {
        MinecraftServer server = new MinecraftServer();
        // Fires SERVER_STARTED as a real start would, before the player connects.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        class_3222 player = new class_3222(id);
        ClientPlayNetworking.connect(server, player);
        // The client-side player gets the same id as the server player.
        class_310.method_1551().field_1724 = new class_746(id, "Steve");
        return player;
    }

    public static String sha256(byte[] data) {
        try {
            // HexFormat.of() gives lower-case hex.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server sends {@code to} the meta of a 128 px avatar of player {@code who}. */
    public static void sendMeta(class_3222 to, UUID who, byte[] idle, byte[] talk, boolean slim) {
        ServerPlayNetworking.send(to, DynamicSkinsPackets.S2C_AVATAR_META,
                new S2C_AvatarMetaPacket(who, 1, sha256(idle), sha256(talk), 128, 128, slim, true).write());
    }

    /** The server sends {@code to} the chunks of one image, from chunk {@code from} on. */
    public static void sendChunks(class_3222 to, UUID who, AvatarState state, byte[] data, int from) {
        List<byte[]> chunks = PacketSplitter.split(data);
        // A from above 0 skips the leading chunks, leaving a gap, but still sends the true total.
        for (int i = from; i < chunks.size(); i++) {
            ServerPlayNetworking.send(to, DynamicSkinsPackets.S2C_AVATAR_CHUNK,
                    new S2C_AvatarChunkPacket(who, state, i, chunks.size(), chunks.get(i)).write());
        }
    }

    /** The server sends {@code to} a whole avatar of player {@code who}, and the client ticks. */
    public static void sendAvatar(class_3222 to, UUID who, byte[] idle, byte[] talk, boolean slim) {
        sendMeta(to, who, idle, talk, slim);
        sendChunks(to, who, AvatarState.IDLE, idle, 0);
        sendChunks(to, who, AvatarState.TALKING, talk, 0);
        // One tick lets the client handle the packets sent above before the caller checks
        // anything.
        class_310.method_1551().tick();
    }

    /** Ticks the client until the condition holds, for at most five seconds. */
    public static void tickUntil(BooleanSupplier condition) {
        // Wall-clock deadline, so a condition that never holds fails the test after five seconds
        // instead of hanging it.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Condition not reached");
            class_310.method_1551().tick();
            try {
                // A short pause between ticks, so the loop doesn't spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
