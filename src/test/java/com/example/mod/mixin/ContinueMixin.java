/*
 * One @Continue handler on both sum and sumEach, sharing a counter. It skips every even-numbered
 * add, so sum keeps 1+3+5 = 9, and sumEach, on calls 6 to 10, keeps 2+4 = 6.
 */
package com.example.mod.mixin;

import net.minecraft.client.main.Main;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Continue;

@Mixin(Main.class)
public abstract class ContinueMixin {

    private static int continueCalls;

    @Continue(method = {"sum", "sumEach"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/main/Main;add(II)I"))
    private static boolean skipEverySecond() {
        return ++continueCalls % 2 == 0;
    }
}
