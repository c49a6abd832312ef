// Stand-in for the Mixin transformer that Fabric Loader runs: a class loader that loads the game and the mod
// child-first and merges each mixin of walksylib.mixins.json into its target class as it is loaded.
// It does what this mod's mixins use and no more: @Inject at RETURN and at INVOKE (handler called with the
// target method's arguments and a null CallbackInfo), @Shadow members (references remapped onto the target),
// and plain methods, which are copied in (an overriding method replaces the target's own).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Mixins reach only classes under the child-first prefixes, since any other name goes to the
 * parent unchanged, and they merge in the config's listed order, whereas Mixin can also transform
 * other classes and orders mixins by priority.
 */
public final class MixinLoader extends ClassLoader {
    private static final String[] CHILD_FIRST = {"net.minecraft.", "com.mojang.", "com.terraformersmc.", "net.vulkanmod.", "main.walksy.", "standin."};
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;", SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;",
            INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    /** Target internal name -> the mixin classes merged into it. */
    private final Map<String, List<ClassNode>> mixins = new HashMap<>();

    /** Reads the mixin config (a resource on the parent's class path) and each mixin's @Mixin targets. */
    public MixinLoader(ClassLoader parent, String config) throws IOException {
        super(parent);
        JsonObject json;
        try (InputStream in = parent.getResourceAsStream(config)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        // Only the "client" list is read, so entries under "mixins" or "server" are never merged
        // here, while Mixin applies the "mixins" list on every side.
        for (JsonElement name : json.getAsJsonArray("client")) {
            ClassNode mixin = node(pkg + "." + name.getAsString());
            AnnotationNode at = annotation(mixin.invisibleAnnotations, MIXIN);
            for (Object target : list(value(at, "value"))) mixins.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>()).add(mixin);
            for (Object target : list(value(at, "targets"))) mixins.computeIfAbsent(((String) target).replace('.', '/'), k -> new ArrayList<>()).add(mixin);
        }
        // A @Pseudo mixin whose target is absent is never merged: its target is never loaded.
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean childFirst = false;
        for (String prefix : CHILD_FIRST) childFirst |= name.startsWith(prefix);
        if (!childFirst) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                List<ClassNode> merged = mixins.get(name.replace('.', '/'));
                if (merged != null) bytes = merge(new ClassReader(bytes), merged);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private byte[] merge(ClassReader reader, List<ClassNode> merged) {
        ClassNode target = new ClassNode();
        reader.accept(target, 0);
        for (ClassNode raw : merged) {
            // The mixin as if written in the target: every reference to the mixin class now names the target.
            ClassNode mixin = new ClassNode();
            raw.accept(new ClassRemapper(mixin, new SimpleRemapper(Opcodes.ASM9, raw.name, target.name)));
            mixin.fields.removeIf(f -> annotation(f.visibleAnnotations, SHADOW) != null || annotation(f.invisibleAnnotations, SHADOW) != null);
            target.fields.addAll(mixin.fields);
            for (MethodNode m : mixin.methods) {
                // Constructors and static initialisers are skipped, so a copied field keeps its
                // type's default value instead of the initialiser that Mixin would merge into the
                // target.
                if (m.name.startsWith("<") || (m.access & Opcodes.ACC_ABSTRACT) != 0
                        || annotation(m.visibleAnnotations, SHADOW) != null || annotation(m.invisibleAnnotations, SHADOW) != null) continue;
                target.methods.removeIf(t -> t.name.equals(m.name) && t.desc.equals(m.desc));
                target.methods.add(m);
                AnnotationNode inject = annotation(m.invisibleAnnotations, INJECT);
                if (inject == null) inject = annotation(m.visibleAnnotations, INJECT);
                if (inject != null) inject(target, m, inject);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** Calls the handler before each injection point of each target method. */
    private static void inject(ClassNode target, MethodNode handler, AnnotationNode inject) {
        Object require = value(inject, "require");
        int found = 0;
        for (Object spec : list(value(inject, "method"))) {
            // Only the name before any descriptor is matched, so every overload of that name
            // receives the handler, where Mixin would honour the descriptor.
            String method = ((String) spec).contains("(") ? ((String) spec).substring(0, ((String) spec).indexOf('(')) : (String) spec;
            for (MethodNode m : target.methods) {
                if (!m.name.equals(method) || m == handler) continue;
                for (Object a : list(value(inject, "at"))) {
                    AnnotationNode at = (AnnotationNode) a;
                    String kind = (String) value(at, "value"), invoke = (String) value(at, "target");
                    for (AbstractInsnNode insn : m.instructions.toArray()) {
                        // Kinds other than RETURN and INVOKE, such as HEAD, never match here, so
                        // such a handler fails unless its require is 0.
                        boolean point = "RETURN".equals(kind) ? insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN
                                : "INVOKE".equals(kind) && insn instanceof MethodInsnNode call
                                        && invoke.equals("L" + call.owner + ";" + call.name + call.desc);
                        if (point) {
                            m.instructions.insertBefore(insn, call(target, m, handler));
                            found++;
                        }
                    }
                }
            }
        }
        if (found == 0 && !Integer.valueOf(0).equals(require)) {
            throw new IllegalStateException("No injection point for " + handler.name + " in " + target.name);
        }
    }

    /** this.handler(first n arguments of the target method, null) */
    private static InsnList call(ClassNode owner, MethodNode in, MethodNode handler) {
        InsnList list = new InsnList();
        boolean staticHandler = (handler.access & Opcodes.ACC_STATIC) != 0;
        if (!staticHandler) list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        Type[] args = Type.getArgumentTypes(in.desc);
        int passed = Type.getArgumentTypes(handler.desc).length - 1, slot = (in.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (int i = 0; i < passed; i++) {
            list.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slot));
            slot += args[i].getSize();
        }
        list.add(new InsnNode(Opcodes.ACONST_NULL));
        int op = staticHandler ? Opcodes.INVOKESTATIC : (handler.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        list.add(new MethodInsnNode(op, owner.name, handler.name, handler.desc, false));
        return list;
    }

    private ClassNode node(String className) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IOException("Mixin class not found: " + className);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, 0);
            return node;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) for (AnnotationNode a : annotations) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String key) {
        if (a != null && a.values != null) for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object value) {
        return value == null ? List.of() : value instanceof List<?> l ? l : List.of(value);
    }
}
