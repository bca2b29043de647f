package net.meltavo.dynamicskins.server.storage;

import java.util.Optional;
import java.util.UUID;

import net.meltavo.dynamicskins.common.avatar.AvatarEntry;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;

/**
 * Server-side avatar storage contract covering the idle texture, the talk texture and metadata.
 */
public interface AvatarStorage {

    /**
     * Returns false when the write failed; implementations should leave any previous avatar in
     * place in that case.
     */
    boolean save(UUID uuid, byte[] idleBytes, byte[] talkBytes, boolean slim);

    Optional<AvatarEntry> load(UUID uuid);

    /** Loads only the metadata, without texture bytes. */
    Optional<AvatarMeta> loadMeta(UUID uuid);

    void delete(UUID uuid);

    /**
     * True only when the idle texture, talk texture and metadata are all present.
     */
    boolean exists(UUID uuid);

    void saveSlim(UUID uuid, boolean slim);
}
