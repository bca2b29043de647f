package net.minecraft;

/** Stand-in for Minecraft's Formatting (class_124): the colour codes the mod names. Not the host's real code. */
public enum class_124 {
    field_1075('b'), field_1068('f'), field_1076('d');

    private final char code;

    class_124(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
