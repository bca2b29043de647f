/*
 * Holds an avatar's metadata with its idle and talking byte arrays, either of which may be absent.
 */
package net.meltavo.dynamicskins.common.avatar;

/**
 * @param idleBytes nullable
 * @param talkBytes nullable
 */
public record AvatarEntry(AvatarMeta meta, byte[] idleBytes, byte[] talkBytes) {

    public byte[] getBytesForState(AvatarState state) {
        return switch (state) {
            case IDLE -> idleBytes;
            case TALKING -> talkBytes;
        };
    }

    /**
     * An empty array counts as missing, though getBytesForState still returns it.
     */
    public boolean hasIdle() { return idleBytes != null && idleBytes.length > 0; }
    public boolean hasTalk() { return talkBytes != null && talkBytes.length > 0; }

}
