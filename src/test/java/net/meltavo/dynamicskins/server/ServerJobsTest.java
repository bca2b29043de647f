/*
 * Runs the server side of the mod under TestHost and acts as the owner's client. It sends upload,
 * delete and set-slim packets and ticks once after each. It then checks the files under
 * dynamicskins/<owner uuid> in the game folder. It also checks the packets recorded for the owner,
 * through registered client receivers, and for a viewer that tracks the owner. The cases cover a
 * stored upload, refusals, a save that fails on a full disk, deletion, the slim flag, sends on
 * join and on tracking, disconnect and server stop.
 */
package net.meltavo.dynamicskins.server;

import static net.meltavo.dynamicskins.TestHost.png;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.meltavo.dynamicskins.TestHost;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.C2S_DeleteAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_SetSlimPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_UploadAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_UploadResultPacket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs, from the mod's dedicated-server start, with the client side played by the test. */
class ServerJobsTest {
    /**
     * Two distinct 128 by 128 images. rejectedUploadsAreAnsweredAndStoreNothing reads
     * idleChunks.get(1), so IDLE must split into at least two chunks.
     */
    private static final byte[] IDLE = png(128, 128, 1);
    private static final byte[] TALK = png(128, 128, 2);

    @TempDir
    Path gameDir;
    /**
     * Collects every S2C packet the owner's client receivers get, in arrival order; all helpers
     * that read results use this list.
     */
    private final List<class_3222.Sent> ownerGot = new ArrayList<>();
    private final UUID ownerId = UUID.randomUUID();
    private Path game;
    private class_3222 owner;
    private class_3222 viewer;

    @BeforeEach
    void start() {
        // Each test begins on the JUnit temp folder. aSaveThatFailsKeepsTheStoredAvatar calls
        // start again on an in-memory disk.
        start(gameDir);
    }

    private void start(Path dir) {
        game = dir;
        TestHost.start(dir, false);
        // A recorder is registered on each of the four S2C channels, so anything sent to the owner
        // lands in ownerGot tagged with its channel.
        for (class_2960 channel : List.of(DynamicSkinsPackets.S2C_AVATAR_META, DynamicSkinsPackets.S2C_AVATAR_CHUNK,
                DynamicSkinsPackets.S2C_AVATAR_REMOVED, DynamicSkinsPackets.S2C_UPLOAD_RESULT)) {
            ClientPlayNetworking.registerGlobalReceiver(channel,
                    (client, handler, buf, sender) -> ownerGot.add(new class_3222.Sent(channel, buf)));
        }
        owner = TestHost.connect(ownerId);
        viewer = new class_3222(UUID.randomUUID());
        // The viewer tracks the owner from the start, so viewer.sent shows what trackers are sent.
        PlayerLookup.startTracking(viewer, owner);
    }

    /**
     * An upload is the idle image followed by the talking image under one transaction id, each cut
     * into chunks and sent in index order.
     */
    private void upload(UUID transaction, byte[] idle, byte[] talk, boolean slim) {
        send(transaction, AvatarState.IDLE, idle, slim);
        send(transaction, AvatarState.TALKING, talk, slim);
    }

    private void send(UUID transaction, AvatarState state, byte[] data, boolean slim) {
        List<byte[]> chunks = PacketSplitter.split(data);
        for (int i = 0; i < chunks.size(); i++) sendChunk(new C2S_UploadAvatarPacket(transaction, state, i, chunks.size(), slim, chunks.get(i)));
    }

    private void sendChunk(C2S_UploadAvatarPacket packet) {
        ClientPlayNetworking.send(DynamicSkinsPackets.C2S_UPLOAD_AVATAR, packet.write());
        // Every chunk is followed by a tick, so the reply to any single chunk can be checked right
        // after it.
        class_310.method_1551().tick();
    }

    private static List<class_3222.Sent> on(List<class_3222.Sent> sent, class_2960 channel) {
        return sent.stream().filter(packet -> packet.channel().equals(channel)).toList();
    }

    private S2C_UploadResultPacket lastResult() {
        List<class_3222.Sent> results = on(ownerGot, DynamicSkinsPackets.S2C_UPLOAD_RESULT);
        // The result is read from a copy, so the recorded buffer stays unread for later calls,
        // such as a second lastResult() in the same test.
        return S2C_UploadResultPacket.read(results.get(results.size() - 1).buf().copy());
    }

