package net.minecraft;

/** Stand-in for Minecraft's KeyBinding (class_304): counts the presses the host made. Not the host's real code. */
public class class_304 {
    private final String translationKey;
    private final int code;
    private int presses;

    /**
     * Type and category are ignored here.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
    }

    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    /** Host: the binding's name and default key code. */
    public String translationKey() { return translationKey; }
    public int code() { return code; }

    /** Host: the player presses the key. */
    public void press() {
        presses++;
    }
}
