/*
 * Injects at the head of TickMixin's onTick handler through MixinSquared's @TargetHandler.
 * Priority 2000, above the default 1000, makes it apply after TickMixin's handler is already in
 * Main, so "B before handler" prints first.
 */
package com.example.mod.mixin;

import com.bawnorton.mixinsquared.TargetHandler;

import net.minecraft.client.main.Main;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Main.class, priority = 2000)
public abstract class HandlerMixin {

    @TargetHandler(mixin = "com.example.mod.mixin.TickMixin", name = "onTick")
    @Inject(method = "@MixinSquared:Handler", at = @At("HEAD"))
    private void beforeHandler(CallbackInfo ci) {
        System.out.println("B before handler");
    }
}
