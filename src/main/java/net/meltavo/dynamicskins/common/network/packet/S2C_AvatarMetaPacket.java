/*
 * Describes an avatar's metadata sent from server to client: UUID, version, two hash strings,
 * size, and slim and active flags. write emits the fields in a fixed order that read must mirror.
 * Only read validates, so a malformed record can still be written but is rejected when it arrives.
 */
package net.meltavo.dynamicskins.common.network.packet;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.meltavo.dynamicskins.common.avatar.AvatarValidator;

public record S2C_AvatarMetaPacket(
        UUID uuid,
        int version,
        String idleHash,
        String talkHash,
        int width,
        int height,
        boolean slim,
        boolean active)
{
    public static S2C_AvatarMetaPacket read(class_2540 buf)
    {
        UUID uuid = buf.method_10790();
        int version = buf.readInt();
        String idle = buf.method_10800(64);
        String talk = buf.method_10800(64);
        int width = buf.readInt();
        int height = buf.readInt();
        boolean slim = buf.readBoolean();
        boolean active = buf.readBoolean();
        // Rejects a version below 1, any hash that is not exactly 64 lowercase hex characters, a
        // non-square size, and a width outside AvatarValidator.ALLOWED_SIZES; for example, width
        // 64 with height 128 fails the square test.
        if (version < 1 || !idle.matches("[0-9a-f]{64}") || !talk.matches("[0-9a-f]{64}")
                || width != height || !AvatarValidator.ALLOWED_SIZES.contains(width)) {
            throw new IllegalArgumentException("Invalid avatar metadata");
        }

        return new S2C_AvatarMetaPacket(uuid, version, idle, talk, width, height, slim, active);
    }

    public class_2540 write()
    {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(uuid);
        buf.writeInt(version);
        buf.method_10788(idleHash, 64);
        buf.method_10788(talkHash, 64);
        buf.writeInt(width);
        buf.writeInt(height);
        buf.writeBoolean(slim);
        buf.writeBoolean(active);
        return buf;
    }
}
