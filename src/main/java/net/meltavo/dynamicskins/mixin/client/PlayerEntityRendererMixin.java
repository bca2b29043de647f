/*
 * Makes class_1007's method_4216 return the custom avatar texture for a player when AvatarRenderer
 * supplies one, and leaves the original result otherwise. It also hooks method_23205 at its start
 * without cancelling.
 */
package net.meltavo.dynamicskins.mixin.client;

import java.util.Optional;

import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.render.AvatarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1007.class)
public class PlayerEntityRendererMixin
{
    /**
     * Uses the same AvatarRenderer.getAvatarTexture lookup as the class_742 hook, so both paths
     * yield the same texture for a given player.
     */
    @Inject(method = "method_4216", at = @At("HEAD"), cancellable = true)
    private void dynamicskins$getTexture(class_742 player, CallbackInfoReturnable<class_2960> cir)
    {
        // With no manager the hook does nothing, and the original method supplies the texture.
        if (DynamicSkinsClientAccess.getManager() == null) return;

        Optional<class_2960> avatar = AvatarRenderer.getAvatarTexture(DynamicSkinsClientAccess.getManager(), player);
        avatar.ifPresent(id -> cir.setReturnValue(id));
    }

    @Inject(method = "method_23205", at = @At("HEAD"), cancellable = false)
    private void dynamicskins$renderArm(
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            class_742 player,
            class_630 arm,
            class_630 sleeve,
            CallbackInfo ci)
    {
    }
}
