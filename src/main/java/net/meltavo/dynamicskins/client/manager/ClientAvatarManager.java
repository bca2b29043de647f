/*
 * Reassembles avatar images that the server sends in chunks, holds them until both the idle and
 * talking images for a player are complete, and then hands them to AvatarTextureManager for
 * upload. Metadata and chunks arrive through separate calls. onMetaReceived resets any partial
 * transfer for that UUID, onChunkReceived fills an array per UUID and state, and
 * finishAvatarIfReady uploads only once metadata and both validated states are present. Talking
 * and slim flags for each player are kept beside this pipeline and read by the rendering side. All
 * state lives in plain HashMaps with no locking, and the packet handler feeds it through the
 * client's task queue.
 */
package net.meltavo.dynamicskins.client.manager;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.class_2960;
import net.meltavo.dynamicskins.client.render.AvatarTextureManager;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.avatar.AvatarValidator;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientAvatarManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/ClientManager");
    /**
     * Upper bound on totalChunks accepted by validEnvelope, so one transfer is at most 75 ×
     * PacketSplitter.CHUNK_SIZE bytes and the array allocated from a packet header stays small.
     */
    private static final int MAX_CHUNKS = 75;

    private final AvatarTextureManager textureManager;
    private final Map<UUID, AvatarState> talkingStates = new HashMap<>();
    private final Map<UUID, Boolean> slimStates = new HashMap<>();
    private final Map<UUID, AvatarMeta> pendingMeta = new HashMap<>();
    /**
     * Partial transfers keyed by player and state; each slot holds one chunk and stays null until
     * that index arrives.
     */
    private final Map<ChunkKey, byte[][]> incoming = new HashMap<>();
    /**
     * Merged and validated images that are waiting for the other state before upload.
     */
    private final Map<UUID, EnumMap<AvatarState, byte[]>> completed = new HashMap<>();
    private BiConsumer<Boolean, String> uploadResultListener;

    public ClientAvatarManager(AvatarTextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /**
     * New metadata starts a fresh avatar: finished states that were not yet uploaded and partial
     * chunk arrays for this UUID are discarded, so chunks received before the metadata are lost.
     */
    public void onMetaReceived(AvatarMeta meta) {
        UUID uuid = meta.uuid();
        slimStates.put(uuid, meta.slim());
        pendingMeta.put(uuid, meta);
        completed.remove(uuid);
        incoming.keySet().removeIf(key -> key.uuid.equals(uuid));
    }

    public void onChunkReceived(S2C_AvatarChunkPacket packet) {
        if (!validEnvelope(packet)) {
            return;
        }

        ChunkKey key = new ChunkKey(packet.uuid(), packet.state());
        byte[][] chunks = incoming.get(key);
        // The first chunk fixes the array length; a later chunk that claims a different
        // totalChunks drops the transfer instead of resizing it.
        if (chunks == null) {
            chunks = new byte[packet.totalChunks()][];
            incoming.put(key, chunks);
        } else if (chunks.length != packet.totalChunks()) {
            incoming.remove(key);
            return;
        }
        // A repeated chunk index discards the whole transfer
        if (chunks[packet.chunkIndex()] != null) {
            incoming.remove(key);
            return;
        }
        chunks[packet.chunkIndex()] = packet.data();

        // Completion check: with totalChunks 3 and indices 0 and 2 received, slot 1 is still null,
        // so the method returns and waits; the arrival of index 1 fills the last slot.
        for (byte[] c : chunks) {
            if (c == null) {
                return;
            }
        }

        // The key is removed before validation, so an image that fails validate is dropped and
        // must be resent in full.
        incoming.remove(key);
        byte[] data = PacketSplitter.merge(Arrays.asList(chunks));
        if (AvatarValidator.validate(data) != AvatarValidator.ValidationResult.OK) {
            return;
        }

        // A state that completes again overwrites the earlier image stored for that state.
        completed.computeIfAbsent(packet.uuid(), ignored -> new EnumMap<>(AvatarState.class))
                .put(packet.state(), data);
        finishAvatarIfReady(packet.uuid());
    }

    // Uploads both textures once metadata and both states have arrived
    private void finishAvatarIfReady(UUID uuid) {
        EnumMap<AvatarState, byte[]> states = completed.get(uuid);
        AvatarMeta meta = pendingMeta.get(uuid);
        if (states == null || meta == null
                || !states.containsKey(AvatarState.IDLE)
                || !states.containsKey(AvatarState.TALKING)) {
            return;
        }

        byte[] normal = states.get(AvatarState.IDLE);
        byte[] mouth = states.get(AvatarState.TALKING);
        // A mismatched pair discards both images but keeps the metadata, so a fresh pair of
        // transfers can still complete without new metadata.
        if (AvatarValidator.validatePair(normal, mouth) != AvatarValidator.ValidationResult.OK) {
            completed.remove(uuid);
            return;
        }

        // The uploads are queued onto the client thread, so hasAvatar can stay false briefly after
        // this returns; slimStates is left in place.
        textureManager.upload(uuid, AvatarState.IDLE, normal);
        textureManager.upload(uuid, AvatarState.TALKING, mouth);
        completed.remove(uuid);
        pendingMeta.remove(uuid);
    }

    /**
     * Rejects chunks whose header is out of range before any array is touched, e.g. totalChunks 4
     * with chunkIndex 4, empty data, or more than CHUNK_SIZE bytes.
     */
    private boolean validEnvelope(S2C_AvatarChunkPacket packet) {
        return packet.totalChunks() > 0
                && packet.totalChunks() <= MAX_CHUNKS
                && packet.chunkIndex() >= 0
                && packet.chunkIndex() < packet.totalChunks()
                && packet.data() != null
                && packet.data().length > 0
                && packet.data().length <= PacketSplitter.CHUNK_SIZE;
    }

    public void onAvatarRemoved(UUID uuid) {
        textureManager.destroy(uuid);
        talkingStates.remove(uuid);
        slimStates.remove(uuid);
        pendingMeta.remove(uuid);
        completed.remove(uuid);
        incoming.keySet().removeIf(key -> key.uuid.equals(uuid));
    }

    /**
     * Only changes which stored texture getTexture picks; the textures themselves are untouched.
     */
    public void setTalking(UUID uuid, boolean talking) {
        talkingStates.put(uuid, talking ? AvatarState.TALKING : AvatarState.IDLE);
    }

    public Optional<class_2960> getTexture(UUID uuid) {
        // Players never marked as talking fall back to IDLE.
        return textureManager.getTexture(uuid, talkingStates.getOrDefault(uuid, AvatarState.IDLE));
    }

    public boolean hasAvatar(UUID uuid) {
        return textureManager.hasTexture(uuid);
    }

    /**
     * Clears the upload listener as well, so callers must register it again after reconnecting.
     */
    public void onDisconnect() {
        textureManager.destroyAll();
        talkingStates.clear();
        slimStates.clear();
        pendingMeta.clear();
        incoming.clear();
        completed.clear();
        uploadResultListener = null;
    }

    public Optional<Boolean> getSlim(UUID uuid) {
        return Optional.ofNullable(slimStates.get(uuid));
    }

    public void setSlim(UUID uuid, boolean slim) {
        slimStates.put(uuid, slim);
    }

    public void setUploadResultListener(BiConsumer<Boolean, String> listener) {
        this.uploadResultListener = listener;
    }

    /**
     * Results that arrive while no listener is registered are dropped without notice.
     */
    public void onUploadResult(boolean success, String message) {
        if (uploadResultListener != null) {
            uploadResultListener.accept(success, message);
        }
    }

    private record ChunkKey(UUID uuid, AvatarState state) {
    }
}
