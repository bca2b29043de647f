package net.meltavo.dynamicskins.common.network;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts image bytes into chunk-sized pieces for the chunk packets, and joins them back.
 */
public final class PacketSplitter
{
    /** The chunk packets' cap on one piece. */
    public static final int CHUNK_SIZE = 28_000;

    private PacketSplitter()
    {
    }

    /**
     * Pieces come in order, each of at most CHUNK_SIZE bytes; only the last may be shorter.
     */
    public static List<byte[]> split(byte[] data)
    {
        List<byte[]> pieces = new ArrayList<>();
        // Empty input gives an empty list. 60000 bytes give pieces of 28000, 28000 and 4000.
        for (int start = 0; start < data.length; start += CHUNK_SIZE) {
            pieces.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + CHUNK_SIZE)));
        }
        return pieces;
    }

    public static byte[] merge(List<byte[]> pieces)
    {
        // Pieces are joined in list order, so they must already be sorted by chunk index.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            out.writeBytes(piece);
        }
        return out.toByteArray();
    }
}
