/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.adjuster;

import com.bawnorton.mixinsquared.api.MixinAnnotationAdjuster;

public final class MixinAnnotationAdjusterRegistrar {

    public static void register(MixinAnnotationAdjuster adjuster) {
        // Always throws; MixinSquared's registrar keeps the adjuster.
        throw new UnsupportedOperationException("not rewritten");
    }
}
