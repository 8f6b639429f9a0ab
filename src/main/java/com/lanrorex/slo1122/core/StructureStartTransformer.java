/*
 * Rewrites the world-gen StructureStart class as it loads, so that its structure-generation method
 * does nothing but pass this and its three arguments to a static helper and return. transform
 * parses the bytes into a tree and picks the method with isTargetMethod. It then checks that the
 * method body still calls the StructureComponent parts method before it replaces anything. Other
 * classes, an unexpected body, a missing method and any exception all leave the class bytes
 * unchanged.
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

public final class StructureStartTransformer implements IClassTransformer {
    private static final String TARGET = "net.minecraft.world.gen.structure.StructureStart";
    private static final String HELPER =
            "com/lanrorex/slo1122/core/StructureStartOptimizer";
    /**
     * Static void descriptor whose parameters are the StructureStart instance followed by World,
     * Random and StructureBoundingBox, in the same order that slots 0 to 3 are loaded below.
     */
    private static final String HELPER_DESC =
            "(Lnet/minecraft/world/gen/structure/StructureStart;"
            + "Lnet/minecraft/world/World;Ljava/util/Random;"
            + "Lnet/minecraft/world/gen/structure/StructureBoundingBox;)V";

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // Only the class whose transformedName equals TARGET is parsed; every other class goes
        // back as the same array.
        if (basicClass == null || !TARGET.equals(transformedName)) {
            return basicClass;
        }
        try {
            ClassNode cls = new ClassNode();
            // Flags 0 keep debug info and frames as read, so methods that are not replaced are
            // written back unchanged.
            new ClassReader(basicClass).accept(cls, 0);

            boolean patched = false;
            for (MethodNode method : cls.methods) {
                if (!isTargetMethod(method)) {
                    continue;
                }

                // Another core mod may already have replaced StructureStart.
                boolean vanillaStart = false;
                // Walks every instruction looking for a call to StructureComponent's parts method
                // under either of its two names; finding none means the body is not the expected
                // one.
                for (AbstractInsnNode scan =
                        method.instructions.getFirst();
                        scan != null; scan = scan.getNext()) {
                    if (scan instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) scan;
                        if ("net/minecraft/world/gen/structure/StructureComponent"
                                .equals(call.owner) &&
                                ("addComponentParts".equals(call.name) ||
                                        "func_74875_a".equals(call.name))) {
                            vanillaStart = true;
                            break;
                        }
                    }
                }
                if (!vanillaStart) {
                    System.err.println("[SLO1122] StructureStart was already rewritten; preserving upstream coremod method");
                    // Returns the original bytes for the whole class, so no other method in the
                    // class is altered either.
                    return basicClass;
                }

                // The try/catch table and the local variable table point at labels inside the old
                // body, so they are dropped along with its instructions.
                method.instructions.clear();
                method.tryCatchBlocks.clear();
                method.localVariables = null;

                InsnList delegate = new InsnList();
                // Slot 0 is this and slots 1 to 3 are the three parameters; together they match
                // HELPER_DESC, so the call takes them exactly as received.
                delegate.add(new VarInsnNode(Opcodes.ALOAD, 0));
                delegate.add(new VarInsnNode(Opcodes.ALOAD, 1));
                delegate.add(new VarInsnNode(Opcodes.ALOAD, 2));
                delegate.add(new VarInsnNode(Opcodes.ALOAD, 3));
                delegate.add(new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        HELPER,
                        "generateStructure",
                        HELPER_DESC,
                        false));
                delegate.add(new InsnNode(Opcodes.RETURN));
                method.instructions.add(delegate);
                // Four references are pushed before the call. COMPUTE_MAXS recomputes both values
                // when the class is written anyway.
                method.maxStack = 4;
                method.maxLocals = 4;
                patched = true;
                // Only the first method that matches is replaced.
                break;
            }

            if (!patched) {
                System.err.println("[StructureLayoutOptimizer1122] WARNING: Could not locate StructureStart.generateStructure; optimization is inactive.");
                return basicClass;
            }

            // COMPUTE_MAXS without COMPUTE_FRAMES is enough here, because the new body is
            // straight-line code with no branches that would need stack map frames.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cls.accept(writer);
            System.out.println("[SLO1122] Patched StructureStart.generateStructure");
            return writer.toByteArray();
        } catch (Throwable ex) {
            System.err.println("[StructureLayoutOptimizer1122] Failed to transform StructureStart; leaving vanilla bytecode intact.");
            ex.printStackTrace();
            return basicClass;
        }
    }

    /**
     * Matches either method name, and then the shape: three arguments, a void return and
     * java/util/Random second. For example (World, Random, StructureBoundingBox)V passes, while a
     * two-argument overload is rejected.
     */
    private boolean isTargetMethod(MethodNode method) {
        if (!"generateStructure".equals(method.name) &&
                !"func_75068_a".equals(method.name)) {
            return false;
        }
        Type[] args = Type.getArgumentTypes(method.desc);
        return args.length == 3 && Type.VOID_TYPE.equals(
                Type.getReturnType(method.desc)) &&
                "java/util/Random".equals(args[1].getInternalName());
    }
}
