package net.minecraft;

/** Stand-in for Minecraft's Window (class_1041). There is no native window here. Not the host's real code. */
public class class_1041 {
    /**
     * Always 0, as there is no GLFW handle.
     */
    public long method_4490() {
        return 0L;
    }
}
