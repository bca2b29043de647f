package org.spongepowered.asm.mixin;

/** Stand-in for Mixin's @Mixin annotation. Nothing weaves mixins here. Not Mixin's real code. */
public @interface Mixin {
    Class<?>[] value();
}
