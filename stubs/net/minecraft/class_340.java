package net.minecraft;

/** Stand-in for Minecraft's DebugHud (class_340), a mixin target: a plain type. Not the host's real code. */
public class class_340 {
}
