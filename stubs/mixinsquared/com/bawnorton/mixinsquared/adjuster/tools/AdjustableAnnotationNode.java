/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.adjuster.tools;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;

public class AdjustableAnnotationNode extends AnnotationNode {

    AdjustableAnnotationNode() {
        super(Opcodes.ASM9, null);
        // Construction always throws, unlike MixinSquared's node.
        throw new UnsupportedOperationException("not rewritten");
    }
}
