package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's NativeImage (class_1011): a decoded PNG's width. Not the host's real code. */
public class class_1011 implements AutoCloseable {
    private final int width;

    private class_1011(int width) {
        this.width = width;
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not an image");
        return new class_1011(image.getWidth());
    }

    public int method_4307() { return width; }

    /**
     * Empty: there is no native memory to free.
     */
    @Override
    public void close() {
    }
}
