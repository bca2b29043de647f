/*
 * Drives the avatar editor as a player would, on a fresh client host with a connected server
 * player under a random id and the client's local skin library. Each click draws a frame first and
 * then presses the widget whose message text matches, one pixel inside its top-left corner. Work
 * that finishes later, such as loading dropped files or the server's upload result, is awaited
 * with tickUntil on the text of a frame. The tests cover saving and applying skins, refused input,
 * library list operations and the compact tab layout.
 */
package net.meltavo.dynamicskins.client.gui;

import static net.meltavo.dynamicskins.TestHost.png;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.meltavo.dynamicskins.TestHost;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.library.LocalSkinEntry;
import net.meltavo.dynamicskins.client.library.LocalSkinLibrary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The F8 editor and its library, used as a player does, against a started server. */
class EditorTest {
    /**
     * Both images use 64 px, the smallest allowed square size.
     */
    private static final byte[] NORMAL = png(64, 64, 1);
    private static final byte[] TALKING = png(64, 64, 2);

    @TempDir
    Path gameDir;
    /**
     * The files to drop get their own temporary folder, apart from the game folder the client
     * uses.
     */
    @TempDir
    Path files;
    private final UUID self = UUID.randomUUID();
    private class_310 client;
    private LocalSkinLibrary library;

    @BeforeEach
    void start() {
        client = TestHost.start(gameDir, true);
        TestHost.connect(self);
        library = DynamicSkinsClientAccess.getLibrary();
    }

    private class_437 openEditor() {
        // The first registered key binding is pressed. The tick that follows lets the client open
        // the screen.
        KeyBindingHelper.bindings().get(0).press();
        client.tick();
        return assertInstanceOf(AvatarEditorScreen.class, client.field_1755);
    }

    /**
     * This returns the first child whose message text equals the given string. orElseThrow fails
     * the test when no such widget exists.
     */
    private class_339 widget(String message) {
        return client.field_1755.method_25396().stream()
                .filter(widget -> widget.method_25369().getString().equals(message)).findFirst().orElseThrow();
    }

    /** A player clicks what the last frame showed. */
    private void click(String message) {
        frame();
        class_339 widget = widget(message);
        // The press lands at x+1, y+1 with button 0, inside the widget's top-left corner.
        client.field_1755.method_25402(widget.method_46426() + 1, widget.method_46427() + 1, 0);
    }

    private void type(String field, String text) {
        ((class_342) widget(field)).method_1852(text);
    }

    /**
     * Each call renders into a fresh context and returns only the text drawn in that frame.
     */
    private List<String> frame() {
        class_332 context = new class_332();
        client.field_1755.method_25394(context, 0, 0, 0);
        return context.drawn;
    }

    private void drop(String name, byte[] bytes) throws Exception {
        drop(List.of(Files.write(files.resolve(name), bytes)));
    }

    private void drop(List<Path> paths) {
        ((AvatarEditorScreen) client.field_1755).filesDropped(paths);
    }

    private void dropPair(byte[] normal, byte[] talking) throws Exception {
        // Both files are dropped at once. The wait ends when neither drop prompt is drawn, which
        // means both slots are filled.
        drop(List.of(Files.write(files.resolve("n.png"), normal), Files.write(files.resolve("t.png"), talking)));
        TestHost.tickUntil(() -> !frame().contains("Drop normal PNG here") && !frame().contains("Drop talking PNG here"));
    }

    private Path stored(String file) {
        // This is the player's stored avatar folder, dynamicskins/<uuid> under the game folder.
        return gameDir.resolve("dynamicskins").resolve(self.toString()).resolve(file);
    }

    @Test
    void editorSavesUploadsUsesAndRemovesSkins() throws Exception {
        openEditor();
        dropPair(NORMAL, TALKING);
        type("Skin name", "My Skin");
        // After this click, the stored meta must hold slim true.
        click("Arms: Wide");
        click("Save & Use Skin");
        // The result text arrives only after the upload round trip, hence the wait.
        TestHost.tickUntil(() -> frame().contains("\u2713 Skin applied"));

        // The name "My Skin" is stored in the library folder my-skin.
        Path saved = library.root().resolve("my-skin");
        assertTrue(Files.exists(saved.resolve("skin.json")));
        assertArrayEquals(NORMAL, Files.readAllBytes(saved.resolve("skin_normal.png")));
        assertArrayEquals(TALKING, Files.readAllBytes(saved.resolve("skin_mouth.png")));
        assertArrayEquals(NORMAL, Files.readAllBytes(stored("idle.png")));
        assertTrue(Files.readString(stored("meta.json")).contains("\"slim\": true"));
        assertNotNull(client.method_1531().registered(new class_2960("dynamicskins", "avatar/" + self + "/idle")));
        assertNotNull(client.method_1531().registered(new class_2960("dynamicskins", "avatar/" + self + "/talk")));

        byte[] second = png(64, 64, 3);
        drop("second.png", second);
        // A single PNG dropped after a full pair fills the talking slot.
        TestHost.tickUntil(() -> frame().contains("Talking texture ready"));
        type("Skin name", "Second");
        click("Save Only");
        assertTrue(Files.exists(library.root().resolve("second/skin.json")));
        // Save Only adds the library entry but leaves the applied idle image as it was.
        assertArrayEquals(NORMAL, Files.readAllBytes(stored("idle.png")));

        drop("third.png", second);
        TestHost.tickUntil(() -> frame().contains("Talking texture ready"));
        assertEquals("Save & Use Skin", widget("Save & Use Skin").method_25369().getString());
        // Point (20, 50) lies in the first library row. Rows are 34 px apart, as the library test
        // shows with y 84 for the second row.
        client.field_1755.method_25402(20, 50, 0);
        Thread.sleep(1_600);
        click("Use This Skin");
        client.tick();
        // Applying a skin again must raise the stored meta's version to 2.
        assertTrue(Files.readString(stored("meta.json")).contains("\"version\": 2"));
        assertArrayEquals(TALKING, Files.readAllBytes(stored("talk.png")));

        click("Remove Current");
        // Remove Current must delete the stored meta and close the screen. After a tick, the idle
        // texture must be unregistered.
        assertFalse(Files.exists(stored("meta.json")));
        assertNull(client.field_1755);
        client.tick();
        assertNull(client.method_1531().registered(new class_2960("dynamicskins", "avatar/" + self + "/idle")));
    }

