package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/** Stand-in for Fabric API's KeyBindingHelper: keeps the bindings so the host can press them. Not Fabric's real code. */
public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new ArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        return binding;
    }

    /** Host: the registered bindings. */
    public static List<class_304> bindings() {
        return BINDINGS;
    }

    /** Host: no bindings. */
    public static void reset() {
        BINDINGS.clear();
    }
}
