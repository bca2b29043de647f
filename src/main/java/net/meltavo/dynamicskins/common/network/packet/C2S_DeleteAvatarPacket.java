/*
 * Models the delete-avatar message, which carries no payload: write returns an empty buffer and
 * read consumes nothing.
 */
package net.meltavo.dynamicskins.common.network.packet;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public final class C2S_DeleteAvatarPacket
{
    public C2S_DeleteAvatarPacket()
    {
    }

    public static void read(class_2540 buf)
    {
    }

    public static class_2540 write()
    {
        return PacketByteBufs.empty();
    }
}
