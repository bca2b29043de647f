package net.minecraft;

/** Stand-in for Minecraft's MatrixStack (class_4587): no-ops, nothing is drawn. Not the host's real code. */
public class class_4587 {
    /**
     * Push and pop keep no stack here, unlike the real matrix stack.
     */
    public void method_22903() {}
    public void method_22909() {}
    public void method_46416(float x, float y, float z) {}
    public void method_22907(Object rotation) {}
}
