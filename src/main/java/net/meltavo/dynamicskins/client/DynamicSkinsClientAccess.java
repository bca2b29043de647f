/*
 * Holds the client avatar manager and local skin library in static fields so client code can reach
 * them without passing references. The setters are called during client initialization, and both
 * getters return null before then.
 */
package net.meltavo.dynamicskins.client;

import net.meltavo.dynamicskins.client.library.LocalSkinLibrary;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

/**
 * Static access to client managers from anywhere in the client code.
 */
public final class DynamicSkinsClientAccess {

    private static ClientAvatarManager manager;
    private static LocalSkinLibrary library;

    private DynamicSkinsClientAccess() {}

    public static void init(ClientAvatarManager m) {
        manager = m;
    }

    public static void initLibrary(LocalSkinLibrary value) {
        library = value;
    }

    public static ClientAvatarManager getManager() {
        return manager;
    }

    public static LocalSkinLibrary getLibrary() {
        return library;
    }
}
