package org.spongepowered.asm.mixin;

/** Stand-in for Mixin's @Shadow annotation. Not Mixin's real code. */
public @interface Shadow {
}
