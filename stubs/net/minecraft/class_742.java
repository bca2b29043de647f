package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): UUID and name. Not the host's real code. */
public class class_742 extends class_1297 {
    private final String name;

    public class_742(UUID uuid, String name) {
        super(uuid);
        this.name = name;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
