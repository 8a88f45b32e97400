/*
 * Describes an injector for Break-annotated loop break handlers, whose handler methods use the
 * prefix "break". parseInjector supplies a LoopJumpInjector labelled "@Break" with its flag set to
 * false.
 */
package org.spongepowered.asm.mixin.injection.struct;

import com.google.common.base.Strings;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.Break;
import org.spongepowered.asm.mixin.injection.callback.LoopJumpInjector;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.transformer.MixinTargetContext;

/**
 * Information about a loop break handler injector
 */
@InjectionInfo.AnnotationType(Break.class)
@InjectionInfo.HandlerPrefix("break")
@InjectionInfo.InjectorOrder(InjectionInfo.InjectorOrder.DEFAULT)
public class BreakInjectionInfo extends InjectionInfo {

    /**
     * @param mixin Mixin target context
     * @param method Handler method
     * @param annotation Annotation
     */
    public BreakInjectionInfo(MixinTargetContext mixin, MethodNode method, AnnotationNode annotation) {
        super(mixin, method, annotation);
    }

    @Override
    protected Injector parseInjector(AnnotationNode injectAnnotation) {
        // Passes false, where the continue variant passes true for the same injector type.
        return new LoopJumpInjector(this, "@Break", false);
    }

    @Override
    protected String getDescription() {
        return "Loop break handler";
    }
    
    /* (non-Javadoc)
     * @see org.spongepowered.asm.mixin.injection.struct.InjectionInfo#getSliceId(java.lang.String)
     */
    @Override
    public String getSliceId(String id) {
        // A null slice id becomes the empty string, so callers never receive null.
        return Strings.nullToEmpty(id);
    }

}
