/*
 * Drives the mod's client side through a fresh host for each test. Setup plants a non-empty legacy
 * cache folder, starts the client, connects a server player with a random id and takes the
 * client's avatar manager. Packets are sent through server networking to that player and take
 * effect once the client ticks. Textures are then checked in the texture manager under
 * dynamicskins:avatar/<uuid>/idle or /talk. The tests cover start-up registration, the avatar
 * lifecycle, dropped avatars, mixin handlers called by reflection, and the legacy cache cleaner.
 */
package net.meltavo.dynamicskins.client;

import static net.meltavo.dynamicskins.TestHost.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1921;
import net.minecraft.class_2484;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_742;
import net.meltavo.dynamicskins.TestHost;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarRemovedPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_UploadResultPacket;
import net.meltavo.dynamicskins.mixin.client.DebugHudMixin;
import net.meltavo.dynamicskins.mixin.client.PlayerEntityRendererMixin;
import net.meltavo.dynamicskins.mixin.client.PlayerListEntryMixin;
import net.meltavo.dynamicskins.mixin.client.SkullBlockEntityRendererMixin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The client jobs, from the mod's client start, with packets arriving from the server side. */
class ClientJobsTest {
    /**
     * Noise images spread across several 28000-byte chunks. The two seeds give different bytes, so
     * the idle and talking hashes in the meta differ.
     */
    private static final byte[] IDLE = png(128, 128, 1);
    /**
     * This image is the same 128 px size as IDLE, which matches the width and height that
     * TestHost.sendMeta always declares.
     */
    private static final byte[] TALK = png(128, 128, 2);

    @TempDir
    Path gameDir;
    private class_310 client;
    private class_3222 player;
    private ClientAvatarManager manager;

    @BeforeEach
    void start() throws Exception {
        // A file inside cache/old makes the legacy cache non-empty, so the start test proves that
        // the whole tree is removed and not only an empty folder.
        Files.createDirectories(gameDir.resolve("dynamicskins/cache/old"));
        Files.writeString(gameDir.resolve("dynamicskins/cache/old/meta.json"), "{}");
        client = TestHost.start(gameDir, true);
        player = TestHost.connect(UUID.randomUUID());
        manager = DynamicSkinsClientAccess.getManager();
    }

    /**
     * The raw buffer goes to the connected player. Tests tick the client before checking its
     * effect.
     */
    private void fromServer(class_2960 channel, class_2540 buf) {
        ServerPlayNetworking.send(player, channel, buf);
    }

    private void sendMeta(UUID who, byte[] idle, byte[] talk, boolean slim) {
        TestHost.sendMeta(player, who, idle, talk, slim);
    }

    private void sendChunks(UUID who, AvatarState state, byte[] data, int from) {
        TestHost.sendChunks(player, who, state, data, from);
    }

    private void sendAvatar(UUID who, byte[] idle, byte[] talk, boolean slim) {
        TestHost.sendAvatar(player, who, idle, talk, slim);
    }

    /**
     * This builds the texture id that the client is expected to register for a player, with state
     * "idle" or "talk".
     */
    private static class_2960 texture(UUID who, String state) {
        return new class_2960("dynamicskins", "avatar/" + who + "/" + state);
    }

    /**
     * The result is false only when neither of the player's textures is still registered.
     */
    private boolean registered(UUID who) {
        return client.method_1531().registered(texture(who, "idle")) != null
                || client.method_1531().registered(texture(who, "talk")) != null;
    }

    @Test
    void startRemovesTheLegacyCacheAndRegistersTheClientParts() {
        // The cache folder planted in setup must be gone after the client start.
        assertFalse(Files.exists(gameDir.resolve("dynamicskins/cache")));
        assertEquals(gameDir.resolve("dynamicskins/library").toAbsolutePath(), DynamicSkinsClientAccess.getLibrary().root());
        // The editor key must be registered with this translation key and key code 297.
        assertTrue(KeyBindingHelper.bindings().stream()
                .anyMatch(key -> key.translationKey().equals("key.dynamicskins.open_editor") && key.code() == 297));
        // The client must have registered all four server-to-client channels, or the server side
        // could not send on them.
        for (class_2960 channel : List.of(DynamicSkinsPackets.S2C_AVATAR_META, DynamicSkinsPackets.S2C_AVATAR_CHUNK,
                DynamicSkinsPackets.S2C_AVATAR_REMOVED, DynamicSkinsPackets.S2C_UPLOAD_RESULT)) {
            assertTrue(ServerPlayNetworking.canSend(player, channel), channel.toString());
        }
    }