    private Path avatarDir() {
        // The folder resolves under whatever game folder start was last given, so it follows the
        // Jimfs path in the full-disk test.
        return game.resolve("dynamicskins").resolve(ownerId.toString());
    }

    private JsonObject meta() throws IOException {
        return JsonParser.parseString(Files.readString(avatarDir().resolve("meta.json"))).getAsJsonObject();
    }

    /** The stored avatar as a player was sent it: the meta, then both images from their chunks. */
    private static void assertSentAvatar(List<class_3222.Sent> sent, int version, byte[] idle, byte[] talk) {
        List<class_3222.Sent> metas = on(sent, DynamicSkinsPackets.S2C_AVATAR_META);
        // Only the last meta packet is checked, and its version must match.
        assertEquals(version, S2C_AvatarMetaPacket.read(metas.get(metas.size() - 1).buf().copy()).version());
        List<byte[]> idleChunks = new ArrayList<>();
        List<byte[]> talkChunks = new ArrayList<>();
        for (class_3222.Sent packet : on(sent, DynamicSkinsPackets.S2C_AVATAR_CHUNK)) {
            S2C_AvatarChunkPacket chunk = S2C_AvatarChunkPacket.read(packet.buf().copy());
            // A chunk with index 0 starts that state's image over, so only the most recent send of
            // each image is merged and compared.
            if (chunk.chunkIndex() == 0) (chunk.state() == AvatarState.IDLE ? idleChunks : talkChunks).clear();
            (chunk.state() == AvatarState.IDLE ? idleChunks : talkChunks).add(chunk.data());
        }
        assertArrayEquals(idle, PacketSplitter.merge(idleChunks));
        assertArrayEquals(talk, PacketSplitter.merge(talkChunks));
    }

