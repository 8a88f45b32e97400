/*
 * Moves classes written against MixinSquared's API onto Mixin's edit hooks as they load. The
 * launchwrapper transformer scans each class's bytes for the MixinSquared package. Rewriter then
 * turns calls, instanceof checks and method handles on tool node classes into calls to this
 * class's static hooks, and Renamer maps the remaining MixinSquared types onto the nested types
 * here. At runtime those hooks read and write annotation values through AnnotationEdit, converting
 * between Java-facing values and ASM's stored forms with adapt and unadapt. The static tables
 * RENAMES, KINDS and INHERITED are filled once in the static initializer and are read by every one
 * of these paths.
 */
package zone.rong.mixinbooter.fb;

import com.google.common.primitives.Bytes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.edit.AnnotationEdit;
import org.spongepowered.asm.mixin.edit.IMixinEditor;
import org.spongepowered.asm.mixin.edit.MixinEdits;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.Annotations;

/**
 * Moves classes off MixinSquared's API ({@code com.bawnorton.mixinsquared}) onto Mixin's own edit hooks.
 *
 * <p>Calls into MixinSquared's adjuster tool nodes are rewritten to the static hooks of this class, and
 * MixinSquared's API types are renamed onto the nested types declared here. {@link Canceller}s and
 * {@link Adjuster}s are registered as {@link IMixinEditor}s.</p>
 */
public final class MixinSquared implements IClassTransformer {

    private static final String PACKAGE = "com/bawnorton/mixinsquared/";
    private static final String TOOLS = PACKAGE + "adjuster/tools/";
    /**
     * The two tool types that get their own nested replacements (InjectionPoint and Factory)
     * rather than collapsing onto Node; isNode leaves them out.
     */
    private static final String INJECTION_POINT = TOOLS + "AdjustableAtNode$InjectionPoint";
    private static final String FACTORY = TOOLS + "AdjustableAnnotationNode$AdjustableAnnotationNodeFactory";

    // Any reference to the package shows up in the constant pool, so a byte search finds candidate classes.
    private static final byte[] PACKAGE_BYTES = PACKAGE.getBytes(StandardCharsets.US_ASCII);
    /**
     * Internal name of this class, used as the owner of every hook call the Rewriter inserts.
     */
    private static final String SELF = MixinSquared.class.getName().replace('.', '/');
    /**
     * Every tool type without an entry in RENAMES is renamed onto Node, and the rewritten
     * defaultNode and copyOf calls return it.
     */
    private static final String NODE = SELF + "$Node";
    private static final String ANNOTATION_NODE = Type.getInternalName(AnnotationNode.class);

    private static final String TARGET_HANDLER = "Lcom/bawnorton/mixinsquared/TargetHandler;";
    private static final String HANDLER_SELECTOR = "@MixinSquared:Handler";
    private static final String AT = "Lorg/spongepowered/asm/mixin/injection/At;";

    /**
     * Public method names of AnnotationNode, including those from Object. Calls to these on tool
     * nodes are not warned about, because the renamed receiver is a Node and so still has them.
     */
    private static final Set<String> INHERITED = new HashSet<>();
    private static final Map<String, String> RENAMES = new HashMap<>();
    /**
     * Tool node internal name to {annotation descriptor, comma-separated keys}. The keys are
     * filled from defaultNode's arguments; null keys mean defaultNode is not rewritten.
     */
    private static final Map<String, String[]> KINDS = new HashMap<>();