    @Test
    void receivedAvatarIsRegisteredShownAndRemoved() throws Exception {
        UUID other = UUID.randomUUID();
        // sendAvatar ends with one tick, so both images are assembled and registered by the next
        // line.
        sendAvatar(other, IDLE, TALK, true);
        assertEquals(128, client.method_1531().registered(texture(other, "idle")).method_4525().method_4307());
        assertNotNull(client.method_1531().registered(texture(other, "talk")));
        // getTexture returns the idle texture until setTalking(true) switches it to the talk
        // texture.
        assertEquals(Optional.of(texture(other, "idle")), manager.getTexture(other));
        manager.setTalking(other, true);
        assertEquals(Optional.of(texture(other, "talk")), manager.getTexture(other));
        assertEquals(Optional.of(true), manager.getSlim(other));

        List<String> results = new ArrayList<>();
        // Each result is recorded as "ok message", so the expected list pins both the flag and the
        // text.
        manager.setUploadResultListener((ok, message) -> results.add(ok + " " + message));
        fromServer(DynamicSkinsPackets.S2C_UPLOAD_RESULT, new S2C_UploadResultPacket(UUID.randomUUID(), true, "Skin applied").write());
        client.tick();
        assertEquals(List.of("true Skin applied"), results);

        // Removal must unregister both textures and make hasAvatar false.
        fromServer(DynamicSkinsPackets.S2C_AVATAR_REMOVED, new S2C_AvatarRemovedPacket(other).write());
        client.tick();
        assertFalse(registered(other));
        assertFalse(manager.hasAvatar(other));

        sendAvatar(other, IDLE, TALK, false);
        assertTrue(registered(other));
        // Disconnect must unregister the re-sent avatar. A result that arrives afterwards must not
        // reach the listener, so results still holds one entry.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        assertFalse(registered(other));
        fromServer(DynamicSkinsPackets.S2C_UPLOAD_RESULT, new S2C_UploadResultPacket(UUID.randomUUID(), false, "late").write());
        client.tick();
        assertEquals(1, results.size());
    }

    @Test
    void malformedOrInvalidAvatarsAreDropped() throws Exception {
        UUID badHash = UUID.randomUUID();
        // "xyz" can never equal the 64-character SHA-256 hex of the chunks sent next, so this
        // avatar must be dropped once it is assembled.
        fromServer(DynamicSkinsPackets.S2C_AVATAR_META, new S2C_AvatarMetaPacket(badHash, 1, "xyz", "xyz", 128, 128, false, true).write());
        sendChunks(badHash, AvatarState.IDLE, IDLE, 0);
        sendChunks(badHash, AvatarState.TALKING, TALK, 0);

        UUID badChunk = UUID.randomUUID();
        sendMeta(badChunk, IDLE, TALK, false);
        sendChunks(badChunk, AvatarState.IDLE, IDLE, 0);
        // The chunk packet is built by hand: the player id, the state, then three ints. These are
        // index 0, the real chunk count of TALK, and a zero that leaves chunk 0 with no data
        // bytes.
        class_2540 empty = PacketByteBufs.create();
        empty.method_10797(badChunk);
        empty.method_10817(AvatarState.TALKING);
        for (int value : new int[] {0, PacketSplitter.split(TALK).size(), 0}) empty.writeInt(value);
        fromServer(DynamicSkinsPackets.S2C_AVATAR_CHUNK, empty);
        // The remaining talking chunks follow from index 1, so every index arrives but the first
        // one is empty.
        sendChunks(badChunk, AvatarState.TALKING, TALK, 1);

        UUID notPng = UUID.randomUUID();
        // These nine bytes are too short to hold the 24-byte PNG signature and IHDR header.
        sendAvatar(notPng, "not a png".getBytes(), "not a png".getBytes(), false);
        UUID twoSizes = UUID.randomUUID();
        // A 64 px talking image paired with a 128 px idle image.
        sendAvatar(twoSizes, IDLE, png(64, 64, 3), false);

        UUID restarted = UUID.randomUUID();
        sendMeta(restarted, IDLE, TALK, false);
        sendChunks(restarted, AvatarState.IDLE, IDLE, 0);
        // Only chunk 0 of the talking image arrives in the first round.
        fromServer(DynamicSkinsPackets.S2C_AVATAR_CHUNK, new S2C_AvatarChunkPacket(restarted, AvatarState.TALKING, 0,
                PacketSplitter.split(TALK).size(), PacketSplitter.split(TALK).get(0)).write());
        // A second meta for the same player starts a new transfer. It then sends talking chunks
        // from index 1 only, so the avatar can complete only if the chunk 0 from the first round
        // were kept. It is expected to be dropped.
        sendMeta(restarted, IDLE, TALK, false);
        sendChunks(restarted, AvatarState.IDLE, IDLE, 0);
        sendChunks(restarted, AvatarState.TALKING, TALK, 1);
        // One tick processes every packet queued in this test.
        client.tick();

        for (UUID dropped : List.of(badHash, badChunk, notPng, twoSizes, restarted)) {
            assertFalse(registered(dropped), dropped.toString());
            assertFalse(manager.hasAvatar(dropped));
        }
    }

