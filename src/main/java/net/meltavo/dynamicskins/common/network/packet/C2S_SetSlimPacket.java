/*
 * Carries one slim flag: write puts that single boolean into a fresh buffer and read takes it
 * back, so the payload is one byte.
 */
package net.meltavo.dynamicskins.common.network.packet;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public record C2S_SetSlimPacket(boolean slim)
{
    public static C2S_SetSlimPacket read(class_2540 buf)
    {
        return new C2S_SetSlimPacket(buf.readBoolean());
    }

    public class_2540 write()
    {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(slim);
        return buf;
    }
}
