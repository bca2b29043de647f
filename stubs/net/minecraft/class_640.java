package net.minecraft;

/** Stand-in for Minecraft's PlayerListEntry (class_640), a mixin target: a plain type. Not the host's real code. */
public class class_640 {
}
