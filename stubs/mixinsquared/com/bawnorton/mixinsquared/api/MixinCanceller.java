/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared.api;

import java.util.List;

public interface MixinCanceller {

    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
