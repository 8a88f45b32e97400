/*
 * A Mixin config plugin that registers two MixinSquared callbacks while Mixin loads its config.
 * The canceller drops BreakMixin, and the adjuster rewrites the @Inject annotations of
 * AdjustedMixin's handlers. The remaining plugin methods apply every mixin and add nothing to
 * targets or classes.
 */
package com.example.mod;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.bawnorton.mixinsquared.adjuster.MixinAnnotationAdjusterRegistrar;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAtNode;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAtNode.InjectionPoint;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableInjectNode;
import com.bawnorton.mixinsquared.api.MixinAnnotationAdjuster;
import com.bawnorton.mixinsquared.api.MixinCanceller;
import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * A mod written against MixinSquared's API, as its config plugin registers a canceller and an adjuster.
 */
public class ModPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
        // All three calls happen inside onLoad, so they run as this config is loaded, before its
        // mixins are applied.
        MixinSquaredBootstrap.init();
        MixinCancellerRegistrar.register(new Canceller());
        MixinAnnotationAdjusterRegistrar.register(new Adjuster());
    }

    public static class Canceller implements MixinCanceller {

        @Override
        public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
            // Compares the full dotted name, so only BreakMixin is cancelled, whatever its
            // targets. LaunchTest then expects sumList to return 1+2+3+4+5 = 15.
            return mixinClassName.equals("com.example.mod.mixin.BreakMixin");
        }
    }

    public static class Adjuster implements MixinAnnotationAdjuster {

        @Override
        public AdjustableAnnotationNode adjust(List<String> targetClassNames, String mixinClassName, MethodNode handlerNode,
                AdjustableAnnotationNode annotationNode) {
            // Every other mixin, and every annotation that is not an @Inject, is returned
            // unchanged. endsWith includes the dot, so the match is on the simple name
            // AdjustedMixin in any package.
            if (!mixinClassName.endsWith(".AdjustedMixin") || !(annotationNode instanceof AdjustableInjectNode)) {
                return annotationNode;
            }
            AdjustableInjectNode inject = (AdjustableInjectNode) annotationNode;
            // Returning null drops this handler's injection, and the launch test checks that
            // "removed" never prints.
            if (handlerNode.name.equals("removed")) {
                return null;
            }
            if (handlerNode.name.equals("moved")) {
                // Replaces the whole method list with render, so the handler prints at render's
                // head instead of tick's.
                return inject.withMethod(methods -> Collections.singletonList("render"));
            }
            // Every other handler, here pointed, has each @At rebuilt from its value. HEAD becomes
            // TAIL, and any other value becomes a custom point with the same value. For pointed,
            // @At("HEAD") therefore prints after tick.
            inject.setAt(inject.getAt().stream().map(AdjustableAtNode::getValue)
                    .map(value -> (value.equals("HEAD") ? InjectionPoint.TAIL : InjectionPoint.custom(value)).toNode())
                    .collect(Collectors.toList()));
            return inject;
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
