/*
 * @Break handlers placed before each add call in Main's loops. stopAtThird counts calls and leaves
 * sumList's loop on the third, giving 1+2 = 3. never receives sum's int[] argument and always
 * answers false.
 */
package com.example.mod.mixin;

import net.minecraft.client.main.Main;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Break;

@Mixin(Main.class)
public abstract class BreakMixin {

    private static int breakCalls;

    @Break(method = "sumList", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/main/Main;add(II)I"))
    private static boolean stopAtThird() {
        return ++breakCalls == 3;
    }

    @Break(method = "sum", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/main/Main;add(II)I"))
    private static boolean never(int[] items) {
        return false;
    }
}