    static {
        // getMethods returns public members, inherited ones included.
        for (Method method : AnnotationNode.class.getMethods()) {
            INHERITED.add(method.getName());
        }

        // The bootstrap and registrar classes collapse onto this class, so their static calls such
        // as init, reOrderExtensions and register land on same-named methods here.
        RENAMES.put(PACKAGE + "MixinSquaredBootstrap", SELF);
        RENAMES.put(PACKAGE + "canceller/MixinCancellerRegistrar", SELF);
        RENAMES.put(PACKAGE + "adjuster/MixinAnnotationAdjusterRegistrar", SELF);
        RENAMES.put(PACKAGE + "api/MixinCanceller", SELF + "$Canceller");
        RENAMES.put(PACKAGE + "api/MixinAnnotationAdjuster", SELF + "$Adjuster");
        RENAMES.put(INJECTION_POINT, SELF + "$InjectionPoint");
        RENAMES.put(FACTORY, SELF + "$Factory");

        // Tool node -> annotation descriptor and the keys its defaultNode arguments fill (null: not rewritten)
        kind("AdjustableAccessorNode", "Lorg/spongepowered/asm/mixin/gen/Accessor;", "");
        // An empty key list makes defaultNode build a bare annotation; create sets no keys, so any
        // arguments are ignored.
        kind("AdjustableInvokerNode", "Lorg/spongepowered/asm/mixin/gen/Invoker;", "");
        kind("AdjustableOverwriteNode", "Lorg/spongepowered/asm/mixin/Overwrite;", "");
        kind("AdjustableConstantNode", "Lorg/spongepowered/asm/mixin/injection/Constant;", "");
        kind("AdjustableSliceNode", "Lorg/spongepowered/asm/mixin/injection/Slice;", "");
        kind("AdjustableNextNode", "Lorg/spongepowered/asm/mixin/injection/Next;", "");
        kind("AdjustableModifyConstantNode", "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;", "");
        // Redirect's defaultNode has no rewrite, so a call to it stays in place and is logged as
        // unsupported.
        kind("AdjustableRedirectNode", "Lorg/spongepowered/asm/mixin/injection/Redirect;", null);
        kind("AdjustableLocalNode", "Lcom/llamalad7/mixinextras/sugar/Local;", "");
        kind("AdjustableWrapWithConditionNode", "Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;", "");

        // One key: defaultNode(x) builds @At with value = x.
        kind("AdjustableAtNode", "Lorg/spongepowered/asm/mixin/injection/At;", "value");
        kind("AdjustableDescNode", "Lorg/spongepowered/asm/mixin/injection/Desc;", "value");
        kind("AdjustableDefinitionNode", "Lcom/llamalad7/mixinextras/expression/Definition;", "id");
        kind("AdjustableDefinitionsNode", "Lcom/llamalad7/mixinextras/expression/Definitions;", "value");
        kind("AdjustableExpressionNode", "Lcom/llamalad7/mixinextras/expression/Expression;", "value");
        kind("AdjustableExpressionsNode", "Lcom/llamalad7/mixinextras/expression/Expressions;", "value");
        kind("AdjustableInjectNode", "Lorg/spongepowered/asm/mixin/injection/Inject;", "at");
        kind("AdjustableModifyArgNode", "Lorg/spongepowered/asm/mixin/injection/ModifyArg;", "at");
        kind("AdjustableModifyArgsNode", "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;", "at");
        kind("AdjustableModifyVariableNode", "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;", "at");
        // Two keys in order: defaultNode(m, a) sets method = m and at = a.
        kind("AdjustableModifyExpressionValueNode", "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;", "method,at");
        kind("AdjustableModifyReceiverNode", "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;", "method,at");
        kind("AdjustableModifyReturnValueNode", "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;", "method,at");
        kind("AdjustableWrapMethodNode", "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;", "method");
        kind("AdjustableWrapOperationNode", "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;", "method");
    }

    static void install() {
        // Registers by class name, so the launchwrapper class loader creates its own instance of
        // this transformer.
        Launch.classLoader.registerTransformer(MixinSquared.class.getName());
        // Every mixin class gets its TargetHandler annotations resolved before it is applied.
        MixinEdits.register(new IMixinEditor() {
            @Override
            public void edit(String mixinClassName, ClassNode mixin) {
                targetHandlers(mixin);
            }
        });
    }

    /**
     * Left empty: bootstrap calls renamed onto this class have nothing to do.
     */
    public static void init() {
    }

    public static void reOrderExtensions() {
    }

    public static void register(Canceller canceller) {
        MixinEdits.register(new IMixinEditor() {
            @Override
            public boolean shouldApply(String mixinClassName, String targetClassName) {
                // Cancelling maps to not applying. The canceller sees a one-element target list
                // holding just the current target class.
                return !canceller.shouldCancel(Collections.singletonList(targetClassName), mixinClassName);
            }

            @Override
            public String toString() {
                return canceller.getClass().getName();
            }
        });
    }

