/*
 * Manages a directory of skins, one subdirectory per skin holding skin.json and two PNG textures.
 * Listing loads each real subdirectory and turns any failure into an invalid entry instead of
 * throwing. Import, rename and delete map ids through resolveChild, which only accepts direct
 * children of the root. Writes are staged in a temp directory or file inside the root and then
 * moved into place, atomically where the file store allows it.
 */
package net.meltavo.dynamicskins.client.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.meltavo.dynamicskins.common.avatar.AvatarValidator;

public final class LocalSkinLibrary {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Device names that Windows rejects as file names; safeName replaces them with "skin".
     */
    private static final Set<String> WINDOWS_RESERVED = Set.of("con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    private final Path root;

    public LocalSkinLibrary(Path root) {
        // Normalizing the root lets resolveChild compare parents by plain equality.
        this.root = root.toAbsolutePath().normalize();
    }

    public Path root() { return root; }

    public List<LocalSkinEntry> list() {
        List<LocalSkinEntry> result = new ArrayList<>();
        try {
            ensureRoot();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
                for (Path child : stream) {
                    // Plain files and symlinked entries are skipped; only real directories become
                    // entries.
                    if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(child)) {
                        result.add(loadDirectory(child));
                    }
                }
            }
        } catch (IOException exception) {
            // An unreadable root adds one invalid entry with id "library" and keeps any entries
            // already loaded.
            result.add(LocalSkinEntry.invalid("library", root, exception.getMessage()));
        }
        // Valid entries sort by lower-cased display name and invalid ones by id, in one shared
        // ordering; the returned copy is unmodifiable.
        result.sort(Comparator.comparing(entry -> entry.valid() ? entry.manifest().name().toLowerCase(Locale.ROOT) : entry.id()));
        return List.copyOf(result);
    }

    public LocalSkinEntry importSkin(String displayName, boolean slim, byte[] normal, byte[] mouth) throws IOException {
        // Textures are checked before anything touches disk, so a bad pair creates no directory.
        var validation = AvatarValidator.validatePair(normal, mouth);
        if (validation != AvatarValidator.ValidationResult.OK) throw new IOException("Invalid skin textures: " + validation);
        ensureRoot();
        // For example, "My Skin!" becomes "my-skin", or "my-skin-2" if that directory already
        // exists.
        String id = uniqueId(safeName(displayName));
        Path target = resolveChild(id);
        // Staging inside the root keeps source and target on the same file store, and a partly
        // written import never appears under its final id.
        Path temporary = Files.createTempDirectory(root, ".import-");
        try {
            // A null name, or a stripped name that is blank or longer than 64 characters, throws
            // here; the catch below removes the staging directory.
            LocalSkinManifest manifest = LocalSkinManifest.create(displayName.strip(), slim);
            Files.write(temporary.resolve(LocalSkinManifest.NORMAL_FILE), normal);
            Files.write(temporary.resolve(LocalSkinManifest.MOUTH_FILE), mouth);
            Files.writeString(temporary.resolve("skin.json"), GSON.toJson(manifest));
            moveAtomically(temporary, target);
            return loadDirectory(target);
        } catch (Throwable failure) {
            deleteTree(temporary);
            if (failure instanceof IOException exception) throw exception;
            throw new IOException("Unable to import skin", failure);
        }
    }

    public boolean delete(LocalSkinEntry entry) throws IOException {
        // The directory rebuilt from the id must equal the entry's stored directory, so an entry
        // whose id and path disagree is refused.
        Path directory = resolveChild(entry.id());
        if (!directory.equals(entry.directory().toAbsolutePath().normalize())) {
            throw new IOException("Skin entry is outside the library");
        }
        if (Files.isSymbolicLink(directory)) throw new IOException("Refusing to delete a symbolic link");
        deleteTree(directory);
        // Returns false if anything is still present at the path after the walk.
        return !Files.exists(directory, LinkOption.NOFOLLOW_LINKS);
    }

    public LocalSkinEntry rename(LocalSkinEntry entry, String displayName) throws IOException {
        if (displayName == null || displayName.isBlank()) throw new IOException("Skin name is required");
        Path directory = resolveChild(entry.id());
        if (!directory.equals(entry.directory().toAbsolutePath().normalize()) || Files.isSymbolicLink(directory)) {
            throw new IOException("Skin entry is outside the library");
        }
        // Keeps the existing model and replaces only the name; the schema is reset to the current
        // one.
        LocalSkinManifest updated = LocalSkinManifest.create(displayName.strip(), entry.manifest().slim());
        // Writing to a temp file in the same directory and moving it over skin.json means an
        // atomic move never exposes a half-written manifest.
        Path temporary = Files.createTempFile(directory, ".skin-", ".json");
        Files.writeString(temporary, GSON.toJson(updated));
        try {
            Files.move(temporary, directory.resolve("skin.json"),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, directory.resolve("skin.json"), StandardCopyOption.REPLACE_EXISTING);
        }
        // Reloading from disk revalidates the textures, so the returned entry can be invalid.
        return loadDirectory(directory);
    }

    private LocalSkinEntry loadDirectory(Path directory) {
        String id = directory.getFileName().toString();
        try {
            Path safeDirectory = resolveChild(id);
            // Rejects directories that are not direct children of the root, and symbolic links.
            if (!safeDirectory.equals(directory.toAbsolutePath().normalize()) || Files.isSymbolicLink(directory)) {
                throw new IOException("Unsafe library path");
            }
            LocalSkinManifest manifest = GSON.fromJson(Files.readString(directory.resolve("skin.json")), LocalSkinManifest.class);
            // Rebuilding through the canonical constructor runs its checks on the parsed values,
            // so a bad schema, name, model or file name throws here.
            manifest = new LocalSkinManifest(manifest.schemaVersion(), manifest.name(), manifest.model(),
                    manifest.normal(), manifest.mouth());
            byte[] normal = Files.readAllBytes(directory.resolve(LocalSkinManifest.NORMAL_FILE));
            byte[] mouth = Files.readAllBytes(directory.resolve(LocalSkinManifest.MOUTH_FILE));
            var validation = AvatarValidator.validatePair(normal, mouth);
            if (validation != AvatarValidator.ValidationResult.OK) throw new IOException("Texture validation failed: " + validation);
            return new LocalSkinEntry(id, safeDirectory, manifest, normal, mouth, null);
        } catch (Exception exception) {
            return LocalSkinEntry.invalid(id, directory.toAbsolutePath().normalize(), exception.getMessage());
        }
    }

    private Path resolveChild(String id) throws IOException {
        Path child = root.resolve(id).normalize();
        // For example, "../x" normalizes to a sibling of the root and "a/b" has parent root/a;
        // both are rejected.
        if (!child.getParent().equals(root)) throw new IOException("Path escapes library");
        return child;
    }

    private void ensureRoot() throws IOException {
        Files.createDirectories(root);
        // createDirectories runs first, then the root must be a real directory and not a link.
        if (!Files.isSymbolicLink(root) && Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return;
        throw new IOException("Library root is not a safe directory");
    }

    private String uniqueId(String base) throws IOException {
        String candidate = base;
        int suffix = 2;
        while (Files.exists(resolveChild(candidate), LinkOption.NOFOLLOW_LINKS)) candidate = base + "-" + suffix++;
        return candidate;
    }

    public static String safeName(String value) {
        // Tracing "  ..Hello World.. ": strip and lowercase gives "..hello world..", the space
        // becomes "-", and the edge dots are trimmed, leaving "hello-world".
        String cleaned = value == null ? "" : value.strip().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-").replaceAll("^[. -]+|[. -]+$", "").replaceAll("-{2,}", "-");
        if (cleaned.isBlank() || WINDOWS_RESERVED.contains(cleaned)) cleaned = "skin";
        // Caps the id at 48 characters.
        return cleaned.substring(0, Math.min(cleaned.length(), 48));
    }

    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain move where the file store cannot move atomically.
            Files.move(source, target);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        // A linked root is removed as a link, without following it.
        if (Files.isSymbolicLink(root)) {
            Files.delete(root);
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order deletes children before their parent directories.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }
}
