package net.minecraft;

/** Stand-in for Minecraft's NativeImageBackedTexture (class_1043); no GPU here. Not the host's real code. */
public class class_1043 implements AutoCloseable {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1011 method_4525() { return image; }

    /**
     * Empty: there is no GPU upload.
     */
    public void method_4524() {
    }

    @Override
    public void close() {
        image.close();
    }
}
