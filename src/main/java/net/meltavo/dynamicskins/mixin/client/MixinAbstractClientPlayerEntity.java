/*
 * Overrides class_742's method_3117 and method_3121 at their start, so a player with a custom
 * avatar gets that texture and a model string from the client manager. When the manager is null or
 * has nothing for the player, the hooks set no value and the original method runs.
 */
package net.meltavo.dynamicskins.mixin.client;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.render.AvatarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public class MixinAbstractClientPlayerEntity
{
    @Inject(method = "method_3117", at = @At("HEAD"), cancellable = true)
    private void dynamicskins$getSkinTexture(CallbackInfoReturnable<class_2960> cir)
    {
        if (DynamicSkinsClientAccess.getManager() == null) return;
        class_742 self = (class_742) (Object) this;
        // Mixin cancels the original call only when setReturnValue is invoked, so an empty
        // Optional leaves the default behaviour untouched.
        AvatarRenderer.getAvatarTexture(DynamicSkinsClientAccess.getManager(), self)
                .ifPresent(id -> cir.setReturnValue(id));
    }

    @Inject(method = "method_3121", at = @At("HEAD"), cancellable = true)
    private void dynamicskins$getModel(CallbackInfoReturnable<String> cir)
    {
        if (DynamicSkinsClientAccess.getManager() == null) return;
        class_742 self = (class_742) (Object) this;
        UUID uuid = self.method_5667();
        // Without an avatar the original model string is kept; with one, true maps to "slim" and
        // false to "default".
        if (!DynamicSkinsClientAccess.getManager().hasAvatar(uuid)) return;
        DynamicSkinsClientAccess.getManager().getSlim(uuid).ifPresent(slim -> {
            cir.setReturnValue(slim ? "slim" : "default");
        });
    }
}
