package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746), the local player. Not the host's real code. */
public class class_746 extends class_742 {
    public class_746(UUID uuid, String name) {
        super(uuid, name);
    }
}
