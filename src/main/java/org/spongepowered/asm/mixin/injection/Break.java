/*
 * Declares @Break, kept at runtime and placed on handler methods. Only at has no default, so each
 * use must name its injection points. method, target and slice default to empty arrays, and the
 * counts and order take the fixed defaults below.
 */
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls a handler returning boolean at each injection point; when it returns true, the target method leaves the innermost loop around the injection point.
 * The handler takes no arguments or the target method's arguments.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Break {

    public String[] method() default {};

    public Desc[] target() default {};

    public Slice[] slice() default {};

    public At[] at();

    public int require() default -1;

    public int expect() default 1;

    public int allow() default -1;

    public int order() default 1000;

}
