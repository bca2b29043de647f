/*
 * Registers a key binding that defaults to F8. At the end of every client tick, it opens a new
 * AvatarEditorScreen for each true result of method_1436.
 */
package net.meltavo.dynamicskins.client.gui;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Registers the keybinding to open the avatar editor with the default key F8.
 */
public final class AvatarEditorKeyBinding {

    /**
     * Set by register() before the tick callback is added, so the callback never sees it null.
     */
    private static class_304 openEditorKey;

    private AvatarEditorKeyBinding() {}

    public static void register() {
        openEditorKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.dynamicskins.open_editor",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F8,
                "category.dynamicskins"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // When client.field_1724 is null, the key is not polled on that tick.
            if (client.field_1724 == null) return;
            while (openEditorKey.method_1436()) {
                client.method_1507(new AvatarEditorScreen());
            }
        });
    }
}
