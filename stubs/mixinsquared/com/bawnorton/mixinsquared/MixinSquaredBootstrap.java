/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared;

public final class MixinSquaredBootstrap {

    public static void init() {
        // Always throws, unlike MixinSquared's init.
        throw new UnsupportedOperationException("not rewritten");
    }
}
