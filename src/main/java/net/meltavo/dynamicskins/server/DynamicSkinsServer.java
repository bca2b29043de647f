/*
 * Logs one info message at dedicated-server start-up and does nothing else; it implements Fabric's
 * DedicatedServerModInitializer, so Fabric calls onInitializeServer.
 */
package net.meltavo.dynamicskins.server;

import net.fabricmc.api.DedicatedServerModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated server entrypoint.
 */
public class DynamicSkinsServer implements DedicatedServerModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/DedicatedServer");

    @Override public void onInitializeServer() {
        LOGGER.info("DynamicSkins running on dedicated server");
    }
}
