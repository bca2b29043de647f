package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's DrawContext (class_332): draws nothing, but keeps the strings drawn
 * since the frame began in {@link #drawn}. Not the host's real code.
 */
public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();

    /**
     * Fills nothing, unlike Minecraft's DrawContext, which paints the rectangle; only strings are
     * recorded in drawn.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        drawn.add(text.getString());
        return x + renderer.method_1727(text.getString());
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawn.add(text.getString());
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
        return x + renderer.method_1727(text);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    public class_4587 method_51448() {
        return matrices;
    }
}
