/*
 * Unit tests for DynamicSelectorMerged's parsing, matching and attach checks. The contexts are
 * built as JDK dynamic proxies, and the merged method is built by hand with a @MixinMerged
 * annotation.
 */
package org.spongepowered.asm.mixin.injection.selectors.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.selectors.ElementNode;
import org.spongepowered.asm.mixin.injection.selectors.ISelectorContext;
import org.spongepowered.asm.mixin.injection.selectors.InvalidSelectorException;
import org.spongepowered.asm.mixin.injection.selectors.MatchResult;
import org.spongepowered.asm.mixin.refmap.IMixinContext;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.util.Annotations;
import org.spongepowered.asm.util.asm.MethodNodeEx;

public class DynamicSelectorMergedTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * The context of an injector in the named mixin; it remaps nothing.
     */
    private static ISelectorContext context(String mixin) {
        // Answers the mixin name to every call on this context.
        IMixinContext mixinContext = proxy(IMixinContext.class, (self, method, args) -> mixin);
        // remap returns its first argument unchanged, getMixin returns the mixin context, and any
        // other call returns a description string.
        return proxy(ISelectorContext.class, (self, method, args) -> method.getName().equals("remap") ? args[0]
                : method.getName().equals("getMixin") ? mixinContext : "injector in " + mixin);
    }

    /**
     * A method named onTick(I)V when the mixin merged it, and renamed since.
     */
    private static ElementNode<?> merged(String mixin) {
        MethodNodeEx method = new MethodNodeEx(Opcodes.ACC_PRIVATE, "onTick", "(I)V", null, null, null);
        // Created as onTick(I)V and then renamed, so a later match on onTick cannot come from the
        // current name.
        method.name = "handler$zza000$onTick";
        // The mixin value records which mixin merged the method, and match compares it with the
        // selector's mixin.
        Annotations.setVisible(method, MixinMerged.class, "mixin", mixin);
        return ElementNode.of(null, method);
    }

    @Test
    public void malformed() {
        // Input with no ::, with nothing before it, or with nothing after it is rejected.
        for (String input : new String[] {"onTick", "::onTick", "a.B::"}) {
            try {
                DynamicSelectorMerged.parse(input, context("c.D"));
                fail(input);
            } catch (InvalidSelectorException ex) {
                // The message quotes the input exactly as given.
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("Expected @Merged(mixin::method) but found @Merged(" + input + ")"));
            }
        }
    }

    @Test
    public void descriptor() throws InvalidSelectorException {
        DynamicSelectorMerged withDesc = DynamicSelectorMerged.parse("a/B::onTick(I)V", context("c.D"));
        // Slashes in the mixin name are read as dots, as toString shows.
        assertEquals("@Merged(a.B::onTick(I)V)", withDesc.toString());
        assertSame(MatchResult.EXACT_MATCH, withDesc.match(merged("a.B")));
        assertSame(MatchResult.NONE, withDesc.match(merged("x.Y")));
        // Matching needs the same mixin and, when a descriptor is given, the same descriptor.
        // Leaving the descriptor out matches on name alone.
        assertSame(MatchResult.NONE, DynamicSelectorMerged.parse("a.B::onTick()V", context("c.D")).match(merged("a.B")));
        assertSame(MatchResult.EXACT_MATCH, DynamicSelectorMerged.parse("a.B::onTick", context("c.D")).match(merged("a.B")));
    }

    @Test
    public void ownMixin() throws InvalidSelectorException {
        DynamicSelectorMerged selector = DynamicSelectorMerged.parse("a.B::onTick", context("c.D"));
        // attach returns the same selector for an injector in a different mixin. For an injector
        // in the selected mixin itself, it throws.
        assertSame(selector, selector.attach(context("c.D")));
        try {
            selector.attach(context("a.B"));
            fail();
        } catch (InvalidSelectorException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("selects a method of its own mixin"));
        }
    }
}
