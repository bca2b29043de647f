package net.minecraft;

/**
 * Stand-in for Minecraft's ClickableWidget (class_339): position, size, message, active and
 * visible; a click inside an active, visible widget presses it. Not the host's real code.
 */
public abstract class class_339 {
    private final int x;
    private final int y;
    private int width;
    private final int height;
    private class_2561 message;
    private boolean focused;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public void method_25358(int width) { this.width = width; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public void method_25365(boolean focused) { this.focused = focused; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any button presses here; the real widget takes only the left button and plays a click
        // sound.
        if (!field_22763 || !field_22764 || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        method_25348(mouseX, mouseY);
        return true;
    }

    /** What a press does; a plain widget does nothing. */
    public void method_25348(double mouseX, double mouseY) {
    }
}
