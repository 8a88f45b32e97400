/*
 * A pair of callbacks that MixinEdits runs for every mixin class. It first asks shouldApply once
 * per declared target, then calls edit on the parsed class.
 */
package org.spongepowered.asm.mixin.edit;

import org.objectweb.asm.tree.ClassNode;

/**
 * Edits mixin classes as Mixin loads them; registered through {@link MixinEdits#register}.
 */
public interface IMixinEditor {

    /**
     * @return false to stop the mixin from applying to the target
     */
    default boolean shouldApply(String mixinClassName, String targetClassName) {
        // Keeps every target, so an editor that only edits filters nothing.
        return true;
    }

    /**
     * Changes the mixin class before Mixin reads its annotations.
     */
    default void edit(String mixinClassName, ClassNode mixin) {
    }
}
