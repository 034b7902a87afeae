/*
 * Rewrites methods of one class so that, at each target line, a call to
 * MethodExecutionDumpStorage.dump runs before that line's own instructions. The visitor keeps the
 * line numbers of the points it is given and records the non-static fields declared in this class.
 * It wraps each method, except interface methods and static initializers, in a tree node that
 * buffers the whole body. At visitEnd that node finds parameter names and in-scope locals from the
 * local variable table and inserts the call. It then replays the method to the next visitor. The
 * shared modified flag tells the caller whether any method got an insertion.
 */
package com.jetbrains.mcp.debugger.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.mcp.capture.org.objectweb.asm.ClassVisitor;
import org.jetbrains.mcp.capture.org.objectweb.asm.FieldVisitor;
import org.jetbrains.mcp.capture.org.objectweb.asm.MethodVisitor;
import org.jetbrains.mcp.capture.org.objectweb.asm.Opcodes;
import org.jetbrains.mcp.capture.org.objectweb.asm.Type;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.AbstractInsnNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.FieldInsnNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.InsnList;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.InsnNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.LdcInsnNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.LineNumberNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.LocalVariableNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.MethodInsnNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.MethodNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.TypeInsnNode;
import org.jetbrains.mcp.capture.org.objectweb.asm.tree.VarInsnNode;

/**
 * ClassVisitor that instruments method bytecode to print local variable values
 * at configured dump line numbers.
 *
 * Rewrites every method of one class so that, at each listed line, a call printing this,
 * instance fields, parameters and in-scope locals runs before the line.
 */
public class MethodExecutionDumpInstrumentor extends ClassVisitor {

    /**
     * Internal name with '/' separators: the owner of the inserted GETFIELD instructions, and
     * printed with dots in each dump.
     */
    private final String className;
    private final Set<Integer> targetLines;
    /**
     * LinkedHashMap keeps declaration order, so the field values stored in the array line up with
     * the field names in the dump. Only fields declared in this class are listed, not inherited
     * ones.
     */
    private final Map<String, String> instanceFields = new LinkedHashMap<>();
    private boolean isInterface;
    /**
     * Set by any method node that inserts code; the transformer reads it after the class has been
     * read to decide whether to return new bytes.
     */
    private boolean modified = false;