    /**
     * Each Adjuster becomes an editor that offers every visible method annotation of a mixin to
     * the adjuster, one at a time.
     */
    public static void register(Adjuster adjuster) {
        MixinEdits.register(new IMixinEditor() {
            @Override
            public void edit(String mixinClassName, ClassNode mixin) {
                // Computed once per mixin, so every annotation sees the same target list.
                List<String> targets = targets(mixin);
                for (MethodNode method : mixin.methods) {
                    if (method.visibleAnnotations == null) {
                        continue;
                    }
                    // A ListIterator allows replacing or removing the current annotation while
                    // walking the list.
                    ListIterator<AnnotationNode> iter = method.visibleAnnotations.listIterator();
                    while (iter.hasNext()) {
                        // A null result removes the annotation
                        Node adjusted = adjuster.adjust(targets, mixinClassName, method, new Node(iter.next()));
                        if (adjusted == null) {
                            iter.remove();
                        } else {
                            // The adjuster's node, a copy or a new one, takes the original's place
                            // in the same position.
                            iter.set(adjusted);
                        }
                    }
                }
            }

            @Override
            public String toString() {
                return adjuster.getClass().getName();
            }
        });
    }

    /**
     * Replacement for MixinSquared's node factory type; fromList calls it once per annotation.
     */
    public interface Factory {

        Node create(AnnotationNode node);
    }

    public static Object get(Object node, String key) {
        AnnotationNode an = (AnnotationNode) node;
        Method member = member(an.desc, key);
        Object value = AnnotationEdit.of(an).get(key);
        // With no resolvable member there is no default, so an unset key yields null.
        if (value == null && member != null) {
            value = member.getDefaultValue();
        }
        return adapt(value, member == null ? null : member.getReturnType());
    }

    /**
     * Hook behind rewritten setX(value) calls; enums and arrays are first converted to the forms
     * ASM stores.
     */
    public static void set(Object node, Object value, String key) {
        AnnotationEdit.of((AnnotationNode) node).set(key, unadapt(value));
    }

    // Get-modify-write through one operator.
    public static Object with(Object node, UnaryOperator<Object> operator, String key) {
        set(node, operator.apply(get(node, key)), key);
        // Returns the same node so the rewritten call still leaves a value the caller can cast
        // back to its declared node type.
        return node;
    }

    public static boolean is(Object node, Class<? extends Annotation> type) {
        // Exact descriptor match against the annotation class.
        return ((AnnotationNode) node).desc.equals(Type.getDescriptor(type));
    }

    /**
     * Stands in for {@code instanceof} checks against a tool node class: true if the node is a {@link Node}
     * of the given annotation descriptor.
     */
    public static boolean kind(Object node, String desc) {
        // A plain AnnotationNode never matches, even with the same descriptor; only Node instances
        // count.
        return node instanceof Node && ((Node) node).desc.equals(desc);
    }

    public interface Adjuster {

        /**
         * Receives a fresh Node copy of each annotation; returning null drops the annotation from
         * the method.
         */
        public Node adjust(List<String> targets, String mixinClassName, MethodNode method, Node node);
    }

    /**
     * Every renamed tool node type becomes this class, so adjusted nodes are still AnnotationNodes
     * and can go straight back into visibleAnnotations.
     */
    public static class Node extends AnnotationNode {

        public Node(AnnotationNode node) {
            super(Opcodes.ASM5, node.desc);
            // accept replays every value of the source through this node's visitor methods, so
            // this node fills its own values list rather than sharing the source's.
            node.accept(this);
        }

        Node(String desc) {
            // Empty node used by create before keys are set.
            super(Opcodes.ASM5, desc);
        }
    }

    public interface Canceller {

        boolean shouldCancel(List<String> targets, String mixinClassName);
    }

    /**
     * Injection point names; {@link #CUSTOM} takes the name set through {@link #custom}.
     */
    public enum InjectionPoint {
        HEAD, TAIL, INVOKE, INVOKE_ASSIGN, INVOKE_STRING, FIELD, NEW, CONSTANT, JUMP, CUSTOM;

