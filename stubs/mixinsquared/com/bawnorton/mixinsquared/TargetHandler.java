/* Stand-in for MixinSquared's API, which no registry serves: only compiles test mods. It never runs, since every use is rewritten away. */
package com.bawnorton.mixinsquared;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TargetHandler {

    String mixin();

    String name();
}
