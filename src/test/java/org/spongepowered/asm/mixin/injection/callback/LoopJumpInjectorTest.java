/*
 * JUnit tests for findLoop and nextIteration on the bytecode javac produced for small methods:
 * nested loops with a continue, a do/while, and Main's loops. Each test reads the class from the
 * class path with ClassReader and takes a method by name. The injection node is the first call to
 * a named method inside it.
 */
package org.spongepowered.asm.mixin.injection.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;

import net.minecraft.client.main.Main;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Finding the loop around an injection node and where a continue statement there would go, on javac's output.
 */
public class LoopJumpInjectorTest {

    @BeforeClass
    public static void host() {
        // Mixin's service, which the injector's logger needs, only runs inside the host.
        Launch.classLoader = new LaunchClassLoader(new URL[0]);
    }

    /**
     * A while loop inside a for loop. The continue gives the inner loop a second backward jump to
     * its head, earlier in the list than its closing jump.
     */
    static void nested(String s) {
        for (int i = 0; i < s.length(); i++) {
            while (s.isEmpty()) {
                if (s.startsWith("a")) {
                    continue;
                }
                s.trim();
            }
            s.intern();
        }
    }

    /**
     * The loop's backward jump is the conditional test of isEmpty, not a GOTO.
     */
    static void doWhile(String s) {
        do {
            s.trim();
        } while (s.isEmpty());
    }

    /**
     * Returns the first method with that name and throws AssertionError when none has it.
     */
    private static MethodNode method(Class<?> owner, String name) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(owner.getName()).accept(node, 0);
        for (MethodNode method : node.methods) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Finds the first call in instruction order. trim, isEmpty and intern each occur once in these
     * methods.
     */
    private static AbstractInsnNode call(MethodNode method, String name) {
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals(name)) {
                return insn;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Skips labels, line entries and frames, whose opcode is negative, to the first real
     * instruction.
     */
    private static int firstOpcode(LabelNode label) {
        AbstractInsnNode insn = label;
        while (insn.getOpcode() < 0) {
            insn = insn.getNext();
        }
        return insn.getOpcode();
    }

    @Test
    public void innermostLoop() throws IOException {
        MethodNode method = method(LoopJumpInjectorTest.class, "nested");
        // The while condition's isEmpty lies inside the inner loop.
        JumpInsnNode inner = LoopJumpInjector.findLoop(method.instructions, call(method, "isEmpty"));
        // The continue jumps back to the while loop's head too, but the loop ends after trim().
        assertSame(inner, LoopJumpInjector.findLoop(method.instructions, call(method, "trim")));
        // The chosen end lies after trim, so it is the closing jump rather than the continue's
        // jump.
        assertTrue(method.instructions.indexOf(inner) > method.instructions.indexOf(call(method, "trim")));
        // intern follows the while loop, so only the for loop encloses it.
        JumpInsnNode outer = LoopJumpInjector.findLoop(method.instructions, call(method, "intern"));
        // The for head comes first, which is why the while loop counts as the inner one for trim.
        assertTrue(method.instructions.indexOf(outer.label) < method.instructions.indexOf(inner.label));
        // A continue in the while loop goes back to its head, where the condition is tested.
        assertSame(inner.label, LoopJumpInjector.nextIteration(call(method, "trim"), inner));
    }

    @Test
    public void nextIteration() throws IOException {
        // A for loop goes on at its update, i++ here.
        MethodNode sum = method(Main.class, "sum");
        AbstractInsnNode add = call(sum, "add");
        // In sum, the entry found begins the update, so its first opcode is IINC.
        assertEquals(Opcodes.IINC, firstOpcode(LoopJumpInjector.nextIteration(add, LoopJumpInjector.findLoop(sum.instructions, add))));
        // A for-each loop over an Iterable has no update and goes on at its head.
        MethodNode sumList = method(Main.class, "sumList");
        JumpInsnNode loop = LoopJumpInjector.findLoop(sumList.instructions, call(sumList, "add"));
        assertSame(loop.label, LoopJumpInjector.nextIteration(call(sumList, "add"), loop));
        // A do/while loop goes on at its condition.
        MethodNode doWhile = method(LoopJumpInjectorTest.class, "doWhile");
        loop = LoopJumpInjector.findLoop(doWhile.instructions, call(doWhile, "trim"));
        // The do/while condition has its own line, so the label found lies between trim and the
        // isEmpty test.
        int next = doWhile.instructions.indexOf(LoopJumpInjector.nextIteration(call(doWhile, "trim"), loop));
        assertTrue(doWhile.instructions.indexOf(call(doWhile, "trim")) < next && next < doWhile.instructions.indexOf(call(doWhile, "isEmpty")));
    }

    @Test
    public void noLoop() throws IOException {
        MethodNode tick = method(Main.class, "tick");
        // tick has no backward jump, so it has no loop.
        assertNull(LoopJumpInjector.findLoop(tick.instructions, call(tick, "println")));
    }
}
