package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's Entity (class_1297): only its UUID. Not the host's real code. */
public class class_1297 {
    private final UUID uuid;

    public class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }
}
