package net.fabricmc.api;

/** Stand-in for Fabric Loader's ClientModInitializer: the client entrypoint. Not Fabric's real code. */
public interface ClientModInitializer {
    void onInitializeClient();
}
