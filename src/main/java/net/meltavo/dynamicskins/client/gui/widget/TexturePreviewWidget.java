package net.meltavo.dynamicskins.client.gui.widget;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5244;
import net.minecraft.class_6382;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reusable widget that displays a 2D texture preview image.
 * <p>
 * Uses {@link class_1043} to upload raw pixel data,
 * register it with a resource location, and render it at the desired size.
 */
public class TexturePreviewWidget extends class_339 {

    /**
     * Each setImageBytes call registers a new texture id, and the previous one is released first.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/PreviewWidget");

    private class_2960 currentTexture = null;
    private class_1043 nativeTexture = null;
    private final int size;

    /** Counter to ensure unique texture IDs across all instances */
    private static int globalTextureCounter = 0;

    public TexturePreviewWidget(int x, int y, int size) {
        super(x, y, size, size, class_5244.field_39003);
        this.size = size;
    }

    /**
     * Update the displayed texture from raw PNG bytes.
     */
    public void setImageBytes(byte[] pngBytes) {
        // Releases the old texture first, so a failed decode leaves the widget showing the
        // placeholder instead of a stale image.
        destroyTexture();

        try {
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(pngBytes));
            nativeTexture = new class_1043(image);

            // Register on the main thread (called from client thread callbacks)
            class_2960 id = new class_2960("dynamicskins", "preview/widget_" + globalTextureCounter++);
            class_310.method_1551().method_1531().method_4616(id, nativeTexture);
            // Uploads the pixels to the GPU after registration; until then the texture holds no
            // image data.
            nativeTexture.method_4524();

            currentTexture = id;
        } catch (IOException e) {
            LOGGER.error("Failed to load preview texture", e);
            currentTexture = null;
        }
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Background border
        context.method_25294(method_46426() - 1, method_46427() - 1,
                method_46426() + size + 1, method_46427() + size + 1,
                0xFF555555);
        context.method_25294(method_46426(), method_46427(),
                method_46426() + size, method_46427() + size,
                0xFF222222);

        if (currentTexture != null) {
            // Draws the whole texture scaled into a size by size square, so non-square images get
            // stretched.
            context.method_25290(
                    currentTexture,
                    method_46426(), method_46427(),
                    0.0f, 0.0f,
                    size, size,
                    size, size
            );
        } else {
            // Placeholder text
            context.method_27534(
                    class_310.method_1551().field_1772,
                    class_2561.method_43470("No texture"),
                    method_46426() + size / 2, method_46427() + size / 2 - 4,
                    0x888888
            );
        }
    }

    @Override
    public void method_47399(class_6382 builder) {
        // No accessibility info for this widget
    }

    /**
     * Clean up GPU resources. Call when the widget is no longer needed.
     */
    public void destroyTexture() {
        // Unregisters the id before closing the native image, and each field is nulled so a
        // repeated call does nothing.
        if (currentTexture != null) {
            class_310.method_1551().method_1531().method_4615(currentTexture);
            currentTexture = null;
        }
        if (nativeTexture != null) {
            nativeTexture.close();
            nativeTexture = null;
        }
    }

    /**
     * Called when the screen closes to clean up GL resources.
     */
    public void onClose() {
        destroyTexture();
    }
}