    public MethodExecutionDumpInstrumentor(ClassVisitor cv, String className, List<DumpPoint> dumpPoints) {
        super(Opcodes.ASM9, cv);
        this.className = className;
        this.targetLines = new HashSet<>();
        for (DumpPoint dp : dumpPoints) {
            targetLines.add(dp.lineNumber);
        }
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Remembered so that visitMethod can pass interface methods through unchanged.
        isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        if (!isStatic) {
            instanceFields.put(name, descriptor);
        }
        return super.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor,
                                     String signature, String[] exceptions) {
        // The downstream visitor is obtained first; the tree node replays the finished method into
        // it.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

        // A null visitor means the method is dropped downstream, so there is nothing to wrap;
        // interfaces and <clinit> are left as they are.
        if (mv == null || isInterface || name.equals("<clinit>")) {
            return mv;
        }

        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        return new DumpMethodNode(access, name, descriptor, signature, exceptions, mv, isStatic);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Information about a local variable for the dump.
     */
    private static class LocalVarInfo {
        final String name;
        final String descriptor;
        final int slot;

        LocalVarInfo(String name, String descriptor, int slot) {
            this.name = name;
            this.descriptor = descriptor;
            this.slot = slot;
        }
    }

    /**
     * Buffers one method as an instruction list so code can be inserted at any point. Everything
     * happens in visitEnd; without the final accept call the method would be missing from the
     * written class.
     */
    private class DumpMethodNode extends MethodNode {

        private final MethodVisitor targetVisitor;
        private final String methodName;
        private final boolean isStatic;
        private final Type[] parameterTypes;
        /**
         * Filled at visitEnd, before any insertion, and read by findLocalVariablesInScope to
         * exclude parameters.
         */
        private Set<Integer> parameterSlots;
        /**
         * False in a constructor until its super(...) or this(...) call: before it, this is
         * uninitialized and neither it nor its fields may be read.
         */
        private boolean thisInitialized;

        public DumpMethodNode(int access, String name, String descriptor,
                              String signature, String[] exceptions,
                              MethodVisitor targetVisitor, boolean isStatic) {
            super(Opcodes.ASM9, access, name, descriptor, signature, exceptions);
            this.targetVisitor = targetVisitor;
            this.methodName = name;
            this.isStatic = isStatic;
            this.parameterTypes = Type.getArgumentTypes(descriptor);
        }

        @Override
        public void visitEnd() {
            // The order matters: parameter slots and names must exist before the injection pass,
            // which builds the scope lists and the name strings.
            parameterSlots = calculateParameterSlots();
            String[] parameterNames = extractParameterNames();
            injectDumpCodeAtTargetLines(parameterNames);
            accept(targetVisitor);
        }

        /**
         * Slots follow the JVM layout: this takes slot 0 in instance methods, and long and double
         * take two slots. For an instance method (long, int) the result is {0, 1, 3}.
         */
        private Set<Integer> calculateParameterSlots() {
            Set<Integer> slots = new HashSet<>();
            int slot = 0;

            if (!isStatic) {
                slots.add(slot++);
            }

            for (Type paramType : parameterTypes) {
                slots.add(slot);
                slot += paramType.getSize();
            }

            return slots;
        }

        /**
         * Names default to param0, param1, and so on. A local variable table entry whose slot is a
         * parameter's first slot replaces the default. Without a table (no debug info) the
         * defaults remain.
         */
        private String[] extractParameterNames() {
            String[] names = new String[parameterTypes.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = "param" + i;
            }

            if (localVariables == null) {
                return names;
            }

            // Slot 0 holds this in instance methods, so the parameters start at slot 1.
            int firstParameterSlot = isStatic ? 0 : 1;

            for (LocalVariableNode localVar : localVariables) {
                int paramIndex = slotToParameterIndex(localVar.index, firstParameterSlot);
                if (paramIndex >= 0 && paramIndex < names.length) {
                    names[paramIndex] = localVar.name;
                }
            }

            return names;
        }

        /**
         * Walks the parameter sizes to turn a slot back into a parameter position, or -1. For a
         * static (double, Object) method, slot 0 gives 0, slot 2 gives 1, and slot 1, the second
         * half of the double, gives -1.
         */
        private int slotToParameterIndex(int slot, int firstParameterSlot) {
            if (slot < firstParameterSlot) {
                return -1;
            }

            int currentSlot = firstParameterSlot;
            for (int i = 0; i < parameterTypes.length; i++) {
                if (currentSlot == slot) {
                    return i;
                }
                currentSlot += parameterTypes[i].getSize();
            }
            return -1;
        }

        /**
         * Finds all local variables in scope at the given instruction position.
         * Only returns non-parameter local variables that are currently in scope.
         */
        private List<LocalVarInfo> findLocalVariablesInScope(AbstractInsnNode targetInsn) {
            List<LocalVarInfo> result = new ArrayList<>();

            if (localVariables == null) {
                return result;
            }

            // Scope is tested by position in the instruction list, with the start label inclusive
            // and the end label exclusive.
            int targetIndex = instructions.indexOf(targetInsn);

            for (LocalVariableNode localVar : localVariables) {
                // Skip parameter slots
                if (parameterSlots.contains(localVar.index)) {
                    continue;
                }

                // Check if instruction is within variable's scope
                int startIndex = instructions.indexOf(localVar.start);
                int endIndex = instructions.indexOf(localVar.end);

                // For example, a variable spanning positions 5 to 20 is in scope for a line node
                // at 5 or 19 but not at 20.
                if (targetIndex >= startIndex && targetIndex < endIndex) {
                    result.add(new LocalVarInfo(localVar.name, localVar.desc, localVar.index));
                }
            }

            return result;
        }

        /**
         * A single forward pass that inserts dump code and tracks constructor initialization, so
         * each insertion sees the right thisInitialized value for its position.
         */
        private void injectDumpCodeAtTargetLines(String[] parameterNames) {
            Set<Integer> processedLines = new HashSet<>();
            ListIterator<AbstractInsnNode> iterator = instructions.iterator();
            // Only a constructor starts with this uninitialized; every other method can read this
            // from its first instruction.
            thisInitialized = !methodName.equals("<init>");
            // Each NEW waits for its own <init> call; an <init> call that no NEW waits for
            // initializes this.
            int pendingNews = 0;

            while (iterator.hasNext()) {
                AbstractInsnNode insn = iterator.next();

                if (insn.getOpcode() == Opcodes.NEW) {
                    pendingNews++;
                } else if (insn.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>")) {
                    // In super(new Foo()), NEW Foo raises the count to 1 and Foo's <init> lowers
                    // it to 0. The following super <init> finds no pending NEW and marks this as
                    // initialized.
                    if (pendingNews == 0) {
                        thisInitialized = true;
                    } else {
                        pendingNews--;
                    }
                }

                if (insn instanceof LineNumberNode) {
                    LineNumberNode lineNode = (LineNumberNode) insn;
                    int line = lineNode.line;

                    // Only the first occurrence of a line in instruction order gets dump code,
                    // even when the compiler emits that line number in several places in the
                    // method.
                    if (targetLines.contains(line) && !processedLines.contains(line)) {
                        processedLines.add(line);

                        // Scope is measured at the line-number node itself, where the inserted
                        // code will sit.
                        List<LocalVarInfo> localVarsInScope = findLocalVariablesInScope(insn);
                        InsnList dumpCode = generateDumpBytecode(line, parameterNames, localVarsInScope);
                        // The code goes right before the line-number node, so it runs before the
                        // instructions of that line.
                        instructions.insertBefore(insn, dumpCode);

                        MethodExecutionDumpInstrumentor.this.modified = true;
                    }
                }
            }
        }

        /**
         * Pushes the four header arguments and a new Object[] onto the stack. Each element is then
         * filled by DUP, index, load, optional boxing and AASTORE, in the same order as the names.
         * For an instance method with field count, parameter x and local s, the names are
         * "this,count,x,s" and the array has 4 elements.
         */
        private InsnList generateDumpBytecode(int line, String[] parameterNames, List<LocalVarInfo> localVars) {
            InsnList code = new InsnList();

            List<String> variableNames = new ArrayList<>();
            // Before super(...) or this(...) in a constructor, this and its fields are left out of
            // both the names and the values.
            if (!isStatic && thisInitialized) {
                variableNames.add("this");
                variableNames.addAll(instanceFields.keySet());
            }
            Collections.addAll(variableNames, parameterNames);
            for (LocalVarInfo localVar : localVars) {
                variableNames.add(localVar.name);
            }
            // Names are joined with commas, and the storage splits on commas to pair them with
            // values.
            String namesString = String.join(",", variableNames);

            int totalValues = variableNames.size();

            // Push arguments for MethodExecutionDumpStorage.dump()
            code.add(new LdcInsnNode(className.replace('/', '.')));
            code.add(new LdcInsnNode(methodName));
            code.add(new LdcInsnNode(line));
            code.add(new LdcInsnNode(namesString));
            code.add(new LdcInsnNode(totalValues));
            // The array length equals the name count, so every name gets a slot.
            code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));

            int arrayIndex = 0;

            if (!isStatic && thisInitialized) {
                code.add(new InsnNode(Opcodes.DUP));
                code.add(new LdcInsnNode(arrayIndex++));
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new InsnNode(Opcodes.AASTORE));

                for (Map.Entry<String, String> field : instanceFields.entrySet()) {
                    code.add(new InsnNode(Opcodes.DUP));
                    code.add(new LdcInsnNode(arrayIndex++));
                    code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    // Reads the field through this class's own name, using the descriptor recorded
                    // in visitField.
                    code.add(new FieldInsnNode(Opcodes.GETFIELD, className, field.getKey(), field.getValue()));
                    // The String overload boxes only one-character descriptors, which are the
                    // primitives; references and arrays are stored as they are.
                    addBoxingCode(code, field.getValue());
                    code.add(new InsnNode(Opcodes.AASTORE));
                }
            }

