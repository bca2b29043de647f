package net.meltavo.dynamicskins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/** Plays the host for the tests: PNGs, a fresh start of the mod, a server and a connection. */
public final class TestHost {
    private TestHost() {}

    /** A PNG of noise, so that larger sizes need several chunks. */
    public static byte[] png(int width, int height, long seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(seed);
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
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        class_3222 player = new class_3222(id);
        ClientPlayNetworking.connect(server, player);
        class_310.method_1551().field_1724 = new class_746(id, "Steve");
        return player;
    }

    /** Ticks the client until the condition holds, for at most five seconds. */
    public static void tickUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Condition not reached");
            class_310.method_1551().tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
