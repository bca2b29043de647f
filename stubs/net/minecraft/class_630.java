package net.minecraft;

/** Stand-in for Minecraft's ModelPart (class_630), a mixin target: a plain type. Not the host's real code. */
public class class_630 {
}