        /**
         * Stored on the single CUSTOM constant, so value() returns whatever name the latest custom
         * call set.
         */
        private String customName;

        public static InjectionPoint custom(String name) {
            CUSTOM.customName = name;
            return CUSTOM;
        }

        public Node toNode() {
            // The stored value is the name string, because unadapt turns an InjectionPoint into
            // value(): HEAD becomes "HEAD".
            return defaultNode(this, AT, "value");
        }

        private String value() {
            if (this != CUSTOM) return name();
            // CUSTOM without a prior custom call cannot be written out.
            if (customName == null) throw new IllegalStateException("Custom InjectionPoint name not set");
            return customName;
        }
    }

    /* The MixinSquared API */

    public static Node copyOf(AnnotationNode node) {
        // Target of both the static fromNode and the instance copy calls. The copy is detached
        // from the source node.
        return new Node(node);
    }

    /**
     * Keeps order and size: the n-th result comes from the n-th input.
     */
    public static List<Node> fromList(List<AnnotationNode> nodes, Factory factory) {
        List<Node> wrapped = new ArrayList<>(nodes.size());
        for (AnnotationNode node : nodes) {
            wrapped.add(factory.create(node));
        }
        return wrapped;
    }

    /**
     * Targets of rewritten defaultNode calls. The descriptor and keys are pushed after the call's
     * own arguments, which is why they come last here.
     */
    public static Node defaultNode(String desc, String keys) {
        return create(desc, keys);
    }

    public static Node defaultNode(Object value1, String desc, String keys) {
        return create(desc, keys, value1);
    }

    public static Node defaultNode(Object value1, Object value2, String desc, String keys) {
        return create(desc, keys, value1, value2);
    }

    /**
     * Target of get(key). It returns the raw stored value with no default and no adapting, and is
     * empty when the key is unset.
     */
    public static Optional<Object> value(Object node, String key) {
        return Optional.ofNullable(AnnotationEdit.of((AnnotationNode) node).get(key));
    }

    /**
     * Target of set(key, value); the value is stored as given, without unadapt.
     */
    public static void value(Object node, String key, Object value) {
        AnnotationEdit.of((AnnotationNode) node).set(key, value);
    }

