/*
 * Announces that the avatar for one UUID is gone; the payload is that UUID alone, written by
 * method_10797 and read back by method_10790.
 */
package net.meltavo.dynamicskins.common.network.packet;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public record S2C_AvatarRemovedPacket(UUID uuid)
{
    public static S2C_AvatarRemovedPacket read(class_2540 buf)
    {
        return new S2C_AvatarRemovedPacket(buf.method_10790());
    }

    public class_2540 write()
    {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(uuid);
        return buf;
    }
}
