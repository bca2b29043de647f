/*
 * Adds two tagged lines to the debug text list returned by class_340's method_1839, placing them
 * just above the first line that starts with "Java:".
 */
package net.meltavo.dynamicskins.mixin.client;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_340.class)
public class DebugHudMixin
{
    @Inject(method = "method_1839", at = @At("RETURN"))
    private void dynamicskins$addDebugLines(CallbackInfoReturnable<List<String>> cir)
    {
        List<String> list = cir.getReturnValue();
        // Both inserts use index i, so the second line added ends up first and the "Java:" line
        // moves down two places; break stops the loop from meeting that line again and inserting
        // forever. If no line matches, nothing is added.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).startsWith("Java:")) {
                list.add(i, class_124.field_1075 + "[DynamicSkins] " + class_124.field_1068 + "SkinChanger by." + class_124.field_1076 + "@ExampleDev");
                list.add(i, class_124.field_1075 + "[DynamicSkins] " + class_124.field_1068 + "รองรับสกินจาก 64-4096px");
                break;
            }
        }
    }
}