    @Test
    void mixinsFileNamesTheFiveMixinClasses() throws Exception {
        JsonObject mixins;
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/dynamicskins.mixins.json"), StandardCharsets.UTF_8)) {
            mixins = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<String> names = new ArrayList<>();
        for (JsonElement name : mixins.getAsJsonArray("client")) names.add(name.getAsString());
        // Exactly five client mixins are expected, and each name must load as a class under the
        // file's package.
        assertEquals(5, names.size());
        for (String name : names) Class.forName(mixins.get("package").getAsString() + "." + name);
    }

    /**
     * Every declared method with the given name is invoked with the same arguments. setAccessible
     * reaches methods that are not public. If no name matches, nothing runs, and the later
     * assertions on the callback fail.
     */
    private static void call(Object target, Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            method.invoke(target, args);
        }
    }

    /**
     * The override of method_2966 hands the mixin a profile with the given id, so its handlers
     * look up that player.
     */
    private static PlayerListEntryMixin listEntry(UUID who) {
        return new PlayerListEntryMixin() {
            @Override
            public GameProfile method_2966() {
                return new GameProfile(who, "Alex");
            }
        };
    }

    @Test
    void mixinHandlersReturnTheAvatar() throws Exception {
        UUID other = UUID.randomUUID();
        UUID plain = UUID.randomUUID();
        sendAvatar(other, IDLE, TALK, true);
        // This player has a slim flag but no avatar.
        manager.setSlim(plain, true);

        CallbackInfoReturnable<class_2960> texture = new CallbackInfoReturnable<>(null);
        call(new PlayerEntityRendererMixin(), PlayerEntityRendererMixin.class, "dynamicskins$getTexture", new class_742(other, "Alex"), texture);
        assertEquals(texture(other, "idle"), texture.getReturnValue());

        CallbackInfoReturnable<class_2960> listTexture = new CallbackInfoReturnable<>(null);
        call(listEntry(other), PlayerListEntryMixin.class, "dynamicskins$getSkinTexture", listTexture);
        assertEquals(texture(other, "idle"), listTexture.getReturnValue());
        CallbackInfoReturnable<String> model = new CallbackInfoReturnable<>("default");
        call(listEntry(other), PlayerListEntryMixin.class, "dynamicskins$getModel", model);
        assertEquals("slim", model.getReturnValue());
        CallbackInfoReturnable<String> plainModel = new CallbackInfoReturnable<>("default");
        call(listEntry(plain), PlayerListEntryMixin.class, "dynamicskins$getModel", plainModel);
        // For a player without an avatar, the model handler must leave the callback uncancelled
        // even though slim was set.
        assertFalse(plainModel.isCancelled());

        CallbackInfoReturnable<class_1921> skull = new CallbackInfoReturnable<>(null);
        // With field_11510, the handler must return a layer on the player's idle texture. With
        // field_11512 it must leave the callback untouched.
        call(null, SkullBlockEntityRendererMixin.class, "dynamicskins$getRenderLayer", class_2484.class_2486.field_11510, new GameProfile(other, "Alex"), skull);
        assertEquals(texture(other, "idle"), skull.getReturnValue().texture);
        CallbackInfoReturnable<class_1921> skeleton = new CallbackInfoReturnable<>(null);
        call(null, SkullBlockEntityRendererMixin.class, "dynamicskins$getRenderLayer", class_2484.class_2486.field_11512, new GameProfile(other, "Alex"), skeleton);
        assertFalse(skeleton.isCancelled());

        // The handler must insert two DynamicSkins lines at indices 1 and 2. That grows the
        // three-line list to 5 and moves "Java: 17" from index 1 to index 3.
        CallbackInfoReturnable<List<String>> debug = new CallbackInfoReturnable<>(new ArrayList<>(List.of("Minecraft 1.20.1", "Java: 17", "Mem: 10%")));
        call(new DebugHudMixin(), DebugHudMixin.class, "dynamicskins$addDebugLines", debug);
        List<String> lines = debug.getReturnValue();
        assertEquals(5, lines.size());
        assertTrue(lines.get(1).contains("[DynamicSkins]") && lines.get(2).contains("[DynamicSkins]"));
        assertEquals("Java: 17", lines.get(3));
    }

    @Test
    void legacyCacheCleanerRefusesOtherFoldersAndOnlyUnlinksASymlink() throws Exception {
        Path other = Files.createDirectories(gameDir.resolve("keep"));
        Files.writeString(other.resolve("file.txt"), "x");
        // A folder that deleteCache does not accept must keep its file.
        LegacyCacheCleaner.deleteCache(other);
        assertTrue(Files.exists(other.resolve("file.txt")));

        Path link = Files.createSymbolicLink(gameDir.resolve("cache"), other);
        // A symlink passed to deleteCache must be removed as a link only, while the file in its
        // target stays.
        LegacyCacheCleaner.deleteCache(link);
        assertFalse(Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(other.resolve("file.txt")));
    }
}
