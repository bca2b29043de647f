package net.minecraft;

/** Stand-in for Minecraft's TextRenderer (class_327): a fixed 6 pixels a character. Not the host's real code. */
public class class_327 {
    /**
     * Fixed 6 pixels a character here; the real renderer measures each glyph.
     */
    public int method_1727(String text) {
        return text.length() * 6;
    }
}
