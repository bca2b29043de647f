package net.minecraft;

/** Stand-in for Minecraft's SkullBlock (class_2484): its skull types. Not the host's real code. */
public class class_2484 {
    public interface class_2485 {
    }

    public enum class_2486 implements class_2485 { field_11512, field_11510 }
}