            int parameterSlot = isStatic ? 0 : 1;
            for (Type paramType : parameterTypes) {
                code.add(new InsnNode(Opcodes.DUP));
                code.add(new LdcInsnNode(arrayIndex++));
                // getOpcode(ILOAD) picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD to match the
                // parameter type.
                code.add(new VarInsnNode(paramType.getOpcode(Opcodes.ILOAD), parameterSlot));
                addBoxingCode(code, paramType);
                code.add(new InsnNode(Opcodes.AASTORE));
                // Advances by the type size, so a long or double parameter moves the next slot by
                // 2.
                parameterSlot += paramType.getSize();
            }

            for (LocalVarInfo localVar : localVars) {
                Type localType = Type.getType(localVar.descriptor);
                code.add(new InsnNode(Opcodes.DUP));
                code.add(new LdcInsnNode(arrayIndex++));
                // Loads the local from its own slot with the load opcode matching its declared
                // descriptor.
                code.add(new VarInsnNode(localType.getOpcode(Opcodes.ILOAD), localVar.slot));
                addBoxingCode(code, localType);
                code.add(new InsnNode(Opcodes.AASTORE));
            }

            // A static call whose descriptor must match MethodExecutionDumpStorage.dump exactly;
            // it consumes the five values on the stack.
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/jetbrains/mcp/debugger/agent/MethodExecutionDumpStorage",
                    "dump", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;[Ljava/lang/Object;)V", false));

