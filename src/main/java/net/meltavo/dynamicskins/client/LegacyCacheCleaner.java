/*
 * Recursively deletes the legacy avatar cache directory, logging instead of throwing when
 * something goes wrong.
 */
package net.meltavo.dynamicskins.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Removes the legacy on-disk avatar cache. */
public final class LegacyCacheCleaner {
    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/CacheCleanup");

    private LegacyCacheCleaner() {}

    public static void deleteCache(Path cacheDirectory) {
        Path target = cacheDirectory.toAbsolutePath().normalize();
        // Only a path whose last element is named "cache" is removed, so ".../dynamicskins/cache"
        // passes and ".../dynamicskins" is refused.
        if (!"cache".equals(target.getFileName().toString())) {
            LOGGER.error("Refusing to remove unexpected cache path: {}", target);
            return;
        }
        try {
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return;
            // A symlinked cache is removed as a link without walking into its target.
            if (Files.isSymbolicLink(target)) {
                Files.delete(target);
                return;
            }
            try (Stream<Path> paths = Files.walk(target)) {
                // Reverse order puts children before parents, such as cache/a/b.png before cache/a
                // before cache, so each directory is empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    if (Files.isSymbolicLink(path) || path.normalize().startsWith(target)) {
                        Files.deleteIfExists(path);
                    }
                }
            }
            LOGGER.info("Removed legacy on-disk avatar cache");
        } catch (IOException exception) {
            LOGGER.warn("Could not fully remove legacy avatar cache", exception);
        }
    }
}