    @Test
    void editorRefusesBadFilesMissingNamesAndAMissingConnection() throws Exception {
        openEditor();
        drop("skin.txt", NORMAL);
        // A dropped file without the .png extension is refused at once, with no tick needed.
        assertTrue(frame().contains("Only PNG images can be dropped"));
        drop("wide.png", png(64, 32, 1));
        // A 64×32 image is refused only after loading, with the message naming NOT_SQUARE.
        TestHost.tickUntil(() -> frame().contains("Invalid image: NOT_SQUARE"));

        dropPair(NORMAL, TALKING);
        frame();
        // No name has been typed, so field_22763 of both save buttons must be false.
        assertFalse(widget("Save Only").field_22763);
        assertFalse(widget("Save & Use Skin").field_22763);

        ClientPlayNetworking.disconnect();
        type("Skin name", "Offline");
        click("Save & Use Skin");
        // Without a connection, Save & Use Skin still writes the library entry, and only the
        // upload part reports the missing connection.
        assertTrue(Files.exists(library.root().resolve("offline/skin.json")));
        assertTrue(frame().contains("Not connected to server"));
    }

    @Test
    void libraryListsSearchesRenamesDeletesAndScrolls() throws Exception {
        for (String name : List.of("Alpha", "Beta")) library.importSkin(name, false, NORMAL, TALKING);
        // An empty folder is listed as an invalid entry, with the suffix " (invalid)".
        Files.createDirectories(library.root().resolve("broken"));
        class_437 editor = openEditor();
        assertTrue(frame().containsAll(List.of("Alpha", "Beta", "broken (invalid)")));

        // The lowercase query "alp" must match "Alpha" and hide "Beta".
        type("Search skins", "alp");
        assertTrue(frame().contains("Alpha"));
        assertFalse(frame().contains("Beta"));
        type("Search skins", "");

        // At y 50 + 34 the click selects the second row, Beta, which is renamed to Gamma.
        editor.method_25402(20, 50 + 34, 0);
        type("Skin name", "Gamma");
        click("Rename");
        assertTrue(library.list().stream().anyMatch(entry -> entry.valid() && entry.manifest().name().equals("Gamma")));

        editor.method_25402(20, 50, 0);
        // Delete opens a class_410 confirmation. No returns to the same editor with the folder
        // kept, and Yes removes it.
        click("Delete");
        assertInstanceOf(class_410.class, client.field_1755);
        click("No");
        assertEquals(editor, client.field_1755);
        assertTrue(Files.exists(library.root().resolve("alpha")));
        click("Delete");
        click("Yes");
        assertFalse(Files.exists(library.root().resolve("alpha")));

        editor.method_25402(20, 50, 0);
        class_437.setShiftDown(true);
        // With shift held, key code 261 opens the same delete confirmation.
        editor.method_25404(261, 0, 0);
        assertInstanceOf(class_410.class, client.field_1755);
        click("No");

        for (int i = 0; i < 14; i++) library.importSkin("Skin " + (char) ('a' + i), false, NORMAL, TALKING);
        // The editor is set as the screen again so that its list includes the 14 new entries.
        client.method_1507(editor);
        assertTrue(frame().contains("broken (invalid)"));
        // With 14 more entries, the list overflows, so "Skin j" is not drawn.
        assertFalse(frame().contains("Skin j"));
        // One scroll step of -1 at (20, 100) scrolls "broken (invalid)" out of view and "Skin j"
        // into it.
        editor.method_25401(20, 100, -1);
        assertFalse(frame().contains("broken (invalid)"));
        assertTrue(frame().contains("Skin j"));
    }

    @Test
    void compactLayoutSwitchesTabsAndRenamesFromTheLibraryTab() throws Exception {
        library.importSkin("Alpha", false, NORMAL, TALKING);
        // At a width of 600 the editor uses the compact layout, with the library on its own tab.
        client.width = 600;
        openEditor();
        assertFalse(frame().contains("Skin Library"));
        click("Library");
        assertTrue(frame().contains("Skin Library"));
        // On the library tab, field_22764 of the name field must be false. After a row is clicked
        // at (20, 80), it must be true.
        assertFalse(widget("Skin name").field_22764);

        client.field_1755.method_25402(20, 80, 0);
        assertTrue(widget("Skin name").field_22764);
        click("Library");
        // Back on the library tab, the rename reads the "New skin name" field.
        type("New skin name", "Renamed");
        click("Rename");
        LocalSkinEntry entry = library.list().get(0);
        assertEquals("Renamed", entry.manifest().name());
    }
}
