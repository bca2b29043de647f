/*
 * Resolves which avatar texture to draw for a player, returning empty when no texture is
 * registered for the player's UUID and otherwise the idle or talking texture chosen by the
 * manager.
 */
package net.meltavo.dynamicskins.client.render;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

public final class AvatarRenderer {

    private AvatarRenderer() {
    }

    public static Optional<class_2960> getAvatarTexture(ClientAvatarManager manager, class_742 player) {
        UUID uuid = player.method_5667();

        if (!manager.hasAvatar(uuid)) {
            return Optional.empty();
        }

        return manager.getTexture(uuid);
    }
}
