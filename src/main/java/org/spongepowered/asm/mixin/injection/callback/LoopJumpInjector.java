/*
 * Turns a boolean handler into a conditional jump out of, or around, the loop that encloses each
 * injection node. For each node, findLoop locates the enclosing loop from the backward jumps, and
 * a destination label is chosen. The method is then analysed to learn what the operand stack holds
 * at the node. Before the node it inserts the handler call, a test of its result, pops for the
 * stack contents and a GOTO. findLoop and nextIteration read only the instruction list and are
 * package-visible, so tests can run them on javac's output.
 */
package org.spongepowered.asm.mixin.injection.callback;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionNodes.InjectionNode;
import org.spongepowered.asm.mixin.injection.struct.Target;
import org.spongepowered.asm.mixin.injection.throwables.InjectionError;
import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;

/**
 * Calls a boolean handler at each injection node. When the handler returns true, control leaves the innermost
 * loop around the node, or goes on to that loop's next iteration as a <tt>continue</tt> statement there would.
 */
public class LoopJumpInjector extends Injector {

    /**
     * True to go on to the next iteration, false to leave the loop
     */
    private final boolean toNextIteration;

    /**
     * annotationType names the annotation in error messages.
     */
    public LoopJumpInjector(InjectionInfo info, String annotationType, boolean toNextIteration) {
        super(info, annotationType);
        this.toNextIteration = toNextIteration;
    }

    @Override
    protected void inject(Target target, InjectionNode node) {
        // Checks the target's modifiers and the handler's boolean return type before any
        // instruction is touched.
        this.checkTargetModifiers(target, false);
        InjectorData handler = new InjectorData(target);
        this.validateParams(handler, Type.BOOLEAN_TYPE);

        InsnList instructions = target.method.instructions;
        AbstractInsnNode insn = node.getCurrentTarget();
        // Null means no backward jump spans the node, so the injection fails instead of guessing a
        // loop.
        JumpInsnNode loop = LoopJumpInjector.findLoop(instructions, insn);
        if (loop == null) {
            throw new InvalidInjectionException(this.info, String.format("%s handler %s targets %s outside any loop", this.annotationType,
                    this.info, target));
        }
        LabelNode destination;
        if (this.toNextIteration) {
            destination = LoopJumpInjector.nextIteration(insn, loop);
        } else {
            // A break goes to the first instruction after the loop's last jump.
            destination = new LabelNode();
            // The label is inserted before the analysis below, so the frame array's indices match
            // the list as it now stands.
            instructions.insert(loop, destination);
        }

        Frame<BasicValue> frame;
        try {
            // BasicInterpreter tracks only value kinds and sizes, which is enough to choose
            // between POP and POP2. The frame taken is the one at the node, before it executes.
            frame = new Analyzer<BasicValue>(new BasicInterpreter()).analyze(this.classNode.name, target.method)[instructions.indexOf(insn)];
        } catch (AnalyzerException ex) {
            throw new InjectionError(String.format("Cannot analyse %s for %s", target, this.info), ex);
        }

        InsnList insns = new InsnList();
        LabelNode proceed = new LabelNode();
        // Loads the target arguments the handler asks for, then calls it, which leaves its boolean
        // on the stack.
        this.invokeHandlerWithArgs(target.arguments, insns, target.getArgIndices(), 0, handler.captureTargetArgs);
        // IFEQ consumes the result. False (0) jumps to proceed, and the original code runs as if
        // nothing had been inserted.
        insns.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        // Operands already on the stack at the node are dropped, so the stack is as empty as at the destination.
        for (int slot = frame.getStackSize() - 1; slot >= 0; slot--) {
            // Pops run from the top slot down, using POP2 for a long or double. Before add(sum,
            // item) in Main.sum the stack holds two ints, so two POPs are emitted.
            insns.add(new InsnNode(frame.getStack(slot).getSize() == 2 ? Opcodes.POP2 : Opcodes.POP));
        }
        insns.add(new JumpInsnNode(Opcodes.GOTO, destination));
        // proceed sits directly before the node, so the false path reaches it with the stack
        // unchanged.
        insns.add(proceed);
        // Raises the method's max stack so the handler's arguments and its result fit above the
        // operands already present.
        target.extendStack().add().add(target.arguments).apply();
        target.insertBefore(node, insns);
    }

    /**
     * @return the last backward jump of the innermost loop around the instruction, or null if it lies in no loop
     */
    static JumpInsnNode findLoop(InsnList instructions, AbstractInsnNode insn) {
        // Every backward jump goes to a loop's head; a continue in a while loop jumps there too, so the last jump
        // to a head ends the loop.
        Map<LabelNode, JumpInsnNode> loops = new HashMap<LabelNode, JumpInsnNode>();
        for (AbstractInsnNode candidate : instructions) {
            // A jump whose label has a smaller list position is backward. put overwrites, so each
            // head keeps only its last backward jump.
            if (candidate instanceof JumpInsnNode && instructions.indexOf(((JumpInsnNode) candidate).label) < instructions.indexOf(candidate)) {
                loops.put(((JumpInsnNode) candidate).label, (JumpInsnNode) candidate);
            }
        }
        int index = instructions.indexOf(insn);
        JumpInsnNode innermost = null;
        // Picks the loop whose head-to-last-jump span contains the node and whose head comes
        // latest, which is the innermost loop when loops nest. For example, in
        // LoopJumpInjectorTest.nested, trim lies inside both loops, and the while head comes after
        // the for head, so the while's closing jump wins.
        for (JumpInsnNode end : loops.values()) {
            int head = instructions.indexOf(end.label);
            if (head <= index && index <= instructions.indexOf(end)
                    && (innermost == null || head > instructions.indexOf(innermost.label))) {
                innermost = end;
            }
        }
        return innermost;
    }

    /**
     * @return where a continue statement at the instruction goes: the update of a for loop, the condition of a
     *      do/while loop, else the loop's head
     */
    static LabelNode nextIteration(AbstractInsnNode insn, JumpInsnNode loop) {
        // Tracks the last line entry that lies strictly between the node and the loop's closing
        // jump.
        LineNumberNode last = null;
        for (AbstractInsnNode next = insn.getNext(); next != loop; next = next.getNext()) {
            if (next instanceof LineNumberNode) {
                last = (LineNumberNode) next;
            }
        }
        // javac numbers a for loop's update with the line of the loop's head, and a do/while loop ends in its
        // condition, on a line of its own.
        if (last != null && (loop.getOpcode() != Opcodes.GOTO || last.line == LoopJumpInjector.lineAt(loop.label))) {
            // In Main.sum, the last entry before the closing GOTO belongs to i++, which carries
            // the for line, so a continue lands on the IINC. A closing jump other than GOTO is a
            // do/while's condition test, and its line entry starts that condition.
            return last.start;
        }
        // Covers a while loop or a for-each, and any case with no line entry after the node. The
        // jump goes back to the head, where the condition is tested again.
        return loop.label;
    }

    /**
     * Returns the line of the first real instruction at or after the head. It skips pseudo nodes
     * forward, then walks back to the nearest line entry. It returns -1, which equals no line,
     * when no entry precedes.
     */
    private static int lineAt(LabelNode head) {
        AbstractInsnNode insn = head;
        while (insn.getOpcode() < 0) {
            insn = insn.getNext();
        }
        for (; insn != null; insn = insn.getPrevious()) {
            if (insn instanceof LineNumberNode) {
                return ((LineNumberNode) insn).line;
            }
        }
        return -1;
    }

}
