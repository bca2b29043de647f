/*
 * Persists each player's avatar as idle.png, talk.png and meta.json in a per-UUID folder under the
 * game directory. save hashes both textures with SHA-256, bumps the version from the previous meta
 * and stages new files next to the live ones. It then moves them into place, restoring backups if
 * a move fails. load and exists treat an avatar as present only when all three files exist, and
 * load also needs readable meta. saveSlim rewrites only the slim flag in meta.json, keeping the
 * version and timestamp.
 */
package net.meltavo.dynamicskins.server.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import net.meltavo.dynamicskins.common.avatar.AvatarEntry;
import net.meltavo.dynamicskins.common.avatar.AvatarMeta;
import net.meltavo.dynamicskins.common.avatar.AvatarValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based server avatar storage.
 *
 * Directory layout: &lt;game-dir&gt;/dynamicskins/&lt;uuid&gt;/
 *   idle.png    -- Idle state texture
 *   talk.png    -- Talking state texture
 *   meta.json   -- MetaJson (version, size, hashes and flags)
 *
 * All files are staged to temporary files and then committed via move/replace. If any step
 * fails, the previous files are restored from backups before returning a failure result.
 */
public class LocalAvatarStorage implements AvatarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/Storage");
    /**
     * A shared instance writes meta.json with indentation and reads it back in loadMeta and
     * saveSlim.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path rootDir;

    public LocalAvatarStorage(Path gameDir) {
        // Each player's files live in rootDir/<uuid-string>, as built by playerDir.
        this.rootDir = gameDir.resolve("dynamicskins");
    }

    // ------------------------------------------------------------------
    // Path helpers
    // ------------------------------------------------------------------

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

    private void ensureDir(UUID uuid) throws IOException {
        // This must run before createTempFile in save, which needs the player directory to exist;
        // an existing directory is left alone.
        Files.createDirectories(playerDir(uuid));
    }

    // ------------------------------------------------------------------
    // SHA-256 hex helper -- stored as hex string in meta.json
    // ------------------------------------------------------------------

    private static String sha256(byte[] data) {
        try {
            // Produces 64 lowercase hex characters from the 32-byte digest. The Java platform
            // requires SHA-256 support, so the catch is not expected to run.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    // ------------------------------------------------------------------
    // meta.json schema
    // ------------------------------------------------------------------

    /** Gson-serializable meta JSON stored in meta.json. */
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

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    @Override
    public boolean save(UUID uuid, byte[] idleBytes, byte[] talkBytes, boolean slim) {
        Path idleBackup = null;
        Path talkBackup = null;
        Path metaBackup = null;
        // Marks the point after which live files may have been replaced, which decides whether the
        // catch restores targets.
        boolean replacing = false;
        try {
            ensureDir(uuid);

            String idleHash = sha256(idleBytes);
            String talkHash = sha256(talkBytes);
            // Previous version plus one, e.g. 4 becomes 5; with no readable meta.json the count
            // restarts at 1.
            int version = loadMeta(uuid).map(m -> m.version() + 1).orElse(1);
            // Width and height stored in meta come from the idle texture only.
            int width  = AvatarValidator.readWidth(idleBytes);
            int height = AvatarValidator.readHeight(idleBytes);
            long now   = System.currentTimeMillis();

            // Temp files are created inside the player directory so each later move stays within
            // one directory, which lets ATOMIC_MOVE work. Their prefixes match the
            // cleanupTemporaryFiles filter.
            Path idleTemp = Files.createTempFile(playerDir(uuid), ".idle-", ".tmp");
            Path talkTemp = Files.createTempFile(playerDir(uuid), ".talk-", ".tmp");
            Path metaTemp = Files.createTempFile(playerDir(uuid), ".meta-", ".tmp");

            // Backups are copies, so live files stay readable during staging; they share the temp
            // prefixes and are swept by cleanup if the save fails before the moves.
            if (Files.exists(idlePath(uuid))) {
                idleBackup = Files.createTempFile(playerDir(uuid), ".idle-", ".bak");
                Files.copy(idlePath(uuid), idleBackup, StandardCopyOption.REPLACE_EXISTING);
            }
            if (Files.exists(talkPath(uuid))) {
                talkBackup = Files.createTempFile(playerDir(uuid), ".talk-", ".bak");
                Files.copy(talkPath(uuid), talkBackup, StandardCopyOption.REPLACE_EXISTING);
            }
            if (Files.exists(metaPath(uuid))) {
                metaBackup = Files.createTempFile(playerDir(uuid), ".meta-", ".bak");
                Files.copy(metaPath(uuid), metaBackup, StandardCopyOption.REPLACE_EXISTING);
            }

            Files.write(idleTemp, idleBytes);
            Files.write(talkTemp, talkBytes);
            // Every save marks the avatar active and stamps lastModified with the current time.
            MetaJson metaJson = new MetaJson(version, width, height, idleHash, talkHash, now, slim, true);
            Files.writeString(metaTemp, GSON.toJson(metaJson));

            replacing = true;
            // If talk.png fails to move on a first-time save, the catch deletes the already-moved
            // idle.png and any talk or meta target, so no partial set remains.
            moveReplace(idleTemp, idlePath(uuid));
            moveReplace(talkTemp, talkPath(uuid));
            moveReplace(metaTemp, metaPath(uuid));

            // The save is committed once the moves succeed, so a backup that can't be deleted is
            // left behind rather than restored over the new files.
            deleteIfPresent(idleBackup);
            deleteIfPresent(talkBackup);
            deleteIfPresent(metaBackup);

            LOGGER.info("Saved avatar for {} (v{}, {}x{})", uuid, version, width, height);
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save avatar for {}", uuid, e);
            // Targets are only touched once the moves begin, so only then are they restored. With
            // no backup the target is deleted, so a failed first-time save leaves no partial
            // avatar that exists() could see.
            if (replacing) {
                restoreBackupOrDelete(idleBackup, idlePath(uuid));
                restoreBackupOrDelete(talkBackup, talkPath(uuid));
                restoreBackupOrDelete(metaBackup, metaPath(uuid));
            }
            // Deletes leftover .tmp and .bak files, including backups that were not restored.
            cleanupTemporaryFiles(playerDir(uuid));
            return false;
        }
    }

    /**
     * Uses an atomic replace where the filesystem supports it and falls back to a plain replace
     * otherwise. Any other IOException propagates to the caller's catch.
     */
    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A null path, meaning no backup was made, is skipped.
     */
    private static void deleteIfPresent(Path path) {
        try {
            if (path != null) Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best effort cleanup only.
        }
    }

    /**
     * With a backup, the previous file is moved back over the target; without one, the target is
     * removed.
     */
    private static void restoreBackupOrDelete(Path backup, Path target) {
        try {
            if (backup == null) {
                Files.deleteIfExists(target);
            } else {
                moveReplace(backup, target);
            }
        } catch (IOException ignored) {
            // Best effort cleanup only.
        }
    }

    /**
     * The filter matches only names starting with .idle-, .talk- or .meta-, so idle.png, talk.png
     * and meta.json are never deleted here.
     */
    private static void cleanupTemporaryFiles(Path directory) {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, path -> {
            String name = path.getFileName().toString();
            return name.startsWith(".idle-") || name.startsWith(".talk-") || name.startsWith(".meta-");
        })) {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ignored) {
            // Best effort cleanup only.
        }
    }

    @Override
    public Optional<AvatarEntry> load(UUID uuid) {
        // A partial set of files reads as no avatar at all.
        if (!exists(uuid)) return Optional.empty();
        try {
            byte[] idleBytes = Files.readAllBytes(idlePath(uuid));
            byte[] talkBytes = Files.readAllBytes(talkPath(uuid));
            Optional<AvatarMeta> meta = loadMeta(uuid);
            // Unreadable or unparsable meta hides the avatar even though both textures were read.
            if (meta.isEmpty()) return Optional.empty();
            return Optional.of(new AvatarEntry(meta.get(), idleBytes, talkBytes));
        } catch (IOException e) {
            LOGGER.error("Failed to load avatar for {}", uuid, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<AvatarMeta> loadMeta(UUID uuid) {
        Path path = metaPath(uuid);
        // Any exception, including a JSON syntax error or the null that Gson returns for empty
        // content (which fails at m.version()), yields an empty result.
        if (!Files.exists(path)) return Optional.empty();
        try {
            String json = Files.readString(path);
            MetaJson m = GSON.fromJson(json, MetaJson.class);
            return Optional.of(new AvatarMeta(
                uuid, m.version(), m.idleHash(), m.talkHash(),
                m.width(), m.height(), m.lastModified(), m.slim(), m.active()
            ));
        } catch (Exception e) {
            LOGGER.error("Failed to read meta.json for {}", uuid, e);
            return Optional.empty();
        }
    }

    @Override
    public void delete(UUID uuid) {
        try {
            Files.deleteIfExists(idlePath(uuid));
            Files.deleteIfExists(talkPath(uuid));
            Files.deleteIfExists(metaPath(uuid));
            // A non-empty directory makes this call throw, and the error is logged after the three
            // files are already gone.
            Files.deleteIfExists(playerDir(uuid)); // only if empty
            LOGGER.info("Deleted avatar for {}", uuid);
        } catch (IOException e) {
            LOGGER.error("Failed to delete avatar for {}", uuid, e);
        }
    }

    @Override
    public boolean exists(UUID uuid) {
        // All three files are required, matching what load needs before it reads.
        return Files.exists(idlePath(uuid)) && Files.exists(talkPath(uuid)) && Files.exists(metaPath(uuid));
    }

    @Override
    public void saveSlim(UUID uuid, boolean slim) {
        Path path = metaPath(uuid);
        // The version and lastModified are copied unchanged, and the file is overwritten directly
        // rather than staged.
        if (!Files.exists(path)) return;
        try {
            String json = Files.readString(path);
            MetaJson m = GSON.fromJson(json, MetaJson.class);
            MetaJson updated = new MetaJson(
                m.version(), m.width(), m.height(),
                m.idleHash(), m.talkHash(), m.lastModified(), slim, m.active()
            );
            Files.writeString(path, GSON.toJson(updated));
        } catch (Exception e) {
            // As in loadMeta, a parse failure or the null result of empty JSON is caught here too.
            LOGGER.error("Failed to save slim flag for {}", uuid, e);
        }
    }
}
