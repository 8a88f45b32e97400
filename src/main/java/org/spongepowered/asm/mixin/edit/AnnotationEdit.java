/*
 * Wraps one annotation node so its values can be read and written by key name. Each call goes
 * straight to Mixin's Annotations helpers, so a set changes the wrapped node itself, and any class
 * holding that node sees the change.
 */
package org.spongepowered.asm.mixin.edit;

import org.objectweb.asm.tree.AnnotationNode;
import org.spongepowered.asm.util.Annotations;

/**
 * Reads and writes the raw values of an annotation node.
 */
public final class AnnotationEdit {

    private final AnnotationNode annotation;

    private AnnotationEdit(AnnotationNode annotation) {
        this.annotation = annotation;
    }

    /**
     * Keeps a reference to the node rather than a copy.
     */
    public static AnnotationEdit of(AnnotationNode annotation) {
        return new AnnotationEdit(annotation);
    }

    /**
     * @return the stored value, or null if the key is not set
     */
    public Object get(String key) {
        return Annotations.getValue(this.annotation, key);
    }

    /**
     * Replaces the key's value, or adds the key.
     */
    public void set(String key, Object value) {
        Annotations.setValue(this.annotation, key, value);
    }
}
