/*
 * Reads the compiled class com.example.mod.Tools as bytes, passes them through
 * MixinSquared.transform, and defines the result in a one-class loader. The tests then call Tools'
 * static methods by name and check that the mod's calls now reach this project's
 * MixinSquared.Node, InjectionPoint and get/set/value hooks. rewrite runs once before any test and
 * fills the shared tools field, which call relies on. conversions works on the hooks directly,
 * checking how values are stored in a node and read back.
 */
package zone.rong.mixinbooter.fb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import com.google.common.io.ByteStreams;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.edit.AnnotationEdit;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * The rules that move mod code off MixinSquared's tool nodes, and the conversions of the hooks it lands on.
 */
public class MixinSquaredTest {

    /**
     * Null until rewrite has run, and never reassigned after it, so every test sees the same
     * rewritten class.
     */
    private static Class<?> tools;

    @BeforeClass
    public static void rewrite() throws Exception {
        // Mixin's service, which logs unsupported members, only runs inside the host.
        Launch.classLoader = new LaunchClassLoader(new URL[0]);
        String name = "com.example.mod.Tools";
        // The bytes come from the test classpath as a resource, so the unrewritten Tools is never
        // defined in this JVM.
        byte[] bytes = new MixinSquared().transform(name, name,
                ByteStreams.toByteArray(MixinSquaredTest.class.getResourceAsStream("/com/example/mod/Tools.class")));
        // The loader answers requests for Tools itself with the rewritten class, so Tools'
        // references to its own name never reach the parent's copy. Every other name goes to the
        // test's loader, so Node and the Mixin types are the same classes the test casts to.
        tools = new ClassLoader(MixinSquaredTest.class.getClassLoader()) {
            Class<?> rewritten = defineClass(name, bytes, 0, bytes.length);

            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? this.rewritten : super.loadClass(className, resolve);
            }
        }.rewritten;
    }

    /**
     * Invokes the first public method with this name as a static call. Overloads are not told
     * apart, so each name a test uses must be unique among Tools' public methods. Exceptions
     * thrown inside the callee arrive wrapped in InvocationTargetException.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : tools.getMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rewrittenCalls() throws Exception {
        // InjectionPoint.custom, then a method reference bridged onto get(node, "value")
        Object at = call("custom", "MIXINEXTRAS:EXPRESSION");
        Function<Object, Object> value = (Function<Object, Object>) call("value");
        assertEquals("MIXINEXTRAS:EXPRESSION", value.apply(at));
        // defaultNode fills the key list of its tool node
        MixinSquared.Node inject = (MixinSquared.Node) call("inject", at);
        assertEquals(Type.getDescriptor(Inject.class), inject.desc);
        // The at key holds the same object that was passed to inject.
        assertSame(at, AnnotationEdit.of(inject).get("at"));
        // getRequire unboxes the member's default, -1, and setRequire boxes the sum
        assertEquals(1, call("require", inject));
        // Read back through the hook, the stored require is a boxed 1 inside an Optional.
        assertEquals(Optional.of(1), MixinSquared.value(inject, "require"));
        // True for the node built by inject, false for the At node.
        assertTrue((Boolean) call("isInject", inject));
        assertFalse((Boolean) call("isInject", at));
        try {
            call("unsupported", at);
            fail();
        } catch (InvocationTargetException ex) {
            // Left as it was, so the class still loads and only this call fails.
            assertTrue(ex.getCause() instanceof NoSuchMethodError);
        }
    }

    @Test
    public void conversions() {
        // A new node has no keys yet, so each get below that runs before a set returns the default
        // of the Inject member.
        MixinSquared.Node inject = new MixinSquared.Node(Type.getDescriptor(Inject.class));
        // Enums are stored as {descriptor, name}.
        assertEquals(LocalCapture.NO_CAPTURE, MixinSquared.get(inject, "locals"));
        MixinSquared.set(inject, LocalCapture.CAPTURE_FAILHARD, "locals");
        assertArrayEquals(new String[] {Type.getDescriptor(LocalCapture.class), "CAPTURE_FAILHARD"}, (String[]) AnnotationEdit.of(inject).get("locals"));
        assertEquals(LocalCapture.CAPTURE_FAILHARD, MixinSquared.get(inject, "locals"));
        // Arrays are stored as lists, annotations read back as nodes.
        MixinSquared.set(inject, new String[] {"tick"}, "method");
        assertEquals(Collections.singletonList("tick"), AnnotationEdit.of(inject).get("method"));
        // slice was never set, so its empty-array default reads back as an empty list.
        assertEquals(Collections.emptyList(), MixinSquared.get(inject, "slice"));
        MixinSquared.set(inject, Collections.singletonList(MixinSquared.InjectionPoint.TAIL.toNode()), "at");
        MixinSquared.Node at = (MixinSquared.Node) ((List<?>) MixinSquared.get(inject, "at")).get(0);
        assertEquals("TAIL", MixinSquared.get(at, "value"));
        // toNode set value, while desc and shift fall back to At's defaults: a nested annotation
        // default reads back as a Node, and an enum default reads back as its constant.
        assertEquals(Type.getDescriptor(Desc.class), ((MixinSquared.Node) MixinSquared.get(at, "desc")).desc);
        assertEquals(At.Shift.NONE, MixinSquared.get(at, "shift"));
    }
}
