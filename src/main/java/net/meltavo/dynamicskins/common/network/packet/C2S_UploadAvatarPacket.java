package net.meltavo.dynamicskins.common.network.packet;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.meltavo.dynamicskins.common.avatar.AvatarState;

/**
 * One slice of an upload; every slice of one upload shares the transaction id and the slim flag.
 */
public record C2S_UploadAvatarPacket(UUID transactionId, AvatarState state, int chunkIndex, int totalChunks,
                                     boolean slim, byte[] data)
{
    public static C2S_UploadAvatarPacket read(class_2540 buf)
    {
        // Fields are read in exactly the order write() puts them, so both methods must change
        // together.
        UUID transactionId = buf.method_10790();
        AvatarState state = buf.method_10818(AvatarState.class);
        int chunkIndex = buf.readInt();
        int totalChunks = buf.readInt();
        boolean slim = buf.readBoolean();
        int length = buf.readInt();
        // Only a length that can't be read is refused here; the range rules are the server's, so
        // that a bad chunk gets its reply.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid upload chunk length");
        }

        // The length was checked against the bytes still readable, so the array is never larger
        // than what the packet holds.
        byte[] data = new byte[length];
        buf.readBytes(data);
        return new C2S_UploadAvatarPacket(transactionId, state, chunkIndex, totalChunks, slim, data);
    }

    public class_2540 write()
    {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(transactionId);
        buf.method_10817(state);
        buf.writeInt(chunkIndex);
        buf.writeInt(totalChunks);
        buf.writeBoolean(slim);
        // Length prefix that read() takes back and checks before allocating.
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return buf;
    }
}
