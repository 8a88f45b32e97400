/*
 * A LaunchWrapper class transformer that lets the registered editors remove targets from each
 * @Mixin and then change the mixin class. Until an editor is registered, it passes every class
 * through untouched. A class whose bytes lack the @Mixin descriptor is also passed through
 * untouched. Any other class is parsed into a tree, its target lists are filtered, the editors run
 * in registration order, and the tree is written back to bytes.
 */
package org.spongepowered.asm.mixin.edit;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.util.Annotations;

/**
 * Passes every mixin class through the registered {@link IMixinEditor}s, in order. Under LaunchWrapper, Mixin reads
 * mixin classes through the class loader's transformers, where this class is registered.
 */
public final class MixinEdits implements IClassTransformer {

    /**
     * Read on every class load. Copy-on-write iteration works on a snapshot, so a register during
     * a transform leaves the running loop unchanged.
     */
    private static final List<IMixinEditor> EDITORS = new CopyOnWriteArrayList<>();
    private static final byte[] MIXIN_BYTES = Type.getDescriptor(Mixin.class).getBytes(StandardCharsets.US_ASCII);

    public static void register(IMixinEditor editor) {
        EDITORS.add(editor);
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || EDITORS.isEmpty() || Bytes.indexOf(bytes, MIXIN_BYTES) < 0) {
            return bytes;
        }
        ClassNode mixin = new ClassNode();
        new ClassReader(bytes).accept(mixin, 0);
        // @Mixin has class retention, so it sits among the invisible annotations.
        AnnotationNode annotation = Annotations.getInvisible(mixin, Mixin.class);
        // The descriptor can be present without the annotation on the class. In that case the
        // original bytes are returned unchanged.
        if (annotation == null) {
            return bytes;
        }
        // value holds class literals as Type entries, and targets holds names as strings that may
        // use slashes. Both are turned into dotted names before editors are asked, and removeIf
        // changes the annotation's lists in place.
        for (String key : new String[] {"value", "targets"}) {
            Annotations.getValue(annotation, key, true).removeIf(target -> !shouldApply(transformedName,
                    target instanceof Type ? ((Type) target).getClassName() : ((String) target).replace('/', '.')));
        }
        // Runs after filtering, so every editor sees the pruned target lists.
        for (IMixinEditor editor : EDITORS) {
            editor.edit(transformedName, mixin);
        }
        // With flags 0, no frames or max sizes are recomputed, and the writer keeps what the tree
        // holds.
        ClassWriter writer = new ClassWriter(0);
        mixin.accept(writer);
        return writer.toByteArray();
    }

    private static boolean shouldApply(String mixinClassName, String targetClassName) {
        for (IMixinEditor editor : EDITORS) {
            // One editor's false is enough to drop a target. For example, if two editors are
            // registered and the second refuses a target, that target is removed.
            if (!editor.shouldApply(mixinClassName, targetClassName)) {
                return false;
            }
        }
        return true;
    }
}
