/*
 * Defines the channel ids for the mod's packets, each a class_2960 in the "dynamicskins" namespace
 * built by id, with C2S names for client-to-server and S2C names for server-to-client messages.
 */
package net.meltavo.dynamicskins.common.network;

import net.minecraft.class_2960;

public final class DynamicSkinsPackets
{
    private DynamicSkinsPackets()
    {
    }

    /**
     * Keeps the namespace in one place so all seven channels share it.
     */
    private static class_2960 id(String path)
    {
        return new class_2960("dynamicskins", path);
    }

    public static final class_2960 C2S_UPLOAD_AVATAR = id("c2s_upload_avatar");
    public static final class_2960 C2S_DELETE_AVATAR = id("c2s_delete_avatar");
    public static final class_2960 C2S_SET_SLIM = id("c2s_set_slim");

    public static final class_2960 S2C_AVATAR_META = id("s2c_avatar_meta");
    public static final class_2960 S2C_AVATAR_CHUNK = id("s2c_avatar_chunk");
    public static final class_2960 S2C_AVATAR_REMOVED = id("s2c_avatar_removed");
    public static final class_2960 S2C_UPLOAD_RESULT = id("s2c_upload_result");
}
