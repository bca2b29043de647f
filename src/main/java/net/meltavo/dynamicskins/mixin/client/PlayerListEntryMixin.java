/*
 * Hooks class_640's method_2968 and method_2977 so that an entry whose profile UUID has an avatar
 * reports that texture and a "slim" or "default" model string. Unlike the player-entity hooks, it
 * asks ClientAvatarManager.getTexture directly by UUID, which it takes from the profile returned
 * by the shadowed method_2966.
 */
package net.meltavo.dynamicskins.mixin.client;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_2960;
import net.minecraft.class_640;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class)
public abstract class PlayerListEntryMixin
{
    /**
     * Bound by Mixin to class_640's own method_2966, so the hooks can read the entry's
     * GameProfile.
     */
    @Shadow
    public abstract GameProfile method_2966();

    @Inject(method = "method_2968", at = @At("HEAD"), cancellable = true)
    private void dynamicskins$getSkinTexture(CallbackInfoReturnable<class_2960> cir)
    {
        ClientAvatarManager manager = DynamicSkinsClientAccess.getManager();
        if (manager == null) return;
        manager.getTexture(method_2966().getId()).ifPresent(cir::setReturnValue);
    }

    @Inject(method = "method_2977", at = @At("HEAD"), cancellable = true)
    private void dynamicskins$getModel(CallbackInfoReturnable<String> cir)
    {
        ClientAvatarManager manager = DynamicSkinsClientAccess.getManager();
        if (manager == null) return;
        // Entries without an avatar keep the original model string.
        if (!manager.hasAvatar(method_2966().getId())) return;
        manager.getSlim(method_2966().getId()).ifPresent(slim -> {
            cir.setReturnValue(slim ? "slim" : "default");
        });
    }
}
