/*
 * Replaces the body of StructureComponent's static intersection search with a call into
 * VillageIntersectionOptimizer.findIntersecting. The call passes both arguments through and
 * returns the helper's result. The method is located by either of its two names plus a signature
 * check: static, a List then an object, and an object return. It is rewritten only if its body
 * still calls StructureBoundingBox's intersection test. If no method matches, or an exception is
 * raised, the original bytes are returned unchanged.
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
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** ASM bridge for StructureComponent.findIntersecting. */
public final class StructureComponentTransformer implements IClassTransformer {
  private static final String TARGET = "net.minecraft.world.gen.structure.StructureComponent";
  private static final String HELPER = "com/lanrorex/slo1122/core/VillageIntersectionOptimizer";
  /**
   * The helper's descriptor names concrete types, while the signature check below only requires
   * object types for the second parameter and the return.
   */
  private static final String DESC = "(Ljava/util/List;Lnet/minecraft/world/gen/structure/StructureBoundingBox;)Lnet/minecraft/world/gen/structure/StructureComponent;";

  @Override
  public byte[] transform(String name, String transformedName, byte[] basicClass) {
    if (basicClass == null || !TARGET.equals(transformedName)) return basicClass;
    try {
      ClassNode node = new ClassNode();
      new ClassReader(basicClass).accept(node, 0);
      boolean matched = false;
      for (MethodNode method : node.methods) {
        // Both the readable name and the func_ name are accepted, so the match works under either
        // naming.
        boolean named = "findIntersecting".equals(method.name) || "func_74883_a".equals(method.name);
        if (!named) continue;
        Type[] params = Type.getArgumentTypes(method.desc);
        if (params.length != 2 || !"java/util/List".equals(params[0].getInternalName())
            || params[1].getSort() != Type.OBJECT
            || (method.access & Opcodes.ACC_STATIC) == 0
            || Type.getReturnType(method.desc).getSort() != Type.OBJECT) {
          continue;
        }
        // If no intersection call is found, the body is taken to be rewritten already and the
        // whole class is returned untouched rather than overwritten.
        boolean vanillaShape = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
          if (insn instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) insn;
            if ("net/minecraft/world/gen/structure/StructureBoundingBox".equals(call.owner)
                && ("intersectsWith".equals(call.name) || "func_78884_a".equals(call.name))) {
              vanillaShape = true;
              break;
            }
          }
        }
        if (!vanillaShape) {
          System.err.println("[SLO1122] StructureComponent intersection already rewritten; preserving upstream patch");
          return basicClass;
        }
        // The try/catch blocks and local-variable entries point at labels in the deleted
        // instructions, so they are dropped together with them.
        method.instructions.clear();
        method.tryCatchBlocks.clear();
        method.localVariables = null;
        InsnList insns = new InsnList();
        // Slots 0 and 1 hold the two arguments because the method is known to be static, so there
        // is no receiver in slot 0.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HELPER, "findIntersecting", DESC, false));
        insns.add(new InsnNode(Opcodes.ARETURN));
        method.instructions.add(insns);
        // The call needs both references on the stack at once, and the method has exactly its two
        // parameter slots.
        method.maxStack = 2;
        method.maxLocals = 2;
        matched = true;
        // Only the first method that qualifies is patched.
        break;
      }
      if (!matched) {
        System.err.println("[SLO1122] WARNING: Could not locate StructureComponent.findIntersecting; layout patch inactive");
        return basicClass;
      }
      // The new body has no branches, so no stack map frames are needed once the old frame nodes
      // were cleared with the instructions. COMPUTE_MAXS is enough.
      ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      node.accept(writer);
      System.out.println("[SLO1122] Patched StructureComponent.findIntersecting");
      return writer.toByteArray();
    } catch (Throwable t) {
      System.err.println("[SLO1122] Failed StructureComponent patch; leaving original method");
      t.printStackTrace();
      return basicClass;
    }
  }
}
