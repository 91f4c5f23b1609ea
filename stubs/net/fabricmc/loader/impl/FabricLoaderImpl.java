// Stand-in for Fabric Loader's implementation: reads each fabric.mod.json on the class path, applies
// the mods' mixin configs with ASM (methods merged into the target, @Inject HEAD or TAIL calls with
// the target named through the config's refmap) and runs the "main" then the "client" entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

    private final ClassLoader loader = FabricLoaderImpl.class.getClassLoader();
    private final Set<String> modIds = new LinkedHashSet<>();
    private final List<JsonObject> mods = new ArrayList<>();

    @Override public boolean isModLoaded(String id) { return modIds.contains(id); }
    @Override public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }
    @Override public Set<String> getModIds() { return Collections.unmodifiableSet(modIds); }

    /** Finds the mods and applies their mixins; runs before the game loads any target class. */
    public void discover() throws IOException {
        // Unlike Fabric Loader, no dependencies, versions or duplicate ids are checked, and mods
        // are taken in class-path order.
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                mods.add(mod);
                modIds.add(mod.get("id").getAsString());
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        applyMixinConfig(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
            }
        }
    }

    /** Runs every mod's "main" entrypoints, then every mod's "client" entrypoints. */
    public void runEntrypoints() throws ReflectiveOperationException {
        for (Object e : entrypoints("main")) ((ModInitializer) e).onInitialize();
        for (Object e : entrypoints("client")) ((ClientModInitializer) e).onInitializeClient();
    }

    private List<Object> entrypoints(String key) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                // The object form's adapter is ignored, and the value must name a class with a
                // no-argument constructor; Fabric Loader's default adapter also accepts field and
                // method references.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                result.add(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    private JsonObject readJson(String resource) throws IOException {
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) throw new IOException("Missing resource " + resource);
        try (in) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private ClassNode readClass(String internalName) throws IOException {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            if (in == null) throw new IOException("Missing class " + internalName);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private void applyMixinConfig(String configName) throws IOException {
        JsonObject config = readJson(configName);
        String pkg = config.get("package").getAsString().replace('.', '/');
        JsonObject refmap = config.has("refmap") ? readJson(config.get("refmap").getAsString()).getAsJsonObject("mappings") : new JsonObject();
        List<String> names = new ArrayList<>();
        // Both lists are applied whatever the environment, and a "server" list is never read,
        // while Mixin picks lists by side.
        for (String side : new String[]{"mixins", "client"}) {
            if (config.has(side)) config.getAsJsonArray(side).forEach(n -> names.add(pkg + "/" + n.getAsString().replace('.', '/')));
        }
        for (String mixinName : names) {
            ClassNode mixin = readClass(mixinName);
            JsonObject mappings = refmap.has(mixinName) ? refmap.getAsJsonObject(mixinName) : new JsonObject();
            // Nested classes of a mixin are opened up so that the merged code can reach them. They are
            // defined first: defining the target verifies it, which loads the classes it uses.
            Class<?> mixinClass = forName(mixinName);
            for (InnerClassNode inner : mixin.innerClasses) {
                if (!mixinName.equals(inner.outerName)) continue;
                ClassNode nested = readClass(inner.name);
                nested.access = (nested.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                define(mixinClass, nested);
            }
            for (Object target : (List<?>) value(annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, "Mixin"), "value")) {
                apply(mixin, mappings, ((Type) target).getInternalName());
            }
        }
    }

    private void apply(ClassNode mixin, JsonObject mappings, String targetName) throws IOException {
        ClassNode target = readClass(targetName);
        ClassNode remapped = new ClassNode();
        mixin.accept(new ClassRemapper(remapped, new SimpleRemapper(mixin.name, targetName)));
        for (MethodNode method : remapped.methods) {
            // Constructors, initializers, abstract and @Shadow methods are the only ones skipped;
            // any other method is appended as new, and the mixin's fields and interfaces are not
            // merged.
            if (method.name.startsWith("<") || (method.access & Opcodes.ACC_ABSTRACT) != 0 || annotation(method.visibleAnnotations, method.invisibleAnnotations, "Shadow") != null) continue;
            target.methods.add(method);
            AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Inject");
            if (inject == null) continue;
            // Only the first selector of the method array is used.
            String selector = (String) ((List<?>) value(inject, "method")).get(0);
            String ref = mappings.has(selector) ? mappings.get(selector).getAsString() : selector;
            String name = ref.substring(ref.indexOf(';') + 1).split("\\(")[0];
            String desc = ref.contains("(") ? ref.substring(ref.indexOf('(')) : null;
            String at = (String) value((AnnotationNode) ((List<?>) value(inject, "at")).get(0), "value");
            MethodNode handlerTarget = target.methods.stream().filter(m -> m.name.equals(name) && (desc == null || m.desc.equals(desc)))
                    .findFirst().orElseThrow(() -> new IllegalStateException("Mixin target " + targetName + "." + ref + " not found"));
            InsnList call = new InsnList();
            call.add(new VarInsnNode(Opcodes.ALOAD, 0));
            call.add(new TypeInsnNode(Opcodes.NEW, CALLBACK_INFO));
            call.add(new InsnNode(Opcodes.DUP));
            call.add(new LdcInsnNode(name));
            // The CallbackInfo is built non-cancellable and nothing checks it afterwards, and only
            // the instance and the CallbackInfo are pushed, so target arguments are not passed as
            // Mixin passes them.
            call.add(new InsnNode(Opcodes.ICONST_0));
            call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false));
            call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, targetName, method.name, method.desc, false));
            if ("HEAD".equals(at)) {
                handlerTarget.instructions.insert(call);
            } else if ("TAIL".equals(at)) {
                AbstractInsnNode last = handlerTarget.instructions.getLast();
                while (last.getOpcode() < Opcodes.IRETURN || last.getOpcode() > Opcodes.RETURN) last = last.getPrevious();
                handlerTarget.instructions.insertBefore(last, call);
            } else {
                // Any other injection point Mixin supports, such as RETURN or INVOKE, fails here.
                throw new IllegalStateException("Unsupported injection point " + at + " in " + mixin.name);
            }
        }
        // The changed target is defined right away beside its superclass, which this loads, where
        // Mixin transforms a class as it is loaded.
        define(forName(target.superName), target);
    }

    /** Defines the class in the package (and class loader) of a class already loaded there. */
    private void define(Class<?> neighbour, ClassNode node) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        try {
            MethodHandles.privateLookupIn(neighbour, MethodHandles.lookup()).defineClass(writer.toByteArray());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot define " + node.name, e);
        }
    }

    private Class<?> forName(String internalName) {
        try {
            return Class.forName(internalName.replace('/', '.'), false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String simpleName) {
        for (List<AnnotationNode> annotations : Arrays.asList(visible, invisible)) {
            if (annotations == null) continue;
            for (AnnotationNode a : annotations) if (a.desc.endsWith("/" + simpleName + ";")) return a;
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) {
                Object v = annotation.values.get(i + 1);
                return v instanceof String[] e ? e[1] : v;
            }
        }
        return null;
    }
}
