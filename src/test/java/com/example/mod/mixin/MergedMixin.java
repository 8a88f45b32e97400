/*
 * Injects into TickMixin's onTick after it is merged into Main, through @Merged selectors. The
 * three selectors use the name alone, the name with the matching descriptor, and the name with
 * ()V, which does not match the handler's (CallbackInfo)V, so wrongDescriptor is never expected to
 * print. Priority 2000 applies this mixin after TickMixin.
 */
package com.example.mod.mixin;

import net.minecraft.client.main.Main;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Main.class, priority = 2000)
public abstract class MergedMixin {

    @Inject(method = "@Merged(com.example.mod.mixin.TickMixin::onTick)", at = @At("HEAD"))
    private void beforeOnTick(CallbackInfo ci) {
        System.out.println("B before onTick");
    }

    @Inject(method = "@Merged(com.example.mod.mixin.TickMixin::onTick(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V)", at = @At("HEAD"))
    private void withDescriptor(CallbackInfo ci) {
        System.out.println("B with descriptor");
    }

    @Inject(method = "@Merged(com.example.mod.mixin.TickMixin::onTick()V)", at = @At("HEAD"))
    private void wrongDescriptor(CallbackInfo ci) {
        System.out.println("B wrong descriptor");
    }
}
