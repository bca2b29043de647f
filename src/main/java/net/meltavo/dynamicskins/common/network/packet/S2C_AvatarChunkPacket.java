/*
 * Frames one slice of avatar data sent from server to client. write lays out the UUID, the
 * AvatarState, the chunk index, the chunk count, a length prefix and the bytes, and read takes
 * them back in that same order, so the two must change together. isLast lets a receiver tell when
 * the final slice has arrived.
 */
package net.meltavo.dynamicskins.common.network.packet;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.network.PacketSplitter;

public record S2C_AvatarChunkPacket(UUID uuid, AvatarState state, int chunkIndex, int totalChunks, byte[] data)
{
    public static S2C_AvatarChunkPacket read(class_2540 buf)
    {
        UUID uuid = buf.method_10790();
        AvatarState state = buf.method_10818(AvatarState.class);
        int chunkIndex = buf.readInt();
        int totalChunks = buf.readInt();
        int length = buf.readInt();
        // The length is checked before allocating, so a bad prefix can neither build an oversized
        // array nor read past the buffer's end; zero-length chunks are rejected too.
        if (length < 1 || length > PacketSplitter.CHUNK_SIZE || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid avatar chunk length");
        }

        byte[] data = new byte[length];
        buf.readBytes(data);
        return new S2C_AvatarChunkPacket(uuid, state, chunkIndex, totalChunks, data);
    }

    public class_2540 write()
    {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(uuid);
        buf.method_10817(state);
        buf.writeInt(chunkIndex);
        buf.writeInt(totalChunks);
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }

    /**
     * Indexes are zero-based: with totalChunks 3, only index 2 counts as last.
     */
    public boolean isLast()
    {
        return chunkIndex == totalChunks - 1;
    }
}
