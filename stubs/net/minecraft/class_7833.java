package net.minecraft;

/** Stand-in for Minecraft's RotationAxis (class_7833): no-ops, nothing is drawn. Not the host's real code. */
public final class class_7833 {
    public static final class_7833 field_40718 = new class_7833();

    /**
     * Gives back the angle here; the real axis gives a quaternion.
     */
    public Object rotationDegrees(float degrees) {
        return degrees;
    }
}