    @Test
    void uploadStoresThePairAndSendsItToOwnerAndTrackers() throws Exception {
        // The first upload gives version 1, width 128, the SHA-256 of each image as lower-case
        // hex, and the slim flag as it was sent.
        upload(UUID.randomUUID(), IDLE, TALK, true);

        assertArrayEquals(IDLE, Files.readAllBytes(avatarDir().resolve("idle.png")));
        assertArrayEquals(TALK, Files.readAllBytes(avatarDir().resolve("talk.png")));
        JsonObject meta = meta();
        assertEquals(1, meta.get("version").getAsInt());
        assertEquals(128, meta.get("width").getAsInt());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(IDLE)), meta.get("idleHash").getAsString());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(TALK)), meta.get("talkHash").getAsString());
        assertTrue(meta.get("slim").getAsBoolean());
        assertTrue(lastResult().success());
        assertEquals("Skin applied", lastResult().message());
        assertSentAvatar(ownerGot, 1, IDLE, TALK);
        assertSentAvatar(viewer.sent, 1, IDLE, TALK);

        // A second upload straight away is refused by the cooldown. After 1.6 s a third one is
        // accepted with the images swapped, and the version rises to 2.
        upload(UUID.randomUUID(), TALK, IDLE, false);
        assertEquals("Please wait before uploading again", lastResult().message());
        Thread.sleep(1_600);
        upload(UUID.randomUUID(), TALK, IDLE, false);
        assertEquals(2, meta().get("version").getAsInt());
        assertSentAvatar(viewer.sent, 2, TALK, IDLE);
    }

    @Test
    void rejectedUploadsAreAnsweredAndStoreNothing() throws Exception {
        List<byte[]> idleChunks = PacketSplitter.split(IDLE);
        UUID transaction = UUID.randomUUID();

        // Index 5 is out of range when the total is 2 chunks.
        sendChunk(new C2S_UploadAvatarPacket(transaction, AvatarState.IDLE, 5, 2, false, idleChunks.get(0)));
        assertEquals("Invalid upload chunk", lastResult().message());

        // The same index sent twice in one transaction is refused as a duplicate.
        sendChunk(new C2S_UploadAvatarPacket(transaction, AvatarState.IDLE, 0, idleChunks.size(), false, idleChunks.get(0)));
        sendChunk(new C2S_UploadAvatarPacket(transaction, AvatarState.IDLE, 0, idleChunks.size(), false, idleChunks.get(0)));
        assertEquals("Duplicate or conflicting upload chunk", lastResult().message());

        // A 64 by 64 talking image paired with a 128 by 128 idle one fails the pair check, and no
        // folder is created.
        upload(UUID.randomUUID(), IDLE, png(64, 64, 3), false);
        assertEquals("Texture validation failed: SIZE_MISMATCH", lastResult().message());
        assertFalse(Files.exists(avatarDir()));

        // A regular file sitting where the owner's folder should be makes the save fail.
        Files.createDirectories(avatarDir().getParent());
        Files.writeString(avatarDir(), "not a folder");
        upload(UUID.randomUUID(), IDLE, TALK, false);
        assertEquals("Server could not save the skin", lastResult().message());

        // While the old transaction has a chunk pending, a chunk under a new transaction id is
        // refused.
        sendChunk(new C2S_UploadAvatarPacket(transaction, AvatarState.IDLE, 0, idleChunks.size(), false, idleChunks.get(0)));
        sendChunk(new C2S_UploadAvatarPacket(UUID.randomUUID(), AvatarState.IDLE, 1, idleChunks.size(), false, idleChunks.get(1)));
        assertEquals("Another upload is already in progress", lastResult().message());

        // Five refusals, one for each case above, none of them a success, no meta packet sent, and
        // the blocking file still in place.
        assertEquals(5, on(ownerGot, DynamicSkinsPackets.S2C_UPLOAD_RESULT).size());
        assertTrue(on(ownerGot, DynamicSkinsPackets.S2C_UPLOAD_RESULT).stream()
                .noneMatch(packet -> S2C_UploadResultPacket.read(packet.buf().copy()).success()));
        assertTrue(on(ownerGot, DynamicSkinsPackets.S2C_AVATAR_META).isEmpty());
        assertTrue(Files.isRegularFile(avatarDir()));
    }

    @Test
    void aSaveThatFailsKeepsTheStoredAvatar() throws Exception {
        // A disk with room for the stored avatar and one block more: the new pair can't be saved.
        long stored = 8192L * (IDLE.length / 8192 + TALK.length / 8192 + 3);
        // Each image is rounded down to whole 8192-byte blocks and three blocks are added. For
        // example, two 20,000-byte images give 8192 × (2 + 2 + 3) = 57,344 bytes, and Jimfs caps
        // the disk one block above that.
        try (FileSystem disk = Jimfs.newFileSystem(Configuration.unix().toBuilder().setMaxSize(stored + 8192).build())) {
            // start runs again here, so owner, viewer and the game folder are replaced by ones on
            // the Jimfs disk.
            start(disk.getPath("/game"));
            Files.createDirectories(avatarDir());
            Files.write(avatarDir().resolve("idle.png"), IDLE);
            Files.write(avatarDir().resolve("talk.png"), TALK);
            // An avatar written straight to disk, with a meta.json holding only a version, must
            // come through the failed save byte for byte.
            Files.writeString(avatarDir().resolve("meta.json"), "{\"version\": 1}");

            upload(UUID.randomUUID(), png(128, 128, 3), png(128, 128, 4), false);
            assertEquals("Server could not save the skin", lastResult().message());
            assertArrayEquals(IDLE, Files.readAllBytes(avatarDir().resolve("idle.png")));
            assertArrayEquals(TALK, Files.readAllBytes(avatarDir().resolve("talk.png")));
            assertEquals("{\"version\": 1}", Files.readString(avatarDir().resolve("meta.json")));
        }
    }

    @Test
    void deleteRemovesTheFilesAndTellsOwnerAndTrackers() {
        upload(UUID.randomUUID(), IDLE, TALK, false);
        ClientPlayNetworking.send(DynamicSkinsPackets.C2S_DELETE_AVATAR, C2S_DeleteAvatarPacket.write());
        class_310.method_1551().tick();

        assertFalse(Files.exists(avatarDir()));
        assertEquals(1, on(ownerGot, DynamicSkinsPackets.S2C_AVATAR_REMOVED).size());
        assertEquals(1, on(viewer.sent, DynamicSkinsPackets.S2C_AVATAR_REMOVED).size());

        // A second delete, with nothing stored, must send no packet to anyone.
        int before = ownerGot.size() + viewer.sent.size();
        ClientPlayNetworking.send(DynamicSkinsPackets.C2S_DELETE_AVATAR, C2S_DeleteAvatarPacket.write());
        class_310.method_1551().tick();
        assertEquals(before, ownerGot.size() + viewer.sent.size());
    }

    @Test
    void setSlimChangesTheFlagKeepsTheVersionAndSendsAgain() throws Exception {
        upload(UUID.randomUUID(), IDLE, TALK, false);
        // Setting slim keeps version 1 but sends the meta again, so the viewer now holds two meta
        // packets and the second one has slim set.
        ClientPlayNetworking.send(DynamicSkinsPackets.C2S_SET_SLIM, new C2S_SetSlimPacket(true).write());
        class_310.method_1551().tick();

        assertTrue(meta().get("slim").getAsBoolean());
        assertEquals(1, meta().get("version").getAsInt());
        List<class_3222.Sent> metas = on(viewer.sent, DynamicSkinsPackets.S2C_AVATAR_META);
        assertEquals(2, metas.size());
        assertTrue(S2C_AvatarMetaPacket.read(metas.get(1).buf().copy()).slim());
        assertSentAvatar(ownerGot, 1, IDLE, TALK);

        // meta.json left empty by an interrupted write: nothing changes and nothing is sent.
        Files.writeString(avatarDir().resolve("meta.json"), "");
        ClientPlayNetworking.send(DynamicSkinsPackets.C2S_SET_SLIM, new C2S_SetSlimPacket(false).write());
        class_310.method_1551().tick();
        assertEquals("", Files.readString(avatarDir().resolve("meta.json")));
        assertEquals(2, on(viewer.sent, DynamicSkinsPackets.S2C_AVATAR_META).size());
    }

    @Test
    void joinAndTrackingSendTheStoredAvatar() {
        upload(UUID.randomUUID(), IDLE, TALK, false);
        // Earlier packets are cleared so that only what the join sends is checked.
        ownerGot.clear();
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(owner.field_13987, null, null);
        class_310.method_1551().tick();
        assertSentAvatar(ownerGot, 1, IDLE, TALK);

        class_3222 second = new class_3222(UUID.randomUUID());
        // A new tracker is sent the stored avatar at once, and stopping tracking ends with an
        // avatar-removed packet.
        PlayerLookup.startTracking(second, owner);
        assertSentAvatar(second.sent, 1, IDLE, TALK);
        PlayerLookup.stopTracking(second, owner);
        assertEquals(DynamicSkinsPackets.S2C_AVATAR_REMOVED, second.sent.get(second.sent.size() - 1).channel());

        ownerGot.clear();
        // The owner tracking themselves sends nothing, neither the avatar nor a removal.
        PlayerLookup.startTracking(owner, owner);
        PlayerLookup.stopTracking(owner, owner);
        class_310.method_1551().tick();
        assertTrue(ownerGot.isEmpty());
    }

    @Test
    void disconnectForgetsTheUploadSessionAndCooldown() throws Exception {
        upload(UUID.randomUUID(), IDLE, TALK, false);
        // The owner disconnects twice: once after a completed upload, and once after a half-sent
        // one carrying only the idle image. This clears both the cooldown and the open session, so
        // the next upload succeeds straight away as version 2.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(owner.field_13987, null);
        send(UUID.randomUUID(), AvatarState.IDLE, IDLE, false);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(owner.field_13987, null);

        upload(UUID.randomUUID(), TALK, IDLE, false);
        assertEquals("Skin applied", lastResult().message());
        assertEquals(2, meta().get("version").getAsInt());
    }

    @Test
    void afterServerStopPacketsAndEventsAreIgnored() {
        // After SERVER_STOPPED, an upload, a join and a new tracker must together produce no file
        // and no packet.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(null);
        upload(UUID.randomUUID(), IDLE, TALK, false);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(owner.field_13987, null, null);
        PlayerLookup.startTracking(new class_3222(UUID.randomUUID()), owner);
        class_310.method_1551().tick();

        assertFalse(Files.exists(avatarDir()));
        assertTrue(ownerGot.isEmpty());
    }
}
