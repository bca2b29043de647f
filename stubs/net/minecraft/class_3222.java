package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222). A player who is not the local client's
 * keeps what the server sent it in {@link #sent}. Not the host's real code.
 */
public class class_3222 extends class_1297 {
    public final class_3244 field_13987 = new class_3244(this);
    public final List<Sent> sent = new ArrayList<>();

    public class_3222(UUID uuid) {
        super(uuid);
    }

    public record Sent(class_2960 channel, class_2540 buf) {}
}
