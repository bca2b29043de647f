package net.minecraft;

/** Stand-in for Minecraft's PlayerEntityRenderer (class_1007), a mixin target: a plain type. Not the host's real code. */
public class class_1007 {
}
