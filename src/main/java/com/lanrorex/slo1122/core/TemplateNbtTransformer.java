/*
 * Rewrites the bytecode of one class at load time so that its NBT read and write methods call
 * static begin and end hooks in a metrics helper class. The class is parsed into an ASM tree. Each
 * matching method gets a begin call at entry and an end call before each return. The tree is
 * re-serialized only if at least one method matched; any other class, null bytes or a thrown error
 * returns the input bytes unchanged.
 */
package com.lanrorex.slo1122.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Instruments Template NBT entry points using only counters and timers. */
public final class TemplateNbtTransformer implements IClassTransformer {

    /**
     * Compared against transformedName, so this is the dotted class name; HELPER below uses the
     * slash-separated internal form that an INVOKESTATIC owner needs.
     */
    private static final String TARGET = "net.minecraft.world.gen.structure.template.Template";
    private static final String HELPER = "com/lanrorex/slo1122/core/TemplateNbtMetrics";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || !TARGET.equals(transformedName)) return bytes;
        try {
            ClassNode cn = new ClassNode();
            new ClassReader(bytes).accept(cn, 0);
            int count = 0;
            for (MethodNode m : cn.methods) {
                String start = null;
                String finish = null;
                // Either name with exactly one object parameter and a void return selects the read
                // hooks; the write test below needs an object return, so no method can match both.
                if ((("read".equals(m.name) || "func_186256_a".equals(m.name))
                        && Type.getArgumentTypes(m.desc).length == 1
                        && Type.getArgumentTypes(m.desc)[0].getSort() == Type.OBJECT
                        && Type.getReturnType(m.desc).getSort() == Type.VOID)) {
                    start = "beginRead";
                    finish = "endRead";
                }
                if (("writeToNBT".equals(m.name) || "func_189552_a".equals(m.name))
                        && Type.getArgumentTypes(m.desc).length == 1
                        && Type.getArgumentTypes(m.desc)[0].getSort() == Type.OBJECT
                        && Type.getReturnType(m.desc).getSort() == Type.OBJECT) {
                    start = "beginWrite";
                    finish = "endWrite";
                }
                // Methods of neither shape are left as they are and are not counted.
                if (start == null) continue;

                InsnList begin = new InsnList();
                begin.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER,
                        start, "()V", false));
                // insert without an anchor puts the call ahead of the first instruction, so it
                // runs on entry.
                m.instructions.insert(begin);

                for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null;) {
                    // The next node is saved first because insertBefore adds nodes ahead of insn;
                    // the walk also passes the new begin call, which is not a return.
                    AbstractInsnNode next = insn.getNext();
                    // Each return gets its own end call, so a method with three return
                    // instructions gets three; the hooks take and return nothing, so the operand
                    // stack at the return is unchanged.
                    if (insn.getOpcode() == Opcodes.ARETURN || insn.getOpcode() == Opcodes.RETURN) {
                        InsnList end = new InsnList();
                        end.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, finish, "()V", false));
                        m.instructions.insertBefore(insn, end);
                    }
                    insn = next;
                }
                count++;
            }
            if (count == 0) {
                System.err.println("[SLO1122] Template NBT measurement hooks not found; no changes made");
                return bytes;
            }
            // COMPUTE_MAXS makes ASM recompute max stack and locals for the edited methods.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(writer);
            System.out.println("[SLO1122] Instrumented " + count + " Template NBT methods (read/write not modified)");
            return writer.toByteArray();
        } catch (Throwable ex) {
            // Any Throwable is logged and the original bytes are returned, so loading goes on with
            // the unmodified class.
            System.err.println("[SLO1122] Template NBT profiler skipped: " + ex);
            return bytes;
        }
    }
}
