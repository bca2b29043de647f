package net.minecraft;

/** Stand-in for Minecraft's TextFieldWidget (class_342): text, placeholder, focus. Not the host's real code. */
public class class_342 extends class_339 {
    private String text = "";
    private class_2561 placeholder;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public String method_1882() { return text; }
    /**
     * Keeps the text as given, unlike Minecraft's text field, which cuts it to its maximum length
     * and notifies its listener.
     */
    public void method_1852(String text) { this.text = text; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25365(true);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_2561 shown = text.isEmpty() && placeholder != null ? placeholder : class_2561.method_43470(text);
        context.method_27535(class_310.method_1551().field_1772, shown, method_46426() + 4, method_46427() + 6, 0xE0E0E0);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