            return code;
        }

        private void addBoxingCode(InsnList code, String descriptor) {
            if (descriptor.length() == 1) {
                addBoxingCode(code, Type.getType(descriptor));
            }
        }

        private void addBoxingCode(InsnList code, Type type) {
            String wrapperClass;
            String valueOfDescriptor;

            // Object and array sorts reach the default case and add nothing, since those values
            // are already references.
            switch (type.getSort()) {
                case Type.BOOLEAN:
                    wrapperClass = "java/lang/Boolean";
                    valueOfDescriptor = "(Z)Ljava/lang/Boolean;";
                    break;
                case Type.CHAR:
                    wrapperClass = "java/lang/Character";
                    valueOfDescriptor = "(C)Ljava/lang/Character;";
                    break;
                case Type.BYTE:
                    wrapperClass = "java/lang/Byte";
                    valueOfDescriptor = "(B)Ljava/lang/Byte;";
                    break;
                case Type.SHORT:
                    wrapperClass = "java/lang/Short";
                    valueOfDescriptor = "(S)Ljava/lang/Short;";
                    break;
                case Type.INT:
                    wrapperClass = "java/lang/Integer";
                    valueOfDescriptor = "(I)Ljava/lang/Integer;";
                    break;
                case Type.FLOAT:
                    wrapperClass = "java/lang/Float";
                    valueOfDescriptor = "(F)Ljava/lang/Float;";
                    break;
                case Type.LONG:
                    wrapperClass = "java/lang/Long";
                    valueOfDescriptor = "(J)Ljava/lang/Long;";
                    break;
                case Type.DOUBLE:
                    wrapperClass = "java/lang/Double";
                    valueOfDescriptor = "(D)Ljava/lang/Double;";
                    break;
                default:
                    return;
            }

            // The wrapper's valueOf turns the primitive on top of the stack into a reference that
            // AASTORE can store.
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, wrapperClass, "valueOf", valueOfDescriptor, false));
        }
    }
}
