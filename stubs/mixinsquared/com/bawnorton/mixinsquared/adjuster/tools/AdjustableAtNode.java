/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.adjuster.tools;

public class AdjustableAtNode extends AdjustableAnnotationNode {

    public String getValue() {
        // Throws here; MixinSquared's getValue returns the point's value.
        throw new UnsupportedOperationException("not rewritten");
    }

    public enum InjectionPoint {
        HEAD, TAIL, CUSTOM;

        public static InjectionPoint custom(String name) {
            throw new UnsupportedOperationException("not rewritten");
        }

        public AdjustableAtNode toNode() {
            throw new UnsupportedOperationException("not rewritten");
        }
    }
}
