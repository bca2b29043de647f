/*
 * Collects each player's avatar upload as chunk packets for two states, IDLE and TALKING, in one
 * in-progress session keyed by player UUID. When both states are filled, it merges, validates and
 * persists them through AvatarStorage. A session expires after 30 seconds without a new chunk, and
 * a successful save starts a 1.5 second cooldown for that player. Stored avatars go out as a meta
 * packet followed by IDLE then TALKING chunk packets: on join, when tracking starts, and to the
 * owner plus trackers after a save or slim change. Every send first checks that the recipient can
 * receive that channel.
 */
package net.meltavo.dynamicskins.server.manager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.meltavo.dynamicskins.common.avatar.AvatarEntry;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.avatar.AvatarValidator;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.C2S_UploadAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarRemovedPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_UploadResultPacket;
import net.meltavo.dynamicskins.server.storage.AvatarStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side avatar upload and distribution manager.
 *
 * Responsibilities:
 * - receive fragmented uploads from clients,
 * - validate uploads before persistence,
 * - send avatar data to the owner and to tracking clients.
 */
public final class ServerAvatarManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/ServerManager");
    /**
     * Upper bound on totalChunks per state, enforced in validEnvelope before any chunk is stored.
     */
    private static final int MAX_CHUNKS = 75;
    /**
     * Measured from a session's lastUpdated, which each accepted chunk refreshes.
     */
    private static final long SESSION_TIMEOUT_MS = 30_000L;
    private static final long UPLOAD_COOLDOWN_MS = 1_500L;

    private final AvatarStorage storage;
    private final MinecraftServer server;
    /**
     * Holds at most one pending session per player; a new transaction can only start once the old
     * one is removed or expires.
     */
    private final Map<UUID, UploadSession> uploads = new HashMap<>();
    /**
     * Time in ms of the player's last successful save; failed uploads never update it.
     */
    private final Map<UUID, Long> lastCompletedUpload = new HashMap<>();

    public ServerAvatarManager(MinecraftServer server, AvatarStorage storage) {
        this.server = server;
        this.storage = storage;
    }

    public void handleUpload(class_3222 player, C2S_UploadAvatarPacket packet) {
        UUID playerId = player.method_5667();
        long now = System.currentTimeMillis();
        // Expired sessions are swept first, so a stale session from this player cannot block a new
        // transactionId below.
        cleanupExpired(now);

        // A malformed chunk also discards the player's whole pending session, so the client must
        // resend every chunk.
        if (!validEnvelope(packet)) {
            reject(player, packet.transactionId(), "Invalid upload chunk");
            uploads.remove(playerId);
            return;
        }

        // With no entry the default 0 makes the gap huge, so a first upload passes. After a save
        // at 10_000, a chunk at 11_000 gives 1_000 < 1_500 and is rejected; one at 11_500 gives
        // 1_500 and passes.
        if (now - lastCompletedUpload.getOrDefault(playerId, 0L) < UPLOAD_COOLDOWN_MS) {
            reject(player, packet.transactionId(), "Please wait before uploading again");
            return;
        }

        UploadSession session = uploads.get(playerId);
        if (session == null) {
            // The first chunk fixes the session's transactionId and slim flag; later chunks must
            // match both.
            session = new UploadSession(packet.transactionId(), packet.slim(), now);
            uploads.put(playerId, session);
        }

        // A mismatched chunk is rejected but the session is kept, so the upload already in
        // progress can still finish.
        if (!(session.transactionId.equals(packet.transactionId()) && session.slim == packet.slim())) {
            reject(player, packet.transactionId(), "Another upload is already in progress");
            return;
        }

        // A duplicate index or a changed chunk count drops the session, unlike the mismatch case
        // above.
        if (!session.add(packet)) {
            uploads.remove(playerId);
            reject(player, packet.transactionId(), "Duplicate or conflicting upload chunk");
            return;
        }

        // Partial progress sends no result packet; the client only hears back on rejection or on
        // completion.
        if (!session.complete()) {
            return;
        }

        // The session is removed before validation, so a failed validation or save requires a
        // complete re-upload.
        uploads.remove(playerId);
        byte[] normal = session.merge(AvatarState.IDLE);
        byte[] mouth = session.merge(AvatarState.TALKING);

        AvatarValidator.ValidationResult validation = AvatarValidator.validatePair(normal, mouth);
        if (validation != AvatarValidator.ValidationResult.OK) {
            reject(player, packet.transactionId(), "Texture validation failed: " + validation);
            return;
        }

        if (!storage.save(playerId, normal, mouth, session.slim)) {
            reject(player, packet.transactionId(), "Server could not save the skin");
            return;
        }

        // The cooldown starts only here, after the save succeeds.
        lastCompletedUpload.put(playerId, now);
        broadcastAvatarToTracking(player);
        sendResult(player, packet.transactionId(), true, "Skin applied");
    }

    public void handleDelete(class_3222 player) {
        UUID uuid = player.method_5667();
        uploads.remove(uuid);
        // With nothing stored, the method returns without sending any removal packet.
        if (!storage.exists(uuid)) return;
        storage.delete(uuid);

        S2C_AvatarRemovedPacket packet = new S2C_AvatarRemovedPacket(uuid);
        // Copying into a HashSet and adding the owner makes the owner receive the packet exactly
        // once, whether or not the tracking lookup includes them.
        Set<class_3222> recipients = new HashSet<>(PlayerLookup.tracking(player));
        recipients.add(player);
        for (class_3222 recipient : recipients) {
            if (ServerPlayNetworking.canSend(recipient, DynamicSkinsPackets.S2C_AVATAR_REMOVED)) {
                ServerPlayNetworking.send(recipient, DynamicSkinsPackets.S2C_AVATAR_REMOVED, packet.write());
            }
        }
    }

    /**
     * Clearing the cooldown entry means a player who rejoins can upload at once.
     */
    public void handleDisconnect(UUID playerId) {
        uploads.remove(playerId);
        lastCompletedUpload.remove(playerId);
    }

    public void handlePlayerJoin(class_3222 newPlayer) {
        // Only the joining player receives their own avatar here; other players receive it through
        // handleStartTracking.
        storage.load(newPlayer.method_5667()).ifPresent(entry -> sendAvatarWithMeta(newPlayer, entry));
    }

    public void handleStartTracking(class_3222 viewer, class_1297 tracked) {
        // Non-player entities and self-tracking are ignored, so this method never sends a player
        // their own avatar.
        if (!(tracked instanceof class_3222 target) || viewer.method_5667().equals(target.method_5667())) return;
        storage.load(target.method_5667()).ifPresent(entry -> sendAvatarWithMeta(viewer, entry));
    }

    public void handleStopTracking(class_3222 viewer, class_1297 tracked) {
        if (!(tracked instanceof class_3222 target) || viewer.method_5667().equals(target.method_5667())) return;
        // Sent whether or not the target has a stored avatar.
        if (ServerPlayNetworking.canSend(viewer, DynamicSkinsPackets.S2C_AVATAR_REMOVED)) {
            ServerPlayNetworking.send(viewer, DynamicSkinsPackets.S2C_AVATAR_REMOVED,
                new S2C_AvatarRemovedPacket(target.method_5667()).write());
        }
    }

    /**
     * The slim flag is only changed for an existing avatar, and then the full avatar, textures
     * included, is resent with the updated meta.
     */
    public void handleSetSlim(class_3222 player, boolean slim) {
        UUID uuid = player.method_5667();
        if (!storage.exists(uuid)) return;
        storage.saveSlim(uuid, slim);
        broadcastAvatarToTracking(player);
    }

    private boolean validEnvelope(C2S_UploadAvatarPacket packet) {
        // Accepts totalChunks in 1..MAX_CHUNKS, chunkIndex in 0..totalChunks-1, and 1..CHUNK_SIZE
        // data bytes; for example, totalChunks 3 allows indices 0, 1 and 2.
        return packet.transactionId() != null
            && packet.totalChunks() > 0
            && packet.totalChunks() <= MAX_CHUNKS
            && packet.chunkIndex() >= 0
            && packet.chunkIndex() < packet.totalChunks()
            && packet.data() != null
            && packet.data().length > 0
            && packet.data().length <= PacketSplitter.CHUNK_SIZE;
    }

    private void cleanupExpired(long now) {
        // A session with lastUpdated 5_000 is removed at now 35_001 (30_001 > 30_000) but kept at
        // exactly 35_000.
        uploads.entrySet().removeIf(entry -> now - entry.getValue().lastUpdated > SESSION_TIMEOUT_MS);
    }

    private void reject(class_3222 player, UUID transactionId, String message) {
        LOGGER.warn("Rejected avatar upload from {}: {}", player.method_5667(), message);
        sendResult(player, transactionId, false, message);
    }

    private void sendResult(class_3222 player, UUID transactionId, boolean success, String message) {
        if (ServerPlayNetworking.canSend(player, DynamicSkinsPackets.S2C_UPLOAD_RESULT)) {
            ServerPlayNetworking.send(player, DynamicSkinsPackets.S2C_UPLOAD_RESULT,
                new S2C_UploadResultPacket(transactionId, success, message).write());
        }
    }

    private void broadcastAvatarToTracking(class_3222 target) {
        // Reloads from storage, so recipients receive the persisted meta, including its bumped
        // version, and not the raw upload.
        Optional<AvatarEntry> stored = storage.load(target.method_5667());
        if (stored.isEmpty()) return;
        Set<class_3222> recipients = new HashSet<>(PlayerLookup.tracking(target));
        recipients.add(target);
        for (class_3222 recipient : recipients) {
            sendAvatarWithMeta(recipient, stored.get());
        }
    }

    private void sendMetaToPlayer(class_3222 player, AvatarMeta meta) {
        if (!ServerPlayNetworking.canSend(player, DynamicSkinsPackets.S2C_AVATAR_META)) return;
        ServerPlayNetworking.send(player, DynamicSkinsPackets.S2C_AVATAR_META,
            new S2C_AvatarMetaPacket(meta.uuid(), meta.version(), meta.idleHash(), meta.talkHash(),
            meta.width(), meta.height(), meta.slim(), meta.active()).write());
    }

    private void sendAvatarToPlayer(class_3222 player, AvatarEntry entry) {
        // IDLE chunks go out before TALKING chunks; each state has its own index sequence starting
        // at 0.
        sendChunks(player, entry.meta().uuid(), AvatarState.IDLE, entry.idleBytes());
        sendChunks(player, entry.meta().uuid(), AvatarState.TALKING, entry.talkBytes());
    }

    private void sendAvatarWithMeta(class_3222 player, AvatarEntry entry) {
        // For one avatar, the meta packet is sent before any of its chunk packets.
        sendMetaToPlayer(player, entry.meta());
        sendAvatarToPlayer(player, entry);
    }

    private void sendChunks(class_3222 player, UUID uuid, AvatarState state, byte[] data) {
        if (!ServerPlayNetworking.canSend(player, DynamicSkinsPackets.S2C_AVATAR_CHUNK)) return;
        // If the splitter returns 3 chunks, the packets carry index/total 0/3, 1/3 and 2/3.
        List<byte[]> chunks = PacketSplitter.split(data);
        for (int i = 0; i < chunks.size(); i++) {
            ServerPlayNetworking.send(player, DynamicSkinsPackets.S2C_AVATAR_CHUNK,
                new S2C_AvatarChunkPacket(uuid, state, i, chunks.size(), chunks.get(i)).write());
        }
    }

    /**
     * Per-player reassembly buffer: one fixed-size chunk array per state, filled in any order.
     */
    private static final class UploadSession {
        private final UUID transactionId;
        private final boolean slim;
        private long lastUpdated;
        /**
         * The first chunk of a state sizes its array from totalChunks; a state stays absent until
         * its first chunk arrives.
         */
        private final Map<AvatarState, byte[][]> states = new HashMap<>();
        /**
         * Running sum of accepted data bytes across both states, checked against the 4 MiB cap in
         * add.
         */
        private int totalBytes;

        private UploadSession(UUID transactionId, boolean slim, long now) {
            this.transactionId = transactionId;
            this.slim = slim;
            this.lastUpdated = now;
        }

        private boolean add(C2S_UploadAvatarPacket packet) {
            byte[][] chunks = states.get(packet.state());
            // A later chunk of the same state must repeat the totalChunks of the first, or add
            // fails.
            if (chunks == null) {
                chunks = new byte[packet.totalChunks()][];
                states.put(packet.state(), chunks);
            } else if (chunks.length != packet.totalChunks()) {
                return false;
            }
            // A slot that is already filled is refused, so resending an index counts as a
            // conflict, not a retry.
            if (chunks[packet.chunkIndex()] != null) return false;
            // Total upload size limit across both states (4 MiB)
            if (totalBytes + packet.data().length > 4194304) return false;
            chunks[packet.chunkIndex()] = packet.data();
            totalBytes += packet.data().length;
            // Only accepted chunks extend the session's life against SESSION_TIMEOUT_MS.
            lastUpdated = System.currentTimeMillis();
            return true;
        }

        private boolean complete() {
            // Both states must have arrived and have every slot filled.
            return complete(AvatarState.IDLE) && complete(AvatarState.TALKING);
        }

        private boolean complete(AvatarState state) {
            byte[][] chunks = states.get(state);
            if (chunks == null) return false;
            for (byte[] chunk : chunks) if (chunk == null) return false;
            return true;
        }

        private byte[] merge(AvatarState state) {
            // Called only after complete() is true, so every slot is non-null and the chunks join
            // in index order.
            return PacketSplitter.merge(Arrays.asList(states.get(state)));
        }
    }
}
