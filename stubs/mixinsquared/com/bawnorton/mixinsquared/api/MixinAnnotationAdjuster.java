/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.api;

import java.util.List;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;

import org.objectweb.asm.tree.MethodNode;

public interface MixinAnnotationAdjuster {

    AdjustableAnnotationNode adjust(List<String> targetClassNames, String mixinClassName, MethodNode handlerNode, AdjustableAnnotationNode annotationNode);
}
