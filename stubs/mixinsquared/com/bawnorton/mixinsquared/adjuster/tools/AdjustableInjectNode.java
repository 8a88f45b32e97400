/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.adjuster.tools;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Every member here throws, unlike MixinSquared's inject node.
 */
public class AdjustableInjectNode extends AdjustableAnnotationNode {

    public static AdjustableInjectNode defaultNode(AdjustableAtNode at) {
        throw new UnsupportedOperationException("not rewritten");
    }

    public static AdjustableInjectNode defaultNode(AdjustableAtNode at, String method, boolean cancellable) {
        throw new UnsupportedOperationException("not rewritten");
    }

    public int getRequire() {
        throw new UnsupportedOperationException("not rewritten");
    }

    public void setRequire(int require) {
        throw new UnsupportedOperationException("not rewritten");
    }

    public AdjustableInjectNode withMethod(UnaryOperator<List<String>> method) {
        throw new UnsupportedOperationException("not rewritten");
    }

    public List<AdjustableAtNode> getAt() {
        throw new UnsupportedOperationException("not rewritten");
    }

    public void setAt(List<AdjustableAtNode> at) {
        throw new UnsupportedOperationException("not rewritten");
    }
}
