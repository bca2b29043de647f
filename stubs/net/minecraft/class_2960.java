package net.minecraft;

/** Stand-in for Minecraft's Identifier (class_2960): a namespace and a path. Not the host's real code. */
public final class class_2960 {
    private final String namespace;
    private final String path;

    /**
     * Unlike Minecraft, this accepts any namespace and path.
     */
    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
