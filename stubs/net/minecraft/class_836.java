package net.minecraft;

/** Stand-in for Minecraft's SkullBlockEntityRenderer (class_836), a mixin target: a plain type. Not the host's real code. */
public class class_836 {
}
