/*
 * Describes one skin's skin.json. The compact constructor accepts only schema 1, a non-blank name
 * of at most 64 characters, model "default" or "slim", and the two fixed file names, so every
 * instance holds checked values. create builds one from a name and a slim flag.
 */
package net.meltavo.dynamicskins.client.library;

/** Versioned metadata stored in every local skin directory. */
public record LocalSkinManifest(int schemaVersion, String name, String model, String normal, String mouth) {
    public static final int CURRENT_SCHEMA = 1;
    public static final String NORMAL_FILE = "skin_normal.png";
    public static final String MOUTH_FILE = "skin_mouth.png";

    public LocalSkinManifest {
        if (schemaVersion != CURRENT_SCHEMA) throw new IllegalArgumentException("Unsupported skin schema: " + schemaVersion);
        if (name == null || name.isBlank() || name.length() > 64) throw new IllegalArgumentException("Invalid skin name");
        if (!"default".equals(model) && !"slim".equals(model)) throw new IllegalArgumentException("Model must be default or slim");
        // Both names must equal the constants; the library reads the textures through the
        // constants, so these fields only confirm the layout.
        if (!NORMAL_FILE.equals(normal) || !MOUTH_FILE.equals(mouth)) {
            throw new IllegalArgumentException("Skin files must use the standard names");
        }
    }

    public static LocalSkinManifest create(String name, boolean slim) {
        return new LocalSkinManifest(CURRENT_SCHEMA, name, slim ? "slim" : "default", NORMAL_FILE, MOUTH_FILE);
    }

    /**
     * Any model other than "slim" counts as not slim; after construction that can only be
     * "default".
     */
    public boolean slim() { return "slim".equals(model); }
}
