package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import su.plo.voice.api.client.PlasmoVoiceClient;

/**
 * Stand-in for Fabric Loader: the game folder, the installed mods, and the host's start, which
 * reads fabric.mod.json from the classpath and runs the entrypoints it names for one environment
 * (a client: main, then client; a dedicated server: main, then server). Not Fabric's real code.
 */
public final class FabricLoader {
    private static FabricLoader instance = new FabricLoader();

    private Path gameDir = Path.of("");
    private final Set<String> installed = new HashSet<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /**
     * Only ids passed to install count; Fabric Loader also reports every loaded mod, this one
     * included.
     */
    public boolean isModLoaded(String id) {
        return installed.contains(id);
    }

    /** Host: the game folder. */
    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** Host: marks another mod installed. */
    public void install(String modId) {
        installed.add(modId);
    }

    /** Host: starts a client, as Fabric Loader does. */
    public void startClient() {
        start("client");
    }

    /** Host: starts a dedicated server, as Fabric Loader does. */
    public void startServer() {
        start("server");
    }

    private void start(String environment) {
        JsonObject entrypoints = readEntrypoints();
        // A missing main or environment array fails here with a NullPointerException, whereas
        // Fabric Loader lets either be absent.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) ((ModInitializer) create(name)).onInitialize();
        for (JsonElement name : entrypoints.getAsJsonArray(environment)) {
            Object entrypoint = create(name);
            if (entrypoint instanceof ClientModInitializer client) client.onInitializeClient();
            else ((DedicatedServerModInitializer) entrypoint).onInitializeServer();
        }
    }

    private static JsonObject readEntrypoints() {
        InputStream stream = FabricLoader.class.getResourceAsStream("/fabric.mod.json");
        if (stream == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object create(JsonElement className) {
        try {
            return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    /** Host: a fresh host for the next run, with the calling thread as the client thread. */
    public static void reset() {
        instance = new FabricLoader();
        Event.resetAll();
        ServerPlayNetworking.reset();
        ClientPlayNetworking.reset();
        PlayerLookup.reset();
        KeyBindingHelper.reset();
        class_310.reset();
        PlasmoVoiceClient.reset();
    }
}
