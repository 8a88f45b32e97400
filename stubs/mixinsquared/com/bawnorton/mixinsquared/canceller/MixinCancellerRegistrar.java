/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.canceller;

import com.bawnorton.mixinsquared.api.MixinCanceller;

public final class MixinCancellerRegistrar {

    public static void register(MixinCanceller canceller) {
        // Always throws; MixinSquared's registrar keeps the canceller.
        throw new UnsupportedOperationException("not rewritten");
    }
}
