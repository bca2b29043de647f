/*
 * Checks LocalSkinLibrary against a fresh temporary root for each test. It covers how display
 * names become folder ids, how folders with a bad skin.json are still listed but marked invalid,
 * and how delete and rename refuse an entry whose folder lies outside the root. Each test builds
 * its own library on root, so all state comes from files written in that test.
 */
package net.meltavo.dynamicskins.client.library;

import static net.meltavo.dynamicskins.TestHost.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalSkinLibraryTest {
    /**
     * Both images use the same 64 by 64 size that a pair needs, and only the third png argument
     * differs between them.
     */
    private static final byte[] NORMAL = png(64, 64, 1);
    private static final byte[] MOUTH = png(64, 64, 2);

    @TempDir
    Path root;

    @Test
    void folderNamesAreSafeAndUnique() throws IOException {
        // The name is trimmed, lower-cased, its space turned into a hyphen and its trailing
        // punctuation dropped, so " My Skin!! " becomes "my-skin".
        assertEquals("my-skin", LocalSkinLibrary.safeName(" My Skin!! "));
        // A reserved device name and a blank name both fall back to "skin".
        assertEquals("skin", LocalSkinLibrary.safeName("CON"));
        assertEquals("skin", LocalSkinLibrary.safeName("   "));
        LocalSkinLibrary library = new LocalSkinLibrary(root);
        assertEquals("my-skin", library.importSkin("My Skin", false, NORMAL, MOUTH).id());
        // A second import under the same name gets the suffix -2 instead of reusing the folder
        // my-skin.
        assertEquals("my-skin-2", library.importSkin("My Skin", true, NORMAL, MOUTH).id());
    }

    @Test
    void aManifestWithAnotherSchemaNameOrFilesIsInvalid() throws IOException {
        // Each manifest breaks exactly one rule while both image files exist beside it:
        // schemaVersion 2, a blank name, and a normal path that climbs out of the folder with ../.
        Map<String, String> manifests = Map.of(
                "schema", "{\"schemaVersion\":2,\"name\":\"A\",\"model\":\"slim\",\"normal\":\"skin_normal.png\",\"mouth\":\"skin_mouth.png\"}",
                "name", "{\"schemaVersion\":1,\"name\":\" \",\"model\":\"slim\",\"normal\":\"skin_normal.png\",\"mouth\":\"skin_mouth.png\"}",
                "files", "{\"schemaVersion\":1,\"name\":\"A\",\"model\":\"slim\",\"normal\":\"../x.png\",\"mouth\":\"skin_mouth.png\"}");
        for (Map.Entry<String, String> manifest : manifests.entrySet()) {
            Path dir = Files.createDirectories(root.resolve(manifest.getKey()));
            Files.writeString(dir.resolve("skin.json"), manifest.getValue());
            Files.write(dir.resolve("skin_normal.png"), NORMAL);
            Files.write(dir.resolve("skin_mouth.png"), MOUTH);
        }
        LocalSkinLibrary library = new LocalSkinLibrary(root);
        // Broken folders still appear in list(), so the count is 3, but none of them is marked
        // valid.
        assertEquals(3, library.list().size());
        assertTrue(library.list().stream().noneMatch(LocalSkinEntry::valid));
    }

    @Test
    void anEntryOutsideTheLibraryIsRefused(@TempDir Path outside) throws IOException {
        LocalSkinLibrary library = new LocalSkinLibrary(root);
        LocalSkinEntry real = library.importSkin("Real", false, NORMAL, MOUTH);
        Files.createDirectories(outside.resolve("real"));
        // The two forged entries point at a folder outside root, one with the real id and one with
        // a ../ id. Both must fail with IOException, the outside folder must survive, and the real
        // imported entry must stay listed.
        for (LocalSkinEntry entry : new LocalSkinEntry[] {
                new LocalSkinEntry("real", outside.resolve("real"), real.manifest(), NORMAL, MOUTH, null),
                new LocalSkinEntry("../real", outside.resolve("real"), real.manifest(), NORMAL, MOUTH, null)}) {
            assertThrows(IOException.class, () -> library.delete(entry));
            assertThrows(IOException.class, () -> library.rename(entry, "New"));
        }
        assertTrue(Files.exists(outside.resolve("real")));
        assertFalse(library.list().isEmpty());
    }
}
