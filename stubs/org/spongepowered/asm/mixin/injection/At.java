package org.spongepowered.asm.mixin.injection;

/** Stand-in for Mixin's @At annotation. Not Mixin's real code. */
public @interface At {
    String value();
}
