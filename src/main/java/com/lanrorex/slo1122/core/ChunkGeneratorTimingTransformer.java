/*
 * Patches ChunkGeneratorOverworld as it loads so its chunk terrain and population methods report
 * their start and end to TerrainTiming. Each method is matched by either name form plus
 * descriptor; a before call goes at the first instruction and an after call goes just ahead of
 * every return. If neither method matches, or anything throws, the class bytes are returned
 * unchanged.
 */
package com.lanrorex.slo1122.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Adds TerrainTiming calls around overworld terrain generation and population. */
public final class ChunkGeneratorTimingTransformer implements IClassTransformer {
    private static final String TARGET = "net.minecraft.world.gen.ChunkGeneratorOverworld";
    private static final String HELPER = "com/lanrorex/slo1122/core/TerrainTiming";

    @Override public byte[] transform(String name, String transformedName, byte[] input) {
        if (input == null || !TARGET.equals(transformedName)) return input;
        try {
            ClassNode node = new ClassNode(); new ClassReader(input).accept(node, 0); int changed = 0;
            for (MethodNode m : node.methods) {
                boolean terrain = ("generateChunk".equals(m.name) || "func_185932_a".equals(m.name)) && "(II)Lnet/minecraft/world/chunk/Chunk;".equals(m.desc);
                boolean populate = ("populate".equals(m.name) || "func_73153_a".equals(m.name)) && "(II)V".equals(m.desc);
                if (!terrain && !populate) continue;
                String before = terrain ? "beforeTerrain" : "beforePopulate";
                String after = terrain ? "afterTerrain" : "afterPopulate";
                InsnList i = new InsnList(); i.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, before, "()V", false));
                m.instructions.insert(i);
                for (AbstractInsnNode insn=m.instructions.getFirst(); insn!=null; ) {
                    AbstractInsnNode next=insn.getNext();
                    // Terrain generation returns a Chunk, so its exits are ARETURN; population
                    // returns void, so its exits are RETURN. next was taken first so inserted
                    // calls are not revisited.
                    if ((terrain && insn.getOpcode()==Opcodes.ARETURN) || (populate && insn.getOpcode()==Opcodes.RETURN)) {
                        InsnList e=new InsnList(); e.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, after, "()V", false));
                        m.instructions.insertBefore(insn,e);
                    } insn=next;
                } changed++;
            }
            if (changed == 0) return input;
            // The inserted calls take and leave nothing on the stack and add no branches, so
            // existing frames stay valid and only maximum sizes are recomputed.
            ClassWriter cw=new ClassWriter(ClassWriter.COMPUTE_MAXS); node.accept(cw);
            System.out.println("[SLO1122] Added " + changed + " overworld terrain/population timers"); return cw.toByteArray();
        } catch (Throwable t) { System.err.println("[SLO1122] Overworld profiler skipped: " + t); return input; }
    }
}
