/*
 * Record of an avatar's stored attributes; matches tells whether incoming hashes equal the stored
 * ones.
 */
package net.meltavo.dynamicskins.common.avatar;

import java.util.UUID;

/**
 * Metadata for a stored avatar.
 */
public record AvatarMeta(
        UUID uuid,
        int version,
        String idleHash,
        String talkHash,
        int width,
        int height,
        long lastModified,
        boolean slim,
        boolean active
) {
    public boolean matches(String incomingIdleHash, String incomingTalkHash) {
        // Both hashes must match; a null incoming hash gives false, but the stored hashes must be
        // non-null.
        return idleHash.equals(incomingIdleHash) && talkHash.equals(incomingTalkHash);
    }
}
