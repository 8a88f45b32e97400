/*
 * Matches a method that another mixin has merged into the target class, identified by that mixin's
 * class name, the method's name before merging and an optional descriptor. parse splits a
 * "mixin::method" string into these three values and attach rejects a selector naming its own
 * mixin. match accepts a node only if every check passes, in order: it is a MethodNodeEx, the
 * descriptor agrees when one is set, it carries a visible MixinMerged annotation whose mixin value
 * equals the stored name, and its original name equals the stored name. The selector never chains,
 * ignores configure requests and allows zero or one match.
 */
package org.spongepowered.asm.mixin.injection.selectors.dynamic;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.selectors.ElementNode;
import org.spongepowered.asm.mixin.injection.selectors.ISelectorContext;
import org.spongepowered.asm.mixin.injection.selectors.ITargetSelector;
import org.spongepowered.asm.mixin.injection.selectors.ITargetSelectorDynamic;
import org.spongepowered.asm.mixin.injection.selectors.InvalidSelectorException;
import org.spongepowered.asm.mixin.injection.selectors.MatchResult;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.util.Annotations;
import org.spongepowered.asm.util.asm.MethodNodeEx;

/**
 * Dynamic selector which matches a method merged into the target by another
 * mixin, identified by the mixin class and the method's original name and
 * optional descriptor.
 */
@ITargetSelectorDynamic.SelectorId("Merged")
public final class DynamicSelectorMerged implements ITargetSelectorDynamic {

    /**
     * Mixin class name in dotted form, as produced by parse, compared by equals with both the
     * context mixin's class name and the annotation's mixin value.
     */
    private final String mixin;
    
    private final String name;
    
    /**
     * Descriptor starting at '(' or null, where null lets any descriptor match.
     */
    private final String desc;

    private DynamicSelectorMerged(String mixin, String name, String desc) {
        this.mixin = mixin;
        this.name = name;
        this.desc = desc;
    }
 
    @Override
    public ITargetSelector next() {
        // Null means no further selector is chained after this one.
        return null;
    }

    @Override
    public ITargetSelector configure(ITargetSelector.Configure request, String... args) {
        return this;
    }

    @Override
    public ITargetSelector validate() throws InvalidSelectorException {
        return this;
    }

    @Override
    public ITargetSelector attach(ISelectorContext context) throws InvalidSelectorException {
        // A null context mixin skips the check. A selector that names the mixin declaring it is
        // rejected here, before any matching.
        if (context.getMixin() != null && this.mixin.equals(context.getMixin().getClassName())) {
            throw new InvalidSelectorException(this + " in " + context + " selects a method of its own mixin");
        }
        return this;
    }

    @Override
    public int getMinMatchCount() {
        // A minimum of zero means finding no merged method is not an error for this selector.
        return 0;
    }

    @Override
    public int getMaxMatchCount() {
        return 1;
    }

    @Override
    public <TNode> MatchResult match(ElementNode<TNode> node) {
        MethodNode method = node.getMethod();

        // Only MethodNodeEx exposes getOriginalName, so plain MethodNode instances never match.
        if (!(method instanceof MethodNodeEx)) {
            return MatchResult.NONE;
        }
        if (this.desc != null && !this.desc.equals(method.desc)) {
            return MatchResult.NONE;
        }

        AnnotationNode merged = Annotations.getVisible(method, MixinMerged.class);
        // A method without the annotation, or merged from a different mixin, is rejected before
        // the name is compared.
        if (merged == null || !this.mixin.equals(Annotations.getValue(merged, "mixin"))) {
            return MatchResult.NONE;
        }

        // Compared with the name reported by getOriginalName, not method.name.
        return this.name.equals(((MethodNodeEx)method).getOriginalName()) ? MatchResult.EXACT_MATCH : MatchResult.NONE;
    }

    /**
     * Parse {@link DynamicSelectorMerged} from selector string
     * 
     * @param input selector string in the form mixin::method
     * @param context selector context
     * @return parsed selector
     * @throws InvalidSelectorException if selector cannot be parsed
     */
    public static DynamicSelectorMerged parse(String input, ISelectorContext context) throws InvalidSelectorException {
        int pos = input.indexOf("::");
        // pos is -1 when "::" is absent and 0 when the mixin part is empty, so both fail pos < 1.
        // pos + 2 == length catches an empty method part, e.g. "a/B::" gives pos 3, length 5.
        if (pos < 1 || pos + 2 == input.length()) {
            throw new InvalidSelectorException("Expected @Merged(mixin::method) but found @Merged(" + input + ") in " + context);
        }
        
        // Internal slashes become dots, e.g. "com/x/M" becomes "com.x.M", so the value compares
        // directly with dotted class names.
        String mixin = input.substring(0, pos).replace('/', '.');
        // Only the method part is passed through context.remap. The mixin part is kept as written.
        String remappedName = context.remap(input.substring(pos + 2));
        // For a remapped "foo(I)V", descPos is 3, giving name "foo" and desc "(I)V". Without '('
        // the descriptor stays null.
        int descPos = remappedName.indexOf('(');
        return descPos < 0
                ? new DynamicSelectorMerged(mixin, remappedName, null)
                : new DynamicSelectorMerged(mixin, remappedName.substring(0, descPos), remappedName.substring(descPos));
    }

    @Override
    public String toString() {
        return "@Merged(" + this.mixin + "::" + this.name + (this.desc != null ? this.desc : "") + ")";
    }

}
