package net.meltavo.dynamicskins.common.network.packet;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

/**
 * ส่งจาก Client ไปขอรูป UI
 */
public record C2S_RequestAvatarPacket(UUID targetUuid) {

    /**
     * Decodes from a packet buffer.
     */
    public static C2S_RequestAvatarPacket read(class_2540 buf) {
        // Fields must be consumed in the same order that write puts them into the buffer.
        return new C2S_RequestAvatarPacket(buf.method_10790());
    }

    /**
     * Encodes into a new packet buffer.
     */
    public class_2540 write() {
        // A fresh buffer is created on each call, so the returned buffer belongs to the caller.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(targetUuid);
        return buf;
    }
}
