package net.minecraft;

/** Stand-in for Minecraft's Text (class_2561): a literal string. Not the host's real code. */
public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) {
        return () -> text;
    }
}