    /* Rewrite */

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Skip MixinSquared itself and this class; anything else has to mention the package to need work.
        if (bytes == null || transformedName.startsWith("com.bawnorton.mixinsquared.") || transformedName.startsWith(MixinSquared.class.getName())) {
            return bytes;
        }
        // Guava's Bytes.indexOf returns -1 when the package name does not occur anywhere in the
        // class bytes.
        if (Bytes.indexOf(bytes, PACKAGE_BYTES) < 0) {
            return bytes;
        }

        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);

            Rewriter rewriter = new Rewriter(node);
            // Walks a snapshot; bridges are collected apart and appended only after every existing
            // method is rewritten, so bridge bodies are never rewritten again.
            for (MethodNode method : new ArrayList<>(node.methods)) {
                rewriter.rewrite(method);
            }
            node.methods.addAll(rewriter.bridges);

            // COMPUTE_MAXS is needed because the bridges are created without stack or local sizes,
            // and replacements change operand stack use.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            Renamer renamer = new Renamer();
            // Renaming happens while writing, so the descriptors of hooks and bridges built with
            // tool type names are mapped too.
            node.accept(new ClassRemapper(writer, renamer));
            // If nothing was renamed or rewritten, the input bytes are returned rather than a
            // reserialized copy.
            return !renamer.renamed && !rewriter.changed ? bytes : writer.toByteArray();
        } catch (Throwable t) {
            // On any failure the class loads unchanged, with only this error logged.
            logger().error("Failed to move {} off MixinSquared", transformedName, t);
            return bytes;
        }
    }

    private static void targetHandlers(ClassNode mixin) {
        for (MethodNode method : mixin.methods) {
            AnnotationNode handler = Annotations.get(method.visibleAnnotations, TARGET_HANDLER);
            if (handler == null) {
                continue;
            }
            // Removed before the loop, so the handler annotation itself is not scanned for method
            // lists.
            method.visibleAnnotations.remove(handler);

            String selector = "@Merged(" + Annotations.getValue(handler, "mixin") + "::" + Annotations.getValue(handler, "name") + ")";
            for (AnnotationNode injector : method.visibleAnnotations) {
                List<String> targets = Annotations.getValue(injector, "method");
                if (targets != null) {
                    // Edits the annotation's stored list in place, so the new selector is what
                    // Mixin reads.
                    targets.replaceAll(target -> HANDLER_SELECTOR.equals(target) ? selector : target);
                }
            }
        }
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        AnnotationNode annotation = Annotations.getInvisible(mixin, Mixin.class);
        if (annotation != null) {
            for (Type type : Annotations.<Type>getValue(annotation, "value", true)) {
                targets.add(type.getClassName());
            }
            for (String target : Annotations.<String>getValue(annotation, "targets", true)) {
                targets.add(target.replace('/', '.'));
            }
        }
        return targets;
    }

    /**
     * Builds a node of the given annotation and sets each comma-separated key to the value at the same position.
     */
    private static Node create(String desc, String keys, Object... values) {
        Node node = new Node(desc);
        // Splitting an empty string would yield one empty key, hence the special case. Example:
        // "method,at" gives ["method", "at"], so values[0] goes to method.
        String[] names = keys.isEmpty() ? new String[0] : keys.split(",");
        for (int i = 0; i < names.length; i++) {
            set(node, values[i], names[i]);
        }
        return node;
    }

    private static Method member(String desc, String key) {
        try {
            // Loads the annotation class without initializing it and finds the no-argument member
            // named by key. It returns null if the class cannot be loaded or has no such member.
            return Class.forName(Type.getType(desc).getClassName(), false, MixinSquared.class.getClassLoader()).getMethod(key);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Converts stored or default values into the forms callers see. Enum pairs become constants,
     * arrays become lists adapted element by element with the component type, nested annotations
     * become Node copies and Class values become ASM Types.
     */
    private static Object adapt(Object value, Class<?> type) {
        Class<?> component = type != null && type.isArray() ? type.getComponentType() : type;
        // Enum values are stored as {desc, name}; check for them before treating the value as an array.
        if (value instanceof String[] && component != null && component.isEnum()) {
            // Index 0 is the enum descriptor and index 1 the constant name.
            return Enum.valueOf((Class) component, ((String[]) value)[1]);
        }
        if (value instanceof Object[]) {
            // Array defaults from getDefaultValue become lists, matching how ASM keeps array
            // values.
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            List<Object> adapted = new ArrayList<>(list.size());
            for (Object entry : list) {
                adapted.add(adapt(entry, component));
            }
            return adapted;
        }
        if (value instanceof AnnotationNode) {
            return new Node((AnnotationNode) value);
        }
        // Annotation defaults from getDefaultValue() only keep their type; their member values are not carried over.
        if (value instanceof Annotation) {
            return new Node(Type.getDescriptor(((Annotation) value).annotationType()));
        }
        if (value instanceof Class) {
            // ASM stores class values as Type, so Class defaults are turned into Types.
            return Type.getType((Class<?>) value);
        }
        return value;
    }

    /**
     * Reverses adapt for writing. Other enums become {descriptor, name}: At.Shift.AFTER gives
     * {"Lorg/spongepowered/asm/mixin/injection/At$Shift;", "AFTER"}. Arrays and lists become lists
     * of converted entries, and Nodes pass through as AnnotationNodes.
     */
    private static Object unadapt(Object value) {
        // Checked before the general enum case, because InjectionPoint is itself an enum but @At
        // stores a plain string.
        if (value instanceof InjectionPoint) {
            return ((InjectionPoint) value).value();
        }
        if (value instanceof Enum) {
            Enum<?> constant = (Enum<?>) value;
            return new String[] {Type.getDescriptor(constant.getDeclaringClass()), constant.name()};
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            List<Object> raw = new ArrayList<>(list.size());
            for (Object entry : list) {
                raw.add(unadapt(entry));
            }
            return raw;
        }
        return value;
    }

    // Tool node classes, apart from the two that are renamed onto nested types here.
    private static boolean isNode(String owner) {
        return owner != null && owner.startsWith(TOOLS) && !owner.equals(INJECTION_POINT) && !owner.equals(FACTORY);
    }

    private static void kind(String node, String desc, String keys) {
        // The key in KINDS is the tool class's full internal name, the owner seen in call
        // instructions.
        KINDS.put(TOOLS + node, new String[] {desc, keys});
    }

    private static ILogger logger() {
        // Looked up on each use rather than cached.
        return MixinService.getService().getLogger("MixinBooter|MixinSquared");
    }

    /**
     * Maps every type name met while writing. Entries in RENAMES win, any other tool type becomes
     * Node, and everything else is kept; the renamed flag records whether anything changed.
     */
    private static final class Renamer extends Remapper {

        private boolean renamed;

        @Override
        public String map(String internalName) {
            String mapped = RENAMES.get(internalName);
            if (mapped == null && internalName.startsWith(TOOLS)) {
                mapped = NODE;
            }
            if (mapped == null) {
                return internalName;
            }
            renamed = true;
            return mapped;
        }
    }

    /**
     * Per-class rewriting state. It holds the class being rewritten, its own method signatures,
     * the bridge methods to append and a cache of bridges by handle.
     */
    private static final class Rewriter {

        private final ClassNode owner;
        /**
         * name+desc of methods the class declares itself, used to tell its own methods from
         * members inherited from a tool node.
         */
        private final Set<String> declared = new HashSet<>();
        private final List<MethodNode> bridges = new ArrayList<>();

        // One bridge per distinct method handle.
        private final Map<Handle, Handle> bridged = new HashMap<>();
        private boolean changed;

        Rewriter(ClassNode owner) {
            this.owner = owner;
            for (MethodNode method : owner.methods) {
                declared.add(method.name + method.desc);
            }
        }

        /**
         * Walks a snapshot array because instructions are inserted and removed during the loop. It
         * handles three cases: calls to tool members, instanceof checks on listed tool types, and
         * method handles passed to invokedynamic.
         */
        void rewrite(MethodNode method) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    // Constructor calls are not rewritten; only the Renamer retargets their owner.
                    if (!isNodeCall(call.owner, call.name, call.desc) || call.name.equals("<init>")) {
                        continue;
                    }
                    InsnList replacement = rewrite(call.getOpcode(), call.owner, call.name, call.desc);
                    if (replacement != null) {
                        // The replacement consumes the same stack operands as the call. Example:
                        // node.getValue() leaves the receiver, then LDC "value",
                        // get(Object,String) and a CHECKCAST take its place.
                        method.instructions.insert(call, replacement);
                        method.instructions.remove(call);
                        changed = true;
                    } else if (!INHERITED.contains(call.name)) {
                        unsupported(method, call.owner + "." + call.name + call.desc);
                    }
                } else if (insn.getOpcode() == Opcodes.INSTANCEOF && KINDS.containsKey(((TypeInsnNode) insn).desc)) {
                    InsnList replacement = new InsnList();
                    replacement.add(new LdcInsnNode(KINDS.get(((TypeInsnNode) insn).desc)[0]));
                    replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SELF, "kind", "(Ljava/lang/Object;Ljava/lang/String;)Z", false));
                    method.instructions.insert(insn, replacement);
                    method.instructions.remove(insn);
                    changed = true;
                } else if (insn instanceof InvokeDynamicInsnNode) {
                    Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
                    for (int i = 0; i < args.length; i++) {
                        if (!(args[i] instanceof Handle)) {
                            continue;
                        }
                        Handle handle = (Handle) args[i];
                        // Constructor references are left for the Renamer.
                        if (!isNode(handle.getOwner()) || handle.getTag() == Opcodes.H_NEWINVOKESPECIAL) {
                            continue;
                        }
                        // Method references to tool members, for example in lambda bootstrap
                        // arguments, are swapped for a static bridge. A reused handle shares one
                        // bridge.
                        Handle bridge = bridged.computeIfAbsent(handle, this::bridge);
                        if (bridge != null) {
                            args[i] = bridge;
                            changed = true;
                        } else if (!INHERITED.contains(handle.getName())) {
                            unsupported(method, handle.getOwner() + "::" + handle.getName());
                        }
                    }
                }
            }
        }

        private boolean isNodeCall(String owner, String name, String desc) {
            if (isNode(owner)) {
                return true;
            }
            // Inherited members called on a class that extends a tool node.
            return owner.equals(this.owner.name) && isNode(this.owner.superName) && !declared.contains(name + desc);
        }

        /*
         * Wraps a method handle on a tool node in a static synthetic method of the owner class;
         * for instance methods the receiver becomes the first parameter.
         */
        private Handle bridge(Handle handle) {
            String desc;
            InsnList body;
            if (handle.getTag() == Opcodes.H_INVOKESTATIC) {
                desc = handle.getDesc();
                body = rewrite(Opcodes.INVOKESTATIC, handle.getOwner(), handle.getName(), desc);
            } else if (handle.getTag() == Opcodes.H_INVOKEVIRTUAL || handle.getTag() == Opcodes.H_INVOKEINTERFACE) {
                desc = "(L" + handle.getOwner() + ";" + handle.getDesc().substring(1);
                int opcode = handle.getTag() == Opcodes.H_INVOKEVIRTUAL ? Opcodes.INVOKEVIRTUAL : Opcodes.INVOKEINTERFACE;
                body = rewrite(opcode, handle.getOwner(), handle.getName(), handle.getDesc());
            } else {
                return null;
            }
            if (body == null) {
                return null;
            }

            // Interfaces get a public bridge because Java 8 class files do not allow private
            // interface methods, and the handle's interface flag must match the owner.
            boolean isInterface = (owner.access & Opcodes.ACC_INTERFACE) != 0;
            int access = Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC | (isInterface ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE);
            // Numbered by the current bridge count, so each name is unique within the class: 0, 1,
            // and so on.
            MethodNode bridge = new MethodNode(access, "mixinsquared$bridge$" + bridges.size(), desc, null, null);

            // Loads each parameter in order; long and double take two slots. Example: (Node, long)
            // gives ALOAD 0 and LLOAD 1.
            int local = 0;
            for (Type arg : Type.getArgumentTypes(desc)) {
                bridge.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), local));
                local += arg.getSize();
            }
            bridge.instructions.add(body);
            Type result = Type.getReturnType(desc);
            // The return opcode follows the result type: int uses IRETURN, objects use ARETURN,
            // void uses RETURN.
            bridge.instructions.add(new InsnNode(result == Type.VOID_TYPE ? Opcodes.RETURN : result.getOpcode(Opcodes.IRETURN)));

            bridges.add(bridge);
            return new Handle(Opcodes.H_INVOKESTATIC, owner.name, bridge.name, desc, isInterface);
        }

        private void unsupported(MethodNode method, String member) {
            // The unsupported call is left in place.
            logger().warn("{}.{} uses MixinSquared's {}, which MixinBooter does not support", owner.name, method.name, member);
        }

        /* Rules */

        /**
         * Instructions replacing a call to a tool node member, or null if the member is not supported.
         */
        private static InsnList rewrite(int opcode, String owner, String name, String descriptor) {
            InsnList list = new InsnList();
            Type[] args = Type.getArgumentTypes(descriptor);
            Type result = Type.getReturnType(descriptor);
            // null for owners that are not listed tool nodes; only the static defaultNode rule
            // needs it.
            String[] kind = KINDS.get(owner);

            if (opcode == Opcodes.INVOKESTATIC) {
                // Up to two arguments are already on the stack, typed as Object in the hook. The
                // descriptor and keys are pushed after them to pick the matching defaultNode
                // overload. Example: AdjustableAtNode.defaultNode(HEAD) becomes
                // defaultNode(Object,String,String).
                if (name.equals("defaultNode") && kind != null && kind[1] != null && args.length <= 2) {
                    StringBuilder desc = new StringBuilder("(");
                    for (int i = 0; i < args.length; i++) {
                        desc.append("Ljava/lang/Object;");
                    }
                    list.add(new LdcInsnNode(kind[0]));
                    list.add(new LdcInsnNode(kind[1]));
                    hook(list, "defaultNode", desc.append("Ljava/lang/String;Ljava/lang/String;)L").append(NODE).append(';').toString());
                } else if (name.equals("fromNode")) {
                    hook(list, "copyOf", "(L" + ANNOTATION_NODE + ";)L" + NODE + ";");
                } else if (name.equals("fromList")) {
                    hook(list, "fromList", "(Ljava/util/List;L" + SELF + "$Factory;)Ljava/util/List;");
                } else {
                    return null;
                }
            } else if (opcode == Opcodes.INVOKESPECIAL) {
                return null;
            } else if (name.equals("as")) {
                // as(Class) returns the node itself: drop the class argument.
                list.add(new InsnNode(Opcodes.POP));
            } else if (name.equals("is")) {
                hook(list, "is", "(Ljava/lang/Object;Ljava/lang/Class;)Z");
            } else if (name.equals("copy")) {
                hook(list, "copyOf", "(L" + ANNOTATION_NODE + ";)L" + NODE + ";");
            } else if (name.equals("get") && args.length == 1) {
                hook(list, "value", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/util/Optional;");
            } else if (name.equals("set") && args.length == 2) {
                hook(list, "value", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V");
            } else if (accessor(name, "get") && args.length == 0) {
                list.add(new LdcInsnNode(key(name, 3)));
                hook(list, "get", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
                cast(list, result);
            } else if (accessor(name, "set") && args.length == 1 && result == Type.VOID_TYPE) {
                box(list, args[0]);
                list.add(new LdcInsnNode(key(name, 3)));
                hook(list, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V");
            } else if (accessor(name, "with") && args.length == 1) {
                list.add(new LdcInsnNode(key(name, 4)));
                hook(list, "with", "(Ljava/lang/Object;Ljava/util/function/UnaryOperator;Ljava/lang/String;)Ljava/lang/Object;");
                cast(list, result);
            } else {
                return null;
            }
            return list;
        }

        private static void hook(InsnList list, String name, String descriptor) {
            list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SELF, name, descriptor, false));
        }

        private static void cast(InsnList list, Type type) {
            // Reference results need only a CHECKCAST. Primitives are cast to their wrapper and
            // unwrapped: int gives CHECKCAST Integer, then intValue()I.
            if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
                list.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
                return;
            }
            // Primitive results are unboxed.
            Type boxed = boxed(type);
            list.add(new TypeInsnNode(Opcodes.CHECKCAST, boxed.getInternalName()));
            list.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, boxed.getInternalName(), type.getClassName() + "Value",
                    "()" + type.getDescriptor(), false));
        }

        private static void box(InsnList list, Type type) {
            if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
                return;
            }
            Type boxed = boxed(type);
            // Primitive arguments are wrapped with the wrapper's valueOf; references are left as
            // they are.
            list.add(
                    new MethodInsnNode(Opcodes.INVOKESTATIC, boxed.getInternalName(), "valueOf", "(" + type.getDescriptor() + ")" + boxed.getDescriptor(),
                            false));
        }

        private static boolean accessor(String name, String prefix) {
            // The prefix must be followed by an uppercase letter: "getValue" matches, but "get"
            // and "gettable" do not.
            return name.length() > prefix.length() && name.startsWith(prefix) && Character.isUpperCase(name.charAt(prefix.length()));
        }

        private static String key(String name, int prefixLength) {
            // Lowercases the first letter after the prefix: "withAt" with prefix length 4 gives
            // "at".
            return Character.toLowerCase(name.charAt(prefixLength)) + name.substring(prefixLength + 1);
        }

        private static Type boxed(Type type) {
            // Maps a primitive sort to its wrapper; any sort not listed, DOUBLE included, maps to
            // Double.
            switch (type.getSort()) {
                case Type.BOOLEAN:
                    return Type.getObjectType("java/lang/Boolean");
                case Type.CHAR:
                    return Type.getObjectType("java/lang/Character");
                case Type.BYTE:
                    return Type.getObjectType("java/lang/Byte");
                case Type.SHORT:
                    return Type.getObjectType("java/lang/Short");
                case Type.INT:
                    return Type.getObjectType("java/lang/Integer");
                case Type.FLOAT:
                    return Type.getObjectType("java/lang/Float");
                case Type.LONG:
                    return Type.getObjectType("java/lang/Long");
                default:
                    return Type.getObjectType("java/lang/Double");
            }
        }
    }
}
