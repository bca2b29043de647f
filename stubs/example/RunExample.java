package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.gui.AvatarEditorScreen;

import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.device.InputDevice;
import su.plo.voice.api.client.event.audio.device.DeviceOpenEvent;

/**
 * The example run: plays Minecraft with Fabric Loader for one session of the mod, as a client with
 * its integrated server and Plasmo Voice installed, and prints what a player would check. Not the
 * host's real code. Arguments: game folder, normal PNG, talking PNG, skin name.
 */
public final class RunExample {
    private static final UUID SELF = UUID.randomUUID();
    private static class_310 client;
    private static class_3222 tracker;

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Arguments: <game folder> <normal.png> <talking.png> <skin name>");
            System.exit(2);
        }
        Path gameDir = Path.of(args[0]).toAbsolutePath();
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().install("plasmovoice");
        FabricLoader.getInstance().startClient();
        client = class_310.method_1551();
        report("1. Mod started as a client, Plasmo Voice installed", gameDir);

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        class_3222 player = new class_3222(SELF);
        ClientPlayNetworking.connect(server, player);
        client.field_1724 = new class_746(SELF, "Player");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, server);
        tracker = new class_3222(UUID.randomUUID());
        PlayerLookup.startTracking(tracker, player);
        report("2. Server started, player joined, a second player tracks them", gameDir);

        KeyBindingHelper.bindings().stream().filter(key -> key.code() == 297).forEach(key -> key.press());
        client.tick();
        ((AvatarEditorScreen) client.field_1755).filesDropped(java.util.List.of(Path.of(args[1]), Path.of(args[2])));
        tickUntil(() -> frame().stream().noneMatch(text -> text.startsWith("Drop ")));
        ((class_342) widget("Skin name")).method_1852(args[3]);
        click("Save & Use Skin");
        tickUntil(() -> frame().stream().anyMatch(text -> text.startsWith("\u2713") || text.startsWith("\u2717")));
        report("3. F8, two PNGs dropped, named, Save & Use Skin", gameDir);

        InputDevice microphone = new InputDevice();
        PlasmoVoiceClient.get().getEventBus().fire(new DeviceOpenEvent(microphone));
        short[] loud = new short[960];
        Arrays.fill(loud, (short) 12_000);
        microphone.capture(loud);
        System.out.println("4. Microphone opened, loud buffer: the manager returns " + shown());
        Thread.sleep(350);
        microphone.capture(new short[960]);
        System.out.println("   Silence after the hold time: the manager returns " + shown());

        click("Remove Current");
        client.tick();
        report("5. Remove Current", gameDir);
    }

    private static void report(String step, Path gameDir) throws IOException {
        System.out.println(step);
        System.out.println("   Editor frame: " + (client.field_1755 == null ? "(closed)" : frame()));
        System.out.println("   Library: " + files(gameDir.resolve("dynamicskins/library")));
        Path meta = gameDir.resolve("dynamicskins").resolve(SELF.toString()).resolve("meta.json");
        System.out.println("   Server meta.json: " + (Files.exists(meta) ? Files.readString(meta).replaceAll("\\s+", " ") : "(none)"));
        for (String state : new String[] {"idle", "talk"}) {
            class_2960 id = new class_2960("dynamicskins", "avatar/" + SELF + "/" + state);
            System.out.println("   Texture " + id + ": " + (client.method_1531().registered(id) != null ? "registered" : "none"));
        }
        System.out.println("   The manager returns: " + shown());
        if (tracker != null) {
            Map<String, Long> sent = tracker.sent.stream().collect(Collectors.groupingBy(
                    packet -> packet.channel().toString(), TreeMap::new, Collectors.counting()));
            System.out.println("   The tracking player was sent: " + sent);
        }
    }

    private static Object shown() {
        return DynamicSkinsClientAccess.getManager().getTexture(SELF).map(Object::toString).orElse("(no avatar)");
    }

    private static String files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return "(none)";
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).map(path -> dir.relativize(path).toString()).sorted().toList().toString();
        }
    }

    private static java.util.List<String> frame() {
        class_332 context = new class_332();
        client.field_1755.method_25394(context, 0, 0, 0);
        return context.drawn.stream().filter(text -> !text.contains("\u2022")).toList();
    }

    private static class_339 widget(String message) {
        return client.field_1755.method_25396().stream()
                .filter(widget -> widget.method_25369().getString().equals(message)).findFirst().orElseThrow();
    }

    private static void click(String message) {
        frame();
        class_339 widget = widget(message);
        client.field_1755.method_25402(widget.method_46426() + 1, widget.method_46427() + 1, 0);
    }

    private static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            client.tick();
            Thread.sleep(10);
        }
    }
}
