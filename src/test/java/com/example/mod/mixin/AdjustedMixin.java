/*
 * Three @Inject handlers at the head of tick that differ only in name and output. ModPlugin's
 * adjuster keys on these names to move moved to render, turn pointed to the tail of tick and drop
 * removed.
 */
package com.example.mod.mixin;

import net.minecraft.client.main.Main;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Main.class)
public abstract class AdjustedMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void moved(CallbackInfo ci) {
        System.out.println("moved");
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void pointed(CallbackInfo ci) {
        System.out.println("pointed");
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void removed(CallbackInfo ci) {
        System.out.println("removed");
    }
}
