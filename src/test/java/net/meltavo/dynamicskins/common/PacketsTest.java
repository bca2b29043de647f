/*
 * Checks that packets survive their write and read methods unchanged, and that PacketSplitter cuts
 * data at the expected points and merges it back. Meta packets with out-of-range fields can still
 * be written but must be refused when read.
 */
package net.meltavo.dynamicskins.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.C2S_UploadAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarChunkPacket;
import net.meltavo.dynamicskins.common.network.packet.S2C_AvatarMetaPacket;

import org.junit.jupiter.api.Test;

class PacketsTest {
    /**
     * HASH is 64 lower-case hex characters, the length and case of a SHA-256 hex digest, which is
     * the form meta packets accept.
     */
    private static final String HASH = "ab".repeat(32);

    @Test
    void splitterCutsAt28000BytesAndMergesBack() {
        // Exactly 28,000 bytes is still one piece, while one byte more gives pieces of 28,000 and
        // 1 bytes.
        assertEquals(1, PacketSplitter.split(new byte[28_000]).size());
        byte[] data = new byte[28_001];
        Arrays.fill(data, (byte) 7);
        // The last byte differs from the rest, so merge must keep the pieces in order to give back
        // the same data.
        data[28_000] = 9;
        List<byte[]> pieces = PacketSplitter.split(data);
        assertEquals(List.of(28_000, 1), pieces.stream().map(piece -> piece.length).toList());
        assertArrayEquals(data, PacketSplitter.merge(pieces));
    }

    @Test
    void uploadAndChunkPacketsRoundTrip() {
        UUID id = UUID.randomUUID();
        // Writing then reading must keep every field, including the state, both chunk numbers and
        // the slim flag.
        C2S_UploadAvatarPacket upload = C2S_UploadAvatarPacket.read(
                new C2S_UploadAvatarPacket(id, AvatarState.TALKING, 2, 3, true, new byte[] {1, 2, 3}).write());
        assertEquals(List.of(id, AvatarState.TALKING, 2, 3, true),
                List.of(upload.transactionId(), upload.state(), upload.chunkIndex(), upload.totalChunks(), upload.slim()));
        assertArrayEquals(new byte[] {1, 2, 3}, upload.data());

        S2C_AvatarChunkPacket chunk = S2C_AvatarChunkPacket.read(
                new S2C_AvatarChunkPacket(id, AvatarState.IDLE, 0, 1, new byte[] {4, 5}).write());
        assertEquals(List.of(id, AvatarState.IDLE, 0, 1), List.of(chunk.uuid(), chunk.state(), chunk.chunkIndex(), chunk.totalChunks()));
        assertArrayEquals(new byte[] {4, 5}, chunk.data());
    }

    @Test
    void metaPacketRoundTripsAndRefusesBadValues() {
        S2C_AvatarMetaPacket meta = new S2C_AvatarMetaPacket(UUID.randomUUID(), 3, HASH, HASH, 128, 128, true, true);
        assertEquals(meta, S2C_AvatarMetaPacket.read(meta.write()));

        // Each bad packet breaks one rule: version 0, an upper-case hash, a hash of the wrong
        // length, and a height that differs from the width. write accepts each of them, and read
        // throws IllegalArgumentException.
        for (S2C_AvatarMetaPacket bad : List.of(
                new S2C_AvatarMetaPacket(meta.uuid(), 0, HASH, HASH, 128, 128, true, true),
                new S2C_AvatarMetaPacket(meta.uuid(), 1, HASH.toUpperCase(), HASH, 128, 128, true, true),
                new S2C_AvatarMetaPacket(meta.uuid(), 1, HASH, "abc", 128, 128, true, true),
                new S2C_AvatarMetaPacket(meta.uuid(), 1, HASH, HASH, 128, 64, true, true))) {
            assertThrows(IllegalArgumentException.class, () -> S2C_AvatarMetaPacket.read(bad.write()));
        }
    }
}
