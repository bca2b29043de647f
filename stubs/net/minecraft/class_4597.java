package net.minecraft;

/** Stand-in for Minecraft's VertexConsumerProvider (class_4597): a plain type. Not the host's real code. */
public interface class_4597 {
}
