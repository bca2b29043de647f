package net.minecraft;

/** Stand-in for Minecraft's NarrationMessageBuilder (class_6382): a plain type. Not the host's real code. */
public interface class_6382 {
}
