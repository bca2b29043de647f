/*
 * Swaps the render layer for one skull type, class_2484.class_2486.field_11510, when the client
 * manager has a texture for its GameProfile's UUID. The texture is passed through
 * class_1921::method_23580 to form the layer that replaces the original result.
 */
package net.meltavo.dynamicskins.mixin.client;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1921;
import net.minecraft.class_2484;
import net.minecraft.class_836;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_836.class)
public abstract class SkullBlockEntityRendererMixin
{
    @Inject(method = "method_3578", at = @At("HEAD"), cancellable = true)
    private static void dynamicskins$getRenderLayer(
            class_2484.class_2485 type,
            GameProfile profile,
            CallbackInfoReturnable<class_1921> cir)
    {
        // Other skull types, skulls with no profile, and a null manager all keep the original
        // layer.
        if (type != class_2484.class_2486.field_11510 || profile == null) return;

        ClientAvatarManager manager = DynamicSkinsClientAccess.getManager();
        if (manager == null) return;
        manager.getTexture(profile.getId())
                .map(class_1921::method_23580)
                .ifPresent(cir::setReturnValue);
    }
}
