/*
 * Lets a player pick two PNG textures, a normal one and a talking one, save them as a named entry
 * in a local skin library, and upload them to the server in chunks. method_25426 computes a wide
 * or compact layout and builds every widget, keeping typed text and pending images across
 * rebuilds. Images arrive from a file dialog or window file drops on background threads; validated
 * bytes are handed back through field_22787.execute into the pending fields. Each frame,
 * method_25394 re-derives widget visibility and button state from those fields. Selecting a
 * library entry loads its bytes and marks them saved. Closing restores the window's earlier drop
 * callback and releases thumbnail textures.
 */
package net.meltavo.dynamicskins.client.gui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.gui.widget.TexturePreviewWidget;
import net.meltavo.dynamicskins.client.library.LocalSkinEntry;
import net.meltavo.dynamicskins.client.library.LocalSkinLibrary;
import net.meltavo.dynamicskins.common.avatar.AvatarState;
import net.meltavo.dynamicskins.common.avatar.AvatarValidator;
import net.meltavo.dynamicskins.common.network.DynamicSkinsPackets;
import net.meltavo.dynamicskins.common.network.PacketSplitter;
import net.meltavo.dynamicskins.common.network.packet.C2S_DeleteAvatarPacket;
import net.meltavo.dynamicskins.common.network.packet.C2S_UploadAvatarPacket;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarEditorScreen extends class_437 {

    private static final Logger LOGGER      = LoggerFactory.getLogger("DynamicSkins/GUI");
    private static final int    MAX_PREVIEW_SIZE = 128;

    /**
     * Raw bytes of the chosen normal and talking PNGs. They stay null until a file passes
     * AvatarValidator or a library entry is selected, and both must be non-null before saving or
     * uploading.
     */
    private byte[] pendingIdleBytes = null;
    private byte[] pendingTalkBytes = null;
    private boolean isSlim = false;

    private class_4185 slimToggleButton;

    private TexturePreviewWidget idlePreview;
    private TexturePreviewWidget talkPreview;

    private String statusMessage = "";

    /* Layout, computed when the screen is initialised and read while rendering and handling clicks */
    private int dropIdleX, dropTalkX, dropY, dropTalkY;
    /**
     * Side length of both preview squares, recomputed by the layout on every rebuild. It is capped
     * at MAX_PREVIEW_SIZE in the desktop layout and can be as small as 32 in the compact one.
     */
    private int previewSize = MAX_PREVIEW_SIZE;
    private int editorLeft, editorRight, editorTop, editorBottom;
    private int nameLabelY;
    private GLFWDropCallback fileDropCallback;
    /**
     * Whatever drop callback the window had before ours was installed; method_25419 puts it back.
     */
    private GLFWDropCallback previousDropCallback;
    private final LocalSkinLibrary library = DynamicSkinsClientAccess.getLibrary();
    private List<LocalSkinEntry> libraryEntries = List.of();
    private LocalSkinEntry selectedEntry;
    private class_342 searchField;
    private class_342 libraryNameField;
    private class_342 nameField;
    private class_4185 primaryActionButton;
    private class_4185 saveOnlyButton;
    private class_4185 removeButton;
    private class_4185 doneButton;
    private class_4185 chooseIdleButton;
    private class_4185 chooseTalkButton;
    private class_4185 deleteButton;
    private class_4185 renameButton;
    private class_4185 editorTabButton;
    private class_4185 libraryTabButton;
    /**
     * True only while the pending bytes came from a library entry, so "Save & Use" can skip
     * saving. Any newly loaded file clears it.
     */
    private boolean pendingSaved;
    private boolean compactLayout;
    private enum CompactTab { EDITOR, LIBRARY }
    private CompactTab compactTab = CompactTab.EDITOR;
    private int libraryX, libraryY, libraryWidth, libraryListTop, libraryListBottom;
    /**
     * Index of the first filtered entry drawn. Scrolling only clamps it at zero; renderLibrary
     * clamps the upper end on the next frame.
     */
    private int libraryScroll;
    /**
     * A fresh id is made per upload and shared by the chunks of both textures.
     */
    private UUID uploadTransaction;
    /**
     * Both maps are keyed by library entry id. Only valid entries whose image could be read get a
     * thumbnail, so rows without one draw no picture.
     */
    private final Map<String, class_2960> libraryThumbnailIds = new HashMap<>();
    private final Map<String, class_1043> libraryThumbnailTextures = new HashMap<>();

    public AvatarEditorScreen() {
        super(class_2561.method_43470("Avatar Editor"));
    }

    /**
     * Can run more than once on the same instance, so text and state from the previous widgets are
     * read before the fields are replaced. The drop callback is installed only on the first run.
     */
    @Override
    protected void method_25426() {
        String retainedName = nameField == null ? "" : nameField.method_1882();
        String retainedSearch = searchField == null ? "" : searchField.method_1882();
        // The compact two-tab layout is chosen when field_22789 is under 720 or field_22790 is
        // under 400; otherwise the library sits in a left column beside the editor.
        compactLayout = field_22789 < 720 || field_22790 < 400;
        Layout layout = compactLayout ? layoutCompact() : layoutDesktop();
        editorLeft = layout.panelLeft();
        editorTop = layout.panelTop();
        editorRight = layout.panelRight();
        editorBottom = layout.panelBottom();

        previewSize = layout.previewSize();
        dropIdleX = layout.idleX();
        dropTalkX = layout.talkX();
        dropY = layout.previewY();
        dropTalkY = layout.talkPreviewY();
        reloadLibrary();
        if (fileDropCallback == null) installFileDropCallback();
        if (compactLayout) {
            // The two tab buttons each get (field_22789 - 20) / 2 in width. At 640 that is 310
            // each, at x 8 and 322, leaving a 4-pixel gap.
            editorTabButton = class_4185.method_46430(class_2561.method_43470("Editor"),
                    b -> switchCompactTab(CompactTab.EDITOR))
                    .method_46434(8, 4, (field_22789 - 20) / 2, 20).method_46431();
            libraryTabButton = class_4185.method_46430(class_2561.method_43470("Library"),
                    b -> switchCompactTab(CompactTab.LIBRARY))
                    .method_46434(12 + (field_22789 - 20) / 2, 4, (field_22789 - 20) / 2, 20).method_46431();
            method_37063(editorTabButton);
            method_37063(libraryTabButton);
            libraryX = 8;
            libraryY = 28;
            libraryWidth = field_22789 - 16;
        } else {
            editorTabButton = null;
            libraryTabButton = null;
            libraryX = 0;
            libraryY = 0;
            libraryWidth = libraryPanelWidth();
        }
        int searchX = libraryX + 12, searchY = libraryY + 18;
        searchField = new class_342(field_22793, searchX, searchY, libraryWidth - 24, 20,
                class_2561.method_43470("Search skins"));
        searchField.method_47404(class_2561.method_43470("Search skins..."));
        searchField.method_1852(retainedSearch);
        method_37063(searchField);
        // The separate rename field exists only in compact mode, where the editor's name field is
        // on the other tab. renameSelected reads whichever field matches the layout.
        if (compactLayout) {
            libraryNameField = new class_342(field_22793, libraryX + 12, field_22790 - 52, libraryWidth - 24, 20,
                    class_2561.method_43470("New skin name"));
            libraryNameField.method_47404(class_2561.method_43470("New name for selected skin"));
            if (selectedEntry != null && selectedEntry.valid()) libraryNameField.method_1852(selectedEntry.manifest().name());
            method_37063(libraryNameField);
        } else {
            libraryNameField = null;
        }
        // The two library buttons split the panel minus margins and a 4-pixel gap. With
        // libraryWidth 230 each is 101 wide, at libraryX + 12 and libraryX + 117.
        int libraryActionWidth = (libraryWidth - 28) / 2;
        deleteButton = class_4185.method_46430(class_2561.method_43470("Delete"), b -> confirmDeleteSelected())
                .method_46434(libraryX + 12, field_22790 - 28, libraryActionWidth, 20).method_46431();
        renameButton = class_4185.method_46430(class_2561.method_43470("Rename"), b -> renameSelected())
                .method_46434(libraryX + 16 + libraryActionWidth, field_22790 - 28, libraryActionWidth, 20).method_46431();
        method_37063(deleteButton); method_37063(renameButton);
        libraryListTop = libraryY + 45;
        // The compact bottom margin is 10 larger to fit the rename field at field_22790 - 52 above
        // the buttons at field_22790 - 28.
        libraryListBottom = field_22790 - (compactLayout ? 58 : 48);

        idlePreview = new TexturePreviewWidget(layout.idleX(), layout.previewY(), previewSize);
        talkPreview = new TexturePreviewWidget(layout.talkX(), layout.talkPreviewY(), previewSize);
        method_37063(idlePreview);
        method_37063(talkPreview);

        // Two side-by-side desktop buttons share the form width. With formWidth 300 each is 144,
        // and the second starts 156 to the right of formX.
        int buttonWidth  = (layout.formWidth() - 12) / 2;
        int buttonHeight = 20;
        int chooseIdleX = compactLayout ? layout.idleX() : layout.formX();
        int chooseTalkX = compactLayout ? layout.talkX() : layout.formX() + buttonWidth + 12;
        int chooseWidth = compactLayout ? previewSize : buttonWidth;
        chooseIdleButton = class_4185.method_46430(
                class_2561.method_43470(layout.shortLabels() ? "Normal PNG" : "Choose Normal PNG"),
                b -> openFilePicker(true))
                .method_46434(chooseIdleX, layout.chooseY(), chooseWidth, buttonHeight).method_46431();

        chooseTalkButton = class_4185.method_46430(
                class_2561.method_43470(layout.shortLabels() ? "Talking PNG" : "Choose Talking PNG"),
                b -> openFilePicker(false))
                .method_46434(chooseTalkX, compactLayout ? layout.talkPreviewY() + previewSize + 3 : layout.chooseY(), chooseWidth, buttonHeight).method_46431();

        method_37063(chooseIdleButton);
        method_37063(chooseTalkButton);

        /* Slim / Wide toggle */
        slimToggleButton = class_4185.method_46430(getSlimButtonText(), b -> {
            isSlim = !isSlim;
            b.method_25355(getSlimButtonText());
        })
        .method_46434(layout.formX(), layout.toggleY(), buttonWidth, buttonHeight).method_46431();
        method_37063(slimToggleButton);
        slimToggleButton.method_25358(layout.formWidth());

        nameLabelY = layout.nameY() - 11;
        nameField = new class_342(field_22793, layout.formX(), layout.nameY(), layout.formWidth(), 20,
                class_2561.method_43470("Skin name"));
        nameField.method_47404(class_2561.method_43470("Name your skin before saving"));
        // Text typed before a rebuild wins over the selected entry's stored name.
        if (!retainedName.isBlank()) nameField.method_1852(retainedName);
        else if (selectedEntry != null && selectedEntry.valid()) nameField.method_1852(selectedEntry.manifest().name());
        method_37063(nameField);

        primaryActionButton = class_4185.method_46430(class_2561.method_43470("Save & Use Skin"), b -> saveAndUse())
                .method_46434(layout.formX(), layout.actionY(), layout.formWidth(), buttonHeight).method_46431();
        method_37063(primaryActionButton);

        saveOnlyButton = class_4185.method_46430(class_2561.method_43470("Save Only"), b -> savePendingToLibrary())
                .method_46434(layout.formX(), layout.actionY() + 26, compactLayout ? layout.formWidth() : buttonWidth, buttonHeight).method_46431();
        method_37063(saveOnlyButton);

        removeButton = class_4185.method_46430(
                class_2561.method_43470("Remove Current"), b -> handleRemove())
                .method_46434(compactLayout ? layout.formX() : layout.formX() + buttonWidth + 12, layout.actionY() + (compactLayout ? 52 : 26), compactLayout ? layout.formWidth() : buttonWidth, buttonHeight).method_46431();
        method_37063(removeButton);

        doneButton = class_4185.method_46430(
                class_2561.method_43470("Done"), b -> this.method_25419())
                .method_46434(layout.formX(), layout.actionY() + (compactLayout ? 78 : 52), layout.formWidth(), buttonHeight).method_46431();
        method_37063(doneButton);
        // Pending images survive a rebuild, so the newly created previews are refilled from the
        // kept bytes.
        if (pendingIdleBytes != null) idlePreview.setImageBytes(pendingIdleBytes);
        if (pendingTalkBytes != null) talkPreview.setImageBytes(pendingTalkBytes);
        applyResponsiveVisibility();
        updateActionButtons();
    }

    /**
     * Centres a fixed-width column in the space right of the library. Example with field_22789
     * 1000 and field_22790 600: library 230, panel 560 at left 335, preview 128, top 123, centre
     * 615. Previews go at x 475 and 627, y 165. Choose row is at 303, toggle 331, name 369,
     * actions 397, panel bottom 473.
     */
    private Layout layoutDesktop() {
        int panelWidth = Math.min(560, field_22789 - libraryPanelWidth() - 24);
        int panelLeft = libraryPanelWidth() + (field_22789 - libraryPanelWidth() - panelWidth) / 2;
        // The preview grows with the height left over after about 330 pixels of form, clamped to
        // 80..128.
        int size = Math.min(MAX_PREVIEW_SIZE, Math.max(80, field_22790 - 330));
        int panelHeight = size + 226;
        int panelTop = Math.max(8, (field_22790 - panelHeight) / 2);
        int center = panelLeft + panelWidth / 2;
        int gap = 24;
        int formWidth = Math.min(300, panelWidth - 32);
        int previewY = panelTop + 42;
        int chooseY = previewY + size + 10;
        int toggleY = chooseY + 28;
        int nameY = toggleY + 38;
        int actionY = nameY + 28;
        return new Layout(panelLeft, panelTop, panelLeft + panelWidth, actionY + 76,
                size, center - gap / 2 - size, center + gap / 2, previewY, previewY,
                center - formWidth / 2, formWidth, chooseY, toggleY, nameY, actionY, false);
    }

    /**
     * Stacks both previews in the right column, with the form in the left column. Example at
     * 640x360: columns 294 wide starting at 20 and 326, preview size min(294, (318 - 52) / 2) =
     * 133. Previews sit at x 406, y 34 and y 193. Toggle is at 58, name 90, actions 118, and the
     * talking choose button at 329.
     */
    private Layout layoutCompact() {
        int panelLeft = 8;
        int panelRight = field_22789 - 8;
        int panelWidth = panelRight - panelLeft;
        int columnGap = 12;
        int columnWidth = (panelWidth - 24 - columnGap) / 2;
        int leftX = panelLeft + 12;
        int rightX = leftX + columnWidth + columnGap;
        int panelTop = 28;
        int previewY = panelTop + 6;
        int availableHeight = field_22790 - previewY - 8;
        int size = Math.max(32, Math.min(columnWidth, (availableHeight - 52) / 2));
        int talkY = previewY + size + 26;
        int toggleY = panelTop + 30;
        int nameY = toggleY + 32;
        int actionY = nameY + 28;
        return new Layout(panelLeft, panelTop, panelRight, field_22790,
                size, rightX + (columnWidth - size) / 2, rightX + (columnWidth - size) / 2, previewY, talkY,
                leftX, columnWidth, previewY + size + 3, toggleY, nameY, actionY, true);
    }

    /**
     * Only toggles visibility; no widgets are rebuilt.
     */
    private void switchCompactTab(CompactTab tab) {
        compactTab = tab;
        applyResponsiveVisibility();
    }

    /**
     * Called every frame as well as on tab change, so the state follows pending bytes without
     * extra listeners. On desktop both groups are always shown. The current tab's button gets
     * field_22763 false and the other true. A preview is shown only when it has an image.
     */
    private void applyResponsiveVisibility() {
        boolean showEditor = !compactLayout || compactTab == CompactTab.EDITOR;
        boolean showLibrary = !compactLayout || compactTab == CompactTab.LIBRARY;
        if (editorTabButton != null) editorTabButton.field_22763 = compactTab != CompactTab.EDITOR;
        if (libraryTabButton != null) libraryTabButton.field_22763 = compactTab != CompactTab.LIBRARY;
        if (idlePreview != null) idlePreview.field_22764 = showEditor && pendingIdleBytes != null;
        if (talkPreview != null) talkPreview.field_22764 = showEditor && pendingTalkBytes != null;
        if (chooseIdleButton != null) chooseIdleButton.field_22764 = showEditor;
        if (chooseTalkButton != null) chooseTalkButton.field_22764 = showEditor;
        if (slimToggleButton != null) slimToggleButton.field_22764 = showEditor;
        if (nameField != null) nameField.field_22764 = showEditor;
        if (primaryActionButton != null) primaryActionButton.field_22764 = showEditor;
        if (saveOnlyButton != null) saveOnlyButton.field_22764 = showEditor;
        if (removeButton != null) removeButton.field_22764 = showEditor;
        if (doneButton != null) doneButton.field_22764 = showEditor;
        if (searchField != null) searchField.field_22764 = showLibrary;
        if (libraryNameField != null) libraryNameField.field_22764 = showLibrary;
        if (deleteButton != null) deleteButton.field_22764 = showLibrary;
        if (renameButton != null) renameButton.field_22764 = showLibrary;
    }

    private class_2561 getSlimButtonText() {
        return class_2561.method_43470("Arms: " + (isSlim ? "Slim" : "Wide"));
    }

    /**
     * Scales with a third of field_22789, capped at 120 below 700 and at 230 otherwise, never
     * under 110. For example, 500 gives 120 and 300 gives 110.
     */
    private int libraryPanelWidth() {
        int max = field_22789 < 700 ? 120 : 230;
        return Math.max(110, Math.min(max, field_22789 / 3));
    }

    private int contentCenterX() {
        // On desktop this is the midpoint of the area right of the library column.
        return compactLayout ? field_22789 / 2 : (libraryPanelWidth() + field_22789) / 2;
    }

    /**
     * A null library yields an empty list. The selection is looked up again by id in the fresh
     * list, so it refers to the new entry object, or becomes null if that id is gone.
     */
    private void reloadLibrary() {
        libraryEntries = library == null ? List.of() : library.list();
        rebuildLibraryThumbnails();
        if (selectedEntry != null) selectedEntry = libraryEntries.stream()
                .filter(entry -> entry.id().equals(selectedEntry.id())).findFirst().orElse(null);
    }

    /**
     * Existing registrations are destroyed first so re-registering the same ids starts clean. An
     * entry whose image cannot be read is logged and skipped, not fatal.
     */
    private void rebuildLibraryThumbnails() {
        destroyLibraryThumbnails();
        if (field_22787 == null) return;
        for (LocalSkinEntry entry : libraryEntries) {
            if (!entry.valid()) continue;
            try {
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(entry.normalBytes()));
                class_1043 texture = new class_1043(image);
                // The id is derived from the entry id, so one entry always maps to the same
                // texture id across reloads.
                class_2960 id = new class_2960("dynamicskins", "library/thumbnail/" + entry.id());
                field_22787.method_1531().method_4616(id, texture);
                libraryThumbnailIds.put(entry.id(), id);
                libraryThumbnailTextures.put(entry.id(), texture);
            } catch (IOException e) {
                LOGGER.warn("Could not create thumbnail for {}", entry.id());
            }
        }
    }

    private void destroyLibraryThumbnails() {
        if (field_22787 != null) for (class_2960 id : libraryThumbnailIds.values()) field_22787.method_1531().method_4615(id);
        libraryThumbnailIds.clear();
        libraryThumbnailTextures.clear();
    }

    /**
     * Case-insensitive substring match on the stripped query. An empty query keeps every entry;
     * the id always counts, the display name only for valid entries.
     */
    private List<LocalSkinEntry> filteredEntries() {
        String query = searchField == null ? "" : searchField.method_1882().strip().toLowerCase(Locale.ROOT);
        return libraryEntries.stream().filter(entry -> query.isEmpty()
                || entry.id().toLowerCase(Locale.ROOT).contains(query)
                || entry.valid() && entry.manifest().name().toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * Rows are 30 pixels tall on a 34-pixel pitch, matching the hit test in method_25402. Scroll
     * is clamped here against the current filter, so a shrinking result list pulls the view back
     * up.
     */
    private void renderLibrary(class_332 context) {
        int panelRight = libraryX + libraryWidth;
        context.method_25294(libraryX, libraryY, panelRight, field_22790, 0xE0101010);
        context.method_25294(panelRight - 1, libraryY, panelRight, field_22790, 0xFF707070);
        context.method_27535(field_22793, class_2561.method_43470("Skin Library"), libraryX + 12, libraryY + 7, 0xFFFFFF);
        List<LocalSkinEntry> entries = filteredEntries();
        int visibleRows = visibleLibraryRows();
        int maxScroll = Math.max(0, entries.size() - visibleRows);
        libraryScroll = Math.max(0, Math.min(libraryScroll, maxScroll));
        int y = libraryListTop;
        for (int i = libraryScroll; i < entries.size() && i < libraryScroll + visibleRows; i++) {
            LocalSkinEntry entry = entries.get(i);
            boolean selected = selectedEntry != null && selectedEntry.id().equals(entry.id());
            context.method_25294(libraryX + 8, y, panelRight - 8, y + 30, selected ? 0xCC356AA0 : 0xAA202020);
            int color = entry.valid() ? 0xFFFFFF : 0xFF7777;
            String title = entry.valid() ? entry.manifest().name() : entry.id() + " (invalid)";
            class_2960 thumbnail = libraryThumbnailIds.get(entry.id());
            if (thumbnail != null) {
                // The source region is sized from the PNG's own width. For a 64-wide image face is
                // 8; the two draws take 8-pixel squares at offsets (8,8) and (40,8) and scale both
                // onto the same 26-pixel box, the second over the first.
                int textureSize = AvatarValidator.readWidth(entry.normalBytes());
                int face = textureSize / 8;
                context.method_25293(thumbnail, libraryX + 12, y + 2, 26, 26, face, face, face, face, textureSize, textureSize);
                context.method_25293(thumbnail, libraryX + 12, y + 2, 26, 26, face * 5, face, face, face, textureSize, textureSize);
            }
            // Allows roughly one character per 6 pixels after the 48-pixel thumbnail margin. At
            // width 230 that is 30 characters, with a floor of 6.
            int titleLength = Math.max(6, (libraryWidth - 48) / 6);
            context.method_27535(field_22793, class_2561.method_43470(trim(title, titleLength)), libraryX + 44, y + 5, color);
            if (entry.valid()) context.method_27535(field_22793, class_2561.method_43470(
                    libraryWidth < 150 ? (entry.manifest().slim() ? "Slim" : "Wide") : (entry.manifest().slim() ? "Slim / Alex" : "Default / Steve")),
                    libraryX + 44, y + 17, 0xB8B8B8);
            y += 34;
        }
        if (entries.isEmpty()) context.method_27535(field_22793, class_2561.method_43470("No saved skins"), libraryX + 14, libraryListTop + 10, 0xAAAAAA);
        if (!compactLayout) context.method_27535(field_22793, class_2561.method_43470(libraryWidth < 150 ? "Select a skin" : "Click a saved skin to load it"),
                libraryX + 12, field_22790 - 42, 0xAAAAAA);
    }

    /**
     * At least one row even when the list area is too short. Example: top 45 and bottom 552 give
     * 507 / 34 = 14 rows.
     */
    private int visibleLibraryRows() {
        return Math.max(1, (libraryListBottom - libraryListTop) / 34);
    }

    /**
     * Result length never exceeds max for max of 2 or more. For example, "Summer outfit" with max
     * 6 becomes "Summe" plus an ellipsis.
     */
    private static String trim(String value, int max) {
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "\u2026";
    }

    /**
     * An invalid entry is still selected, so Delete works on it, but its bytes are not loaded. A
     * valid one replaces both pending images, the arm setting and the names, and counts as already
     * saved.
     */
    private void selectLibraryEntry(LocalSkinEntry entry) {
        selectedEntry = entry;
        if (!entry.valid()) { setStatus("Invalid library entry: " + entry.error()); return; }
        pendingIdleBytes = entry.normalBytes();
        pendingTalkBytes = entry.mouthBytes();
        pendingSaved = true;
        isSlim = entry.manifest().slim();
        if (nameField != null) nameField.method_1852(entry.manifest().name());
        if (libraryNameField != null) libraryNameField.method_1852(entry.manifest().name());
        if (slimToggleButton != null) slimToggleButton.method_25355(getSlimButtonText());
        idlePreview.setImageBytes(pendingIdleBytes);
        talkPreview.setImageBytes(pendingTalkBytes);
        setStatus("Selected " + entry.manifest().name());
        updateActionButtons();
        if (compactLayout) switchCompactTab(CompactTab.EDITOR);
    }

    /**
     * Returns true only after the library import succeeds. Selecting the imported entry then sets
     * pendingSaved and refreshes the previews from its stored bytes.
     */
    private boolean savePendingToLibrary() {
        if (pendingIdleBytes == null || pendingTalkBytes == null) {
            setStatus("Complete steps 1 and 2 first");
            return false;
        }
        String name = nameField == null ? "" : nameField.method_1882().strip();
        if (name.isBlank()) {
            setStatus("Step 3: enter a name for this skin");
            if (nameField != null) nameField.method_25365(true);
            return false;
        }
        try {
            LocalSkinEntry imported = library.importSkin(name, isSlim, pendingIdleBytes, pendingTalkBytes);
            reloadLibrary();
            selectLibraryEntry(imported);
            setStatus("Saved to this instance: " + imported.manifest().name());
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save skin to library", e);
            setStatus("Could not save skin: " + e.getMessage());
            return false;
        }
    }

    /**
     * Upload runs only if the images are already saved or saving just succeeded.
     */
    private void saveAndUse() {
        if (!pendingSaved && !savePendingToLibrary()) return;
        handleUpload();
    }

    private void renameSelected() {
        if (selectedEntry == null || !selectedEntry.valid()) { setStatus("Select a valid saved skin first"); return; }
        class_342 renameSource = compactLayout ? libraryNameField : nameField;
        String name = renameSource == null ? "" : renameSource.method_1882().strip();
        if (name.isBlank()) { setStatus("Enter the new name first"); return; }
        try {
            selectedEntry = library.rename(selectedEntry, name);
            reloadLibrary();
            if (nameField != null) nameField.method_1852(selectedEntry.manifest().name());
            if (libraryNameField != null) libraryNameField.method_1852(selectedEntry.manifest().name());
            setStatus("Renamed saved skin");
        } catch (IOException e) { setStatus("Rename failed: " + e.getMessage()); }
    }

    /**
     * The entry is captured now so the confirmed delete targets it even if the selection changes.
     * The callback first switches back to this screen, then deletes only on confirmation.
     */
    private void confirmDeleteSelected() {
        if (selectedEntry == null) return;
        LocalSkinEntry deleting = selectedEntry;
        field_22787.method_1507(new class_410(confirmed -> {
            field_22787.method_1507(this);
            if (!confirmed) return;
            try { library.delete(deleting); selectedEntry = null; reloadLibrary(); setStatus("Deleted from local library"); }
            catch (IOException e) { setStatus("Delete failed: " + e.getMessage()); }
        }, class_2561.method_43470("Delete saved skin?"),
                class_2561.method_43470("This removes only the local library copy.")));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean libraryVisible = !compactLayout || compactTab == CompactTab.LIBRARY;
        // The x range is inset by 8 on both sides, matching the row rectangles drawn in
        // renderLibrary.
        if (libraryVisible && mouseX >= libraryX + 8 && mouseX < libraryX + libraryWidth - 8 && mouseY >= libraryListTop && mouseY < libraryListBottom) {
            // The row is computed from the same 34-pixel row height and scroll offset that
            // renderLibrary uses. A click below the last entry, or below the last drawn row,
            // selects nothing.
            int row = ((int) mouseY - libraryListTop) / 34 + libraryScroll;
            List<LocalSkinEntry> entries = filteredEntries();
            boolean drawn = row - libraryScroll < visibleLibraryRows();
            if (row >= 0 && row < entries.size() && drawn) { selectLibraryEntry(entries.get(row)); return true; }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        boolean libraryVisible = !compactLayout || compactTab == CompactTab.LIBRARY;
        if (libraryVisible && mouseX >= libraryX && mouseX < libraryX + libraryWidth && mouseY >= libraryListTop && mouseY < libraryListBottom) {
            // One row per wheel event, whatever its magnitude; negative amounts move down the
            // list.
            libraryScroll = Math.max(0, libraryScroll + (amount < 0 ? 1 : -1));
            return true;
        }
        return super.method_25401(mouseX, mouseY, amount);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Opens the same confirmation as the Delete button, only when class_437.method_25442() is
        // true and a skin is selected.
        if (keyCode == GLFW.GLFW_KEY_DELETE && class_437.method_25442() && selectedEntry != null) { confirmDeleteSelected(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }


    /**
     * The first path fills the normal slot only if it is still empty; every later path targets the
     * talking slot. Dropping two files on a fresh editor fills both slots.
     */
    public void filesDropped(List<Path> paths) {
        if (paths == null || paths.isEmpty()) return;
        if (compactLayout) switchCompactTab(CompactTab.EDITOR);
        boolean idle = pendingIdleBytes == null;
        for (Path path : paths) { loadDroppedTexture(path, idle); idle = false; }
    }

    /**
     * GLFW may call the native callback outside the game's task queue, so paths are collected
     * there and filesDropped runs through field_22787.execute. The returned previous callback is
     * kept for restoring on close.
     */
    private void installFileDropCallback() {
        if (field_22787 == null || field_22787.method_22683() == null) return;
        long handle = field_22787.method_22683().method_4490();
        fileDropCallback = GLFWDropCallback.create((window, count, names) -> {
            List<Path> paths = new ArrayList<>(count);
            for (int i = 0; i < count; i++) paths.add(Path.of(GLFWDropCallback.getName(names, i)));
            field_22787.execute(() -> filesDropped(paths));
        });
        previousDropCallback = GLFW.glfwSetDropCallback(handle, fileDropCallback);
    }

    /**
     * The extension check is case-insensitive on the path text. Reading and validation happen on a
     * new thread, so a failure only sets a status and leaves the pending state untouched.
     */
    private void loadDroppedTexture(Path path, boolean isIdle) {
        if (path == null || !path.toString().toLowerCase(Locale.ROOT).endsWith(".png")) { setStatus("Only PNG images can be dropped"); return; }
        new Thread(() -> {
            try {
                byte[] bytes = Files.readAllBytes(path);
                AvatarValidator.ValidationResult result = AvatarValidator.validate(bytes);
                if (result != AvatarValidator.ValidationResult.OK) { setStatus("Invalid image: " + result.name()); return; }
                field_22787.execute(() -> applyPendingTexture(isIdle, bytes));
            } catch (IOException e) { LOGGER.error("Failed to read dropped file: {}", path, e); setStatus("Failed to read dropped file"); }
        }, "DynamicSkins-FileDrop").start();
    }

    /**
     * Any newly loaded image drops the library selection and the saved flag, so the next "Save &
     * Use" writes a new entry.
     */
    private void applyPendingTexture(boolean isIdle, byte[] bytes) {
        pendingSaved = false;
        selectedEntry = null;
        if (isIdle) { pendingIdleBytes = bytes; idlePreview.setImageBytes(bytes); }
        else { pendingTalkBytes = bytes; talkPreview.setImageBytes(bytes); }
        setStatus((isIdle ? "Normal" : "Talking") + " texture ready");
        updateActionButtons();
    }

    /**
     * Library and editor backgrounds are drawn first. The widgets follow, and the watermarks are
     * drawn last so they cover the preview images.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context);
        applyResponsiveVisibility();

        int centerX = contentCenterX();

        updateActionButtons();
        boolean showEditor = !compactLayout || compactTab == CompactTab.EDITOR;
        boolean showLibrary = !compactLayout || compactTab == CompactTab.LIBRARY;
        if (showLibrary) renderLibrary(context);
        if (showEditor) {
            int visibleBottom = Math.min(field_22790, editorBottom);
            context.method_25294(editorLeft, editorTop, editorRight, visibleBottom, 0xE0101010);
            context.method_25294(editorLeft, editorTop, editorRight, editorTop + 1, 0xFF555555);
            context.method_25294(editorLeft, visibleBottom - 1, editorRight, visibleBottom, 0xFF555555);
            drawDropZone(context, dropIdleX,  dropY,      compactLayout ? "Drop PNG" : "Drop normal PNG here", pendingIdleBytes != null);
            drawDropZone(context, dropTalkX,  dropTalkY, compactLayout ? "Drop PNG" : "Drop talking PNG here",  pendingTalkBytes != null);
            // In compact mode there is no bottom status line, so a status message replaces the
            // heading, trimmed to 52 characters.
            String heading = compactLayout && !statusMessage.isEmpty() ? trim(statusMessage, 52) : "DynamicSkins Editor";
            context.method_27534(field_22793, class_2561.method_43470(heading),
                    compactLayout ? nameField.method_46426() + nameField.method_25368() / 2 : centerX, editorTop + 6,
                    compactLayout && !statusMessage.isEmpty() ? 0xFFCC66 : 0xFFFFFF);
            if (!compactLayout && field_22790 >= 480) context.method_27534(field_22793,
                    class_2561.method_43470("Choose two matching PNG files, save them, then use the skin"), centerX, editorTop + 18, 0xAAAAAA);
            context.method_27535(field_22793, class_2561.method_43470("Skin name"), nameField.method_46426(), nameLabelY, 0xFFFFFF);
        }
        if (!compactLayout && !statusMessage.isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43470(statusMessage), centerX, field_22790 - 10, 0xFFCC66);
        }

        super.method_25394(context, mouseX, mouseY, delta);
        if (showEditor && pendingIdleBytes != null) drawWatermarkOverlay(context, idlePreview.method_46426(), idlePreview.method_46427(), previewSize);
        if (showEditor && pendingTalkBytes != null) drawWatermarkOverlay(context, talkPreview.method_46426(), talkPreview.method_46427(), previewSize);
    }

    /**
     * Draws a 9 by 9 grid of the player name, or "PREVIEW", plus the current time to the second,
     * in translucent white. The grid is centred on the preview, lifted to depth 200 and rotated
     * -30 degrees. Columns are spaced by text width plus 24 and rows by 22; the transform is
     * undone by the paired matrix calls around the loop.
     */
    private void drawWatermarkOverlay(class_332 context, int x, int y, int size) {
        String owner = field_22787.field_1724 != null ? field_22787.field_1724.method_5477().getString() : "PREVIEW";
        String watermarkText = owner + " • " + LocalTime.now().withNano(0);
        context.method_44379(x, y, x + size, y + size);
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(x + size / 2.0f, y + size / 2.0f, 200.0f);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-30.0f));
        int textWidth = field_22793.method_1727(watermarkText);
        int spacingX = textWidth + 24;
        int spacingY = 22;
        for (int row = -4; row <= 4; row++) for (int col = -4; col <= 4; col++) {
            context.method_51433(field_22793, watermarkText, col * spacingX - textWidth / 2, row * spacingY, 0x66FFFFFF, false);
        }
        matrices.method_22909();
        context.method_44380();
    }

    /**
     * A dark square with a 2-pixel border on each side. The plus sign and label appear only while
     * no image is set, and squares under 100 pixels use the short label.
     */
    private void drawDropZone(class_332 context, int x, int y, String label, boolean selected) {
        context.method_25294(x, y, x + previewSize, y + previewSize, 0xFF151515);
        context.method_25294(x,                y,                x + previewSize, y + 2,           0xFF606060);
        context.method_25294(x,                y + previewSize - 2, x + previewSize, y + previewSize, 0xFF606060);
        context.method_25294(x,                y,                x + 2,           y + previewSize, 0xFF606060);
        context.method_25294(x + previewSize - 2, y,             x + previewSize, y + previewSize, 0xFF606060);
        if (!selected) {
            String responsiveLabel = previewSize < 100 ? "Drop PNG" : label;
            int textWidth = field_22793.method_1727(responsiveLabel);
            context.method_27534(field_22793, class_2561.method_43470("+"), x + previewSize / 2, y + previewSize / 2 - 14, 0x888888);
            context.method_27535(field_22793, class_2561.method_43470(responsiveLabel), x + (previewSize - textWidth) / 2, y + previewSize / 2, 0xAAAAAA);
        }
    }

    /**
     * The dialog blocks, so it runs on its own thread with a single "*.png" filter. A null path
     * from a cancelled dialog returns silently. The filter memory lives on the stack frame until
     * the dialog returns.
     */
    private void openFilePicker(boolean isIdle) {
        new Thread(() -> {
            String path;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.png")).flip();
                path = TinyFileDialogs.tinyfd_openFileDialog(
                        isIdle ? "Select Idle Texture" : "Select Talk Texture",
                        "", filters, "PNG Images", false);
            }
            if (path == null) return;
            try {
                byte[] bytes = Files.readAllBytes(Path.of(path));
                AvatarValidator.ValidationResult result = AvatarValidator.validate(bytes);
                if (result != AvatarValidator.ValidationResult.OK) {
                    setStatus("Invalid image: " + result.name());
                    return;
                }
                field_22787.execute(() -> applyPendingTexture(isIdle, bytes));
            } catch (IOException e) {
                LOGGER.error("Failed to read file: {}", path, e);
                setStatus("Failed to read file");
            }
        }, "DynamicSkins-FilePicker").start();
    }

    /**
     * Rechecks both textures even though the button state already requires them, since saveAndUse
     * can reach here directly.
     */
    private void handleUpload() {
        if (pendingIdleBytes == null) { setStatus("Step 1: choose a Normal texture"); return; }
        if (pendingTalkBytes == null) { setStatus("Step 2: choose a Talking texture"); return; }

        if (!ClientPlayNetworking.canSend(DynamicSkinsPackets.C2S_UPLOAD_AVATAR)) {
            setStatus("Not connected to server");
            return;
        }

        uploadTransaction = UUID.randomUUID();
        // The listener reads isSlim when the server's result arrives, not when the chunks were
        // sent.
        DynamicSkinsClientAccess.getManager().setUploadResultListener((ok, msg) -> {
            setStatus((ok ? "\u2713 " : "\u2717 ") + msg);
            // Apply the slim setting locally once the server confirms success.
            if (ok && field_22787 != null && field_22787.field_1724 != null) {
                DynamicSkinsClientAccess.getManager()
                        .setSlim(field_22787.field_1724.method_5667(), isSlim);
            }
        });

        sendChunked(uploadTransaction, AvatarState.IDLE,     pendingIdleBytes);
        sendChunked(uploadTransaction, AvatarState.TALKING, pendingTalkBytes);
        setStatus("Uploading...");
    }

    /**
     * Releases preview textures and thumbnails and detaches the upload listener, so no callback
     * targets this closed screen.
     */
    @Override
    public void method_25419() {
        if (idlePreview != null) idlePreview.onClose();
        if (talkPreview != null) talkPreview.onClose();
        destroyLibraryThumbnails();
        // The window's previous drop callback is put back before ours is freed, so GLFW never
        // calls into a released native callback object and the game's own file dropping works.
        if (fileDropCallback != null) {
            if (field_22787 != null && field_22787.method_22683() != null)
                GLFW.glfwSetDropCallback(field_22787.method_22683().method_4490(), previousDropCallback);
            fileDropCallback.free();
            fileDropCallback = null;
        }
        if (DynamicSkinsClientAccess.getManager() != null) DynamicSkinsClientAccess.getManager().setUploadResultListener(null);
        super.method_25419();
    }

    /**
     * Each chunk carries its index, the total count, the arm setting and the transaction id. Three
     * chunks are sent as indices 0, 1 and 2, each with total 3.
     */
    private void sendChunked(UUID transactionId, AvatarState state, byte[] data) {
        List<byte[]> chunks = PacketSplitter.split(data);
        int total = chunks.size();
        for (int i = 0; i < total; i++) {
            C2S_UploadAvatarPacket packet = new C2S_UploadAvatarPacket(
                    transactionId, state, i, total, isSlim, chunks.get(i));
            ClientPlayNetworking.send(DynamicSkinsPackets.C2S_UPLOAD_AVATAR, packet.write());
        }
    }

    /**
     * The delete request is sent and the screen closes without waiting for any reply.
     */
    private void handleRemove() {
        if (!ClientPlayNetworking.canSend(DynamicSkinsPackets.C2S_DELETE_AVATAR)) {
            setStatus("Not connected to server");
            return;
        }
        ClientPlayNetworking.send(DynamicSkinsPackets.C2S_DELETE_AVATAR, C2S_DeleteAvatarPacket.write());
        setStatus("Avatar removed");
        this.method_25419();
    }

    /**
     * Background file threads call this too, so the write is queued through field_22787.execute
     * rather than done directly.
     */
    private void setStatus(String message) {
        field_22787.execute(() -> statusMessage = message);
    }

    /**
     * Run every frame, so the buttons follow typing in the name field. "Save Only" needs both
     * images and a name. The main button needs both images plus either a saved state or a name,
     * and it reads "Use This Skin" when already saved.
     */
    private void updateActionButtons() {
        boolean texturesReady = pendingIdleBytes != null && pendingTalkBytes != null;
        boolean hasName = nameField != null && !nameField.method_1882().strip().isEmpty();
        if (saveOnlyButton != null) saveOnlyButton.field_22763 = texturesReady && hasName;
        if (primaryActionButton != null) {
            primaryActionButton.field_22763 = texturesReady && (pendingSaved || hasName);
            primaryActionButton.method_25355(class_2561.method_43470(pendingSaved ? "Use This Skin" : "Save & Use Skin"));
        }
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Pixel positions for one layout pass. talkPreviewY equals previewY on desktop, and
     * shortLabels is true only for the compact layout.
     */
    private record Layout(int panelLeft, int panelTop, int panelRight, int panelBottom, int previewSize,
                          int idleX, int talkX, int previewY, int talkPreviewY, int formX, int formWidth,
                          int chooseY, int toggleY, int nameY, int actionY, boolean shortLabels) {}
}
