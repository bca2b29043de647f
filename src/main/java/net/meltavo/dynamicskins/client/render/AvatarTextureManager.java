/*
 * Owns the client-side textures built from avatar PNG bytes and records, for each player UUID, the
 * identifier registered for each AvatarState. Upload, destroy and destroyAll do not act at once;
 * they queue their work with client.execute, so the registry read by getTexture and hasTexture
 * reflects only tasks that have already run. Identifiers depend only on the UUID and state, so
 * uploading a state again replaces the texture under the same identifier.
 */
package net.meltavo.dynamicskins.client.render;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.meltavo.dynamicskins.common.avatar.AvatarState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarTextureManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/TextureManager");
    private static final String TEXTURE_PREFIX = "avatar/";

    /**
     * Inner maps can become empty after destroySingle; hasTexture treats an empty inner map as no
     * avatar.
     */
    private final Map<UUID, Map<AvatarState, class_2960>> textureRegistry = new HashMap<>();

    public void upload(UUID uuid, AvatarState state, byte[] pngBytes) {
        class_310 client = class_310.method_1551();

        client.execute(() -> {
            try {
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(pngBytes));
                class_1043 texture = new class_1043(image);

                class_2960 id = buildIdentifier(uuid, state);

                // The old texture is released only after decoding has succeeded, so a failed
                // decode leaves the previous texture for this state registered.
                destroySingle(uuid, state);

                client.method_1531().method_4616(id, texture);

                textureRegistry.computeIfAbsent(uuid, k -> new HashMap<>()).put(state, id);

                LOGGER.debug("Uploaded texture {} for {} ({})", id, uuid, state);
            } catch (IOException e) {
                LOGGER.error("Failed to upload texture for {} ({})", uuid, state, e);
            }
        });
    }

    public Optional<class_2960> getTexture(UUID uuid, AvatarState state) {
        Map<AvatarState, class_2960> map = textureRegistry.get(uuid);
        if (map == null) {
            return Optional.empty();
        }
        class_2960 id = map.get(state);
        return Optional.ofNullable(id);
    }

    public boolean hasTexture(UUID uuid) {
        Map<AvatarState, class_2960> map = textureRegistry.get(uuid);
        return map != null && !map.isEmpty();
    }

    public void destroy(UUID uuid) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            destroySingle(uuid, AvatarState.IDLE);
            destroySingle(uuid, AvatarState.TALKING);
            textureRegistry.remove(uuid);
            LOGGER.debug("Destroyed textures for {}", uuid);
        });
    }

    public void destroyAll() {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            // destroySingle edits only the inner maps, so iterating the outer key set here does
            // not hit a concurrent modification.
            for (UUID uuid : textureRegistry.keySet()) {
                destroySingle(uuid, AvatarState.IDLE);
                destroySingle(uuid, AvatarState.TALKING);
            }
            textureRegistry.clear();
            LOGGER.debug("Destroyed all textures");
        });
    }

    private void destroySingle(UUID uuid, AvatarState state) {
        Map<AvatarState, class_2960> map = textureRegistry.get(uuid);
        if (map == null) {
            return;
        }
        class_2960 id = map.get(state);
        if (id == null) {
            return;
        }
        // Releases the texture from the game before dropping the registry entry; a missing map or
        // state makes this call do nothing.
        class_310.method_1551().method_1531().method_4615(id);
        map.remove(state);
    }

    private class_2960 buildIdentifier(UUID uuid, AvatarState state) {
        // Any state other than IDLE maps to "talk", giving identifiers such as
        // dynamicskins:avatar/<uuid>/idle and dynamicskins:avatar/<uuid>/talk.
        String stateName = state == AvatarState.IDLE ? "idle" : "talk";
        return new class_2960("dynamicskins", TEXTURE_PREFIX + uuid + "/" + stateName);
    }
}
