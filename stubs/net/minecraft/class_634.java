package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): a plain type. Not the host's real code. */
public class class_634 {
}
