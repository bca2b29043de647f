/*
 * Record for one skin directory: either a parsed manifest with both textures, or just an id,
 * directory and error message.
 */
package net.meltavo.dynamicskins.client.library;

import java.nio.file.Path;

/** A complete local skin. Invalid entries carry their error. */
public record LocalSkinEntry(String id, Path directory, LocalSkinManifest manifest, byte[] normalBytes,
                             byte[] mouthBytes, String error) {
    public boolean valid() { return error == null; }
    /**
     * Manifest and byte arrays are null here, so callers must check valid() before reading them.
     */
    public static LocalSkinEntry invalid(String id, Path directory, String error) {
        return new LocalSkinEntry(id, directory, null, null, null, error);
    }
}
