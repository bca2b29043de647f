/*
 * Keeps each player's avatar on disk under rootDir/<uuid>/ as idle.png, talk.png and meta.json.
 * save writes all three files, and load returns an entry only when all three exist and the
 * metadata parses. isValid compares hashes through loadMeta. Metadata goes through the private
 * MetaJson record, so the UUID is not written to the file and is restored from the caller's
 * argument instead. IO failures are logged and become no-ops or empty results, so callers only
 * ever see absence.
 */
package net.meltavo.dynamicskins.client.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.meltavo.dynamicskins.common.avatar.AvatarEntry;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-system provider for avatar data
 */
public class DiskAvatarCache implements AvatarCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/DiskCache");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path rootDir;

    public DiskAvatarCache(Path rootDir) {
        this.rootDir = rootDir;
    }

    private Path playerDir(UUID uuid) {
        return rootDir.resolve(uuid.toString());
    }

    private Path idlePath(UUID uuid) {
        return playerDir(uuid).resolve("idle.png");
    }

    private Path talkPath(UUID uuid) {
        return playerDir(uuid).resolve("talk.png");
    }

    private Path metaPath(UUID uuid) {
        return playerDir(uuid).resolve("meta.json");
    }

    /**
     * Files.write does not create parent directories, so save must call this before writing any
     * file.
     */
    private void ensureDir(UUID uuid) throws IOException {
        Files.createDirectories(playerDir(uuid));
    }

    /**
     * Mirrors AvatarMeta without its UUID, because the directory name already identifies the
     * player.
     */
    private record MetaJson(
            int version,
            int width,
            int height,
            String idleHash,
            String talkHash,
            long lastModified,
            boolean slim,
            boolean active
    ) {}

    @Override
    public void save(UUID uuid, byte[] idleBytes, byte[] talkBytes, AvatarMeta meta) {
        try {
            ensureDir(uuid);
            Files.write(idlePath(uuid), idleBytes);
            Files.write(talkPath(uuid), talkBytes);

            MetaJson metaJson = new MetaJson(
                    meta.version(),
                    meta.width(),
                    meta.height(),
                    meta.idleHash(),
                    meta.talkHash(),
                    meta.lastModified(),
                    meta.slim(),
                    meta.active()
            );
            // Meta is written last, and isPresent requires it, so a save that fails after the PNGs
            // are written leaves an entry that load reports as absent.
            Files.writeString(metaPath(uuid), GSON.toJson(metaJson));
            LOGGER.debug("Cached avatar for {}", uuid);
        } catch (IOException e) {
            LOGGER.error("Failed to cache avatar for {}", uuid, e);
        }
    }

    @Override
    public Optional<AvatarEntry> load(UUID uuid) {
        // Checking first avoids logging a NoSuchFileException as an error when nothing was ever
        // cached.
        if (!isPresent(uuid)) return Optional.empty();

        try {
            byte[] idleBytes = Files.readAllBytes(idlePath(uuid));
            byte[] talkBytes = Files.readAllBytes(talkPath(uuid));
            Optional<AvatarMeta> meta = loadMeta(uuid);

            // Metadata that cannot be parsed discards the PNGs already read, so callers never get
            // an entry without meta.
            if (meta.isEmpty()) return Optional.empty();

            return Optional.of(new AvatarEntry(meta.get(), idleBytes, talkBytes));
        } catch (IOException e) {
            LOGGER.error("Failed to load cached avatar for {}", uuid, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<AvatarMeta> loadMeta(UUID uuid) {
        Path path = metaPath(uuid);
        if (!Files.exists(path)) return Optional.empty();

        // Catches Exception because Gson throws unchecked exceptions on malformed JSON, and an
        // empty file makes fromJson return null, so m.version() would throw NullPointerException.
        try {
            String json = Files.readString(path);
            MetaJson m = GSON.fromJson(json, MetaJson.class);
            // AvatarMeta takes the hashes before width and height, unlike MetaJson, so the fields
            // are reordered here.
            return Optional.of(new AvatarMeta(
                    uuid, m.version(), m.idleHash(), m.talkHash(), 
                    m.width(), m.height(), m.lastModified(), m.slim(), m.active()
            ));
        } catch (Exception e) {
            LOGGER.error("Failed to read cached meta for {}", uuid, e);
            return Optional.empty();
        }
    }

    @Override
    public boolean isValid(UUID uuid, String idleHash, String talkHash) {
        // Missing or unreadable metadata counts as invalid.
        return loadMeta(uuid).map(meta -> meta.matches(idleHash, talkHash)).orElse(false);
    }

    @Override
    public void delete(UUID uuid) {
        try {
            Files.deleteIfExists(idlePath(uuid));
            Files.deleteIfExists(talkPath(uuid));
            Files.deleteIfExists(metaPath(uuid));
            // The directory goes last because deleteIfExists throws on a non-empty directory; any
            // extra file left in it makes this throw and log.
            Files.deleteIfExists(playerDir(uuid));
            LOGGER.debug("Deleted cache for {}", uuid);
        } catch (IOException e) {
            LOGGER.error("Failed to delete cache for {}", uuid, e);
        }
    }

    @Override
    public void clear() {
        try {
            if (!Files.exists(rootDir)) return;
            try (Stream<Path> paths = Files.walk(rootDir)) {
                // Reverse order puts each path after its children, for example root/u/idle.png
                // before root/u before root, so every directory is empty when deleted; rootDir
                // itself is removed too.
                paths.sorted(Comparator.reverseOrder())
                     .forEach(path -> {
                         // The per-path catch lets the remaining deletions continue after one
                         // failure.
                         try { Files.deleteIfExists(path); } catch (IOException e) {
                             LOGGER.error("Failed to delete {}", path, e);
                         }
                     });
            }
            LOGGER.debug("Cache cleared");
        } catch (IOException e) {
            LOGGER.error("Failed to clear cache", e);
        }
    }

    private boolean isPresent(UUID uuid) {
        return Files.exists(idlePath(uuid)) && 
               Files.exists(talkPath(uuid)) && 
               Files.exists(metaPath(uuid));
    }
}
