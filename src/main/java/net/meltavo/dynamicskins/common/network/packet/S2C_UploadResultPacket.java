/*
 * Reports the outcome of an upload, keyed by transaction id, with a success flag and a message
 * bounded at 160 in both directions.
 */
package net.meltavo.dynamicskins.common.network.packet;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public record S2C_UploadResultPacket(UUID transactionId, boolean success, String message)
{
    public static S2C_UploadResultPacket read(class_2540 buf)
    {
        // Java evaluates arguments left to right, so these reads happen in the same order that
        // write uses.
        return new S2C_UploadResultPacket(
                buf.method_10790(),
                buf.readBoolean(),
                buf.method_10800(160)
        );
    }

    public class_2540 write()
    {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(transactionId);
        buf.writeBoolean(success);
        buf.method_10788(message, 160);
        return buf;
    }
}
