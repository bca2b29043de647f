package net.fabricmc.api;

/** Stand-in for Fabric Loader's DedicatedServerModInitializer: the dedicated-server entrypoint. Not Fabric's real code. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
