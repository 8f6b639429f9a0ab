/*
 * Rewrites BiomeProvider's getBiomesForGeneration as the class loads so repeated generation
 * samples come from BiomeSampleCache. At method entry it calls lookup and returns any non-null
 * result at once; before each original return it passes the result through record, which stores a
 * copy and hands the same array back. Only the first instance method matching name and descriptor
 * is patched, and the slo1122.disableBiomePatch property, a missing method or any error leaves the
 * bytes unchanged.
 */
package com.lanrorex.slo1122.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class BiomeProviderTransformer implements IClassTransformer {
    private static final String TARGET = "net.minecraft.world.biome.BiomeProvider";
    private static final String HELPER = "com/lanrorex/slo1122/core/BiomeSampleCache";
    private static final String BIOME_DESC = "[Lnet/minecraft/world/biome/Biome;";
    private static final String LOOKUP_DESC = "(Lnet/minecraft/world/biome/BiomeProvider;[Lnet/minecraft/world/biome/Biome;IIII)[Lnet/minecraft/world/biome/Biome;";
    private static final String RECORD_DESC = "([Lnet/minecraft/world/biome/Biome;Lnet/minecraft/world/biome/BiomeProvider;IIII)[Lnet/minecraft/world/biome/Biome;";
    private static final String METHOD_DESC = "([Lnet/minecraft/world/biome/Biome;IIII)[Lnet/minecraft/world/biome/Biome;";

    @Override public byte[] transform(String name, String transformedName, byte[] input) {
        if (!TARGET.equals(transformedName) || input == null) return input;
        if (Boolean.getBoolean("slo1122.disableBiomePatch")) {
            System.err.println("[SLO1122] Biome caching transformer disabled by JVM safety switch");
            return input;
        }
        try {
            ClassNode node = new ClassNode(); new ClassReader(input).accept(node, 0);
            boolean found = false;
            for (MethodNode method : node.methods) {
                // Accepts either the readable or the func_ name; static methods are skipped
                // because the inserted code treats local 0 as the provider and locals 1 to 5 as
                // the array and four ints.
                if (!("getBiomesForGeneration".equals(method.name) || "func_76937_a".equals(method.name)) || !METHOD_DESC.equals(method.desc) || (method.access & Opcodes.ACC_STATIC) != 0) continue;
                // On entry: return the cached lookup result if there is one, otherwise continue with vanilla code
                InsnList entry = new InsnList();
                entry.add(new VarInsnNode(Opcodes.ALOAD, 0));
                entry.add(new VarInsnNode(Opcodes.ALOAD, 1));
                // Locals 2 to 5 are the four int arguments, pushed in the order LOOKUP_DESC
                // expects after the provider and array.
                for (int i = 2; i <= 5; i++) entry.add(new VarInsnNode(Opcodes.ILOAD, i));
                entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, "lookup", LOOKUP_DESC, false));
                // DUP keeps one copy for the null test and one to return; on a miss the leftover
                // null is popped so the original code starts with an empty stack.
                entry.add(new InsnNode(Opcodes.DUP));
                LabelNode noHit = new LabelNode();
                entry.add(new JumpInsnNode(Opcodes.IFNULL, noHit));
                entry.add(new InsnNode(Opcodes.ARETURN));
                entry.add(noHit);
                // Frames are not recomputed by the reader or writer, so the branch target needs
                // its own: same locals, one Biome array on the stack.
                entry.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] { BIOME_DESC }));
                entry.add(new InsnNode(Opcodes.POP));
                method.instructions.insert(entry);

                // Before every original return (the first one is the cache-hit return above), record the result
                boolean passedHitReturn = false;
                // next is read before inserting so newly added instructions are not walked.
                for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; ) {
                    AbstractInsnNode next = insn.getNext();
                    if (insn.getOpcode() == Opcodes.ARETURN) {
                        // The first ARETURN met is the cache-hit return inserted above, which must
                        // not record.
                        if (!passedHitReturn) passedHitReturn = true;
                        else {
                            InsnList save = new InsnList();
                            save.add(new VarInsnNode(Opcodes.ALOAD, 0));
                            for (int i = 2; i <= 5; i++) save.add(new VarInsnNode(Opcodes.ILOAD, i));
                            // record takes the return value already on the stack plus the pushed
                            // provider and ints, and returns that value, leaving the stack as
                            // ARETURN expects.
                            save.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, "record", RECORD_DESC, false));
                            method.instructions.insertBefore(insn, save);
                        }
                    }
                    insn = next;
                }
                found = true;
                break;
            }
            if (!found) { System.err.println("[SLO1122] Biome sampling fast path not found; skipped"); return input; }
            // COMPUTE_MAXS widens the stack limit for the six pushed arguments.
            ClassWriter output = new ClassWriter(ClassWriter.COMPUTE_MAXS); node.accept(output);
            System.out.println("[SLO1122] Instrumented vanilla biome generation sampling (bounded copy-safe cache)");
            return output.toByteArray();
        } catch (Throwable error) { System.err.println("[SLO1122] BiomeProvider patch skipped: " + error); return input; }
    }
}
