/*
 * Rewrites GameRegistry's generateWorld bytecode as the class loads. Each matching interface call
 * to IWorldGenerator.generate becomes a static call to ForgeGeneratorProfiler.generate with the
 * generator as an extra first argument. The receiver is already on the operand stack, so it
 * becomes that first argument and no surrounding instructions have to change. If no call matches,
 * or any Throwable is raised, the original bytes are returned unchanged and a message goes to the
 * console.
 */
package com.lanrorex.slo1122.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Replaces Forge's per-generator polymorphic dispatch with an equivalent opt-in profiler call. */
public final class ForgeWorldgenTransformer implements IClassTransformer {
  private static final String TARGET = "net.minecraftforge.fml.common.registry.GameRegistry";
  private static final String GENERATOR = "net/minecraftforge/fml/common/IWorldGenerator";
  private static final String OLD = "(Ljava/util/Random;IILnet/minecraft/world/World;Lnet/minecraft/world/gen/IChunkGenerator;Lnet/minecraft/world/chunk/IChunkProvider;)V";
  /**
   * Inserts the IWorldGenerator parameter after the opening parenthesis. substring(1) drops OLD's
   * own "(" so it does not appear twice.
   */
  private static final String NEW = "(Lnet/minecraftforge/fml/common/IWorldGenerator;" + OLD.substring(1);

  @Override
  public byte[] transform(String name, String transformedName, byte[] original) {
    // Every other class, and a null byte array, pass through untouched.
    if (original == null || !TARGET.equals(transformedName)) return original;
    try {
      ClassNode node = new ClassNode();
      // Flags 0 keep the existing stack map frames. They stay valid because the static call
      // consumes the same stack values as the interface call it replaces, so the writer only has
      // to recompute max sizes.
      new ClassReader(original).accept(node, 0);
      int changed = 0;
      for (MethodNode m : node.methods) {
        if (!"generateWorld".equals(m.name)) continue;
        for (AbstractInsnNode at = m.instructions.getFirst(); at != null; ) {
          // InsnList.set unlinks the replaced node, so its successor must be read before the
          // replacement.
          AbstractInsnNode next = at.getNext();
          if (at instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) at;
            // Opcode, owner, name and full descriptor must all match, so other generate overloads
            // or calls on other types are left alone.
            if (call.getOpcode() == Opcodes.INVOKEINTERFACE && GENERATOR.equals(call.owner)
                && "generate".equals(call.name) && OLD.equals(call.desc)) {
              m.instructions.set(call, new MethodInsnNode(
                  Opcodes.INVOKESTATIC, "com/lanrorex/slo1122/core/ForgeGeneratorProfiler",
                  "generate", NEW, false));
              changed++;
            }
          }
          at = next;
        }
      }
      // When nothing was rewritten, the original bytes are returned instead of an identical
      // re-serialized copy.
      if (changed == 0) {
        System.err.println("[SLO1122] Forge worldgen profiler invocation not found; skipped");
        return original;
      }
      ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      node.accept(out);
      System.out.println("[SLO1122] Wrapped " + changed + " Forge custom-generator invocation(s) for optional profiling");
      return out.toByteArray();
    } catch (Throwable t) {
      System.err.println("[SLO1122] Forge generator profiler skipped: " + t);
      return original;
    }
  }
}
