/*
 * Static helpers over MixinSquared's adjuster tool nodes: building custom @At nodes and default
 * @Inject nodes, raising require, checking a node's type, and handing out a getter as a function.
 */
package com.example.mod;

import java.util.function.Function;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAtNode;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAtNode.InjectionPoint;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableInjectNode;

/**
 * Mod code on MixinSquared's tool nodes, for the rules that rewrite it.
 */
public class Tools {

    public static AdjustableAtNode custom(String name) {
        return InjectionPoint.custom(name).toNode();
    }

    public static AdjustableInjectNode inject(AdjustableAtNode at) {
        return AdjustableInjectNode.defaultNode(at);
    }

    public static int require(AdjustableInjectNode inject) {
        // Writes the new count back before reading it, so a require of 1 becomes 3 and 3 is
        // returned.
        inject.setRequire(inject.getRequire() + 2);
        return inject.getRequire();
    }

    public static boolean isInject(Object node) {
        return node instanceof AdjustableInjectNode;
    }

    public static Function<AdjustableAtNode, String> value() {
        // Returns the method reference itself, so callers apply it to each @At node later.
        return AdjustableAtNode::getValue;
    }

    // defaultNode takes two arguments at most, so this call has no rule.
    public static AdjustableInjectNode unsupported(AdjustableAtNode at) {
        return AdjustableInjectNode.defaultNode(at, "tick", true);
    }
}
