package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the main entrypoint. Not Fabric's real code. */
public interface ModInitializer {
    void onInitialize();
}
