// Part of the Fabric Loader stand-in: the mod scan (class path + <gameDir>/mods jars) and entrypoint creation.
package net.fabricmc.loader.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;

final class StandinLoader implements FabricLoader {
    private static StandinLoader instance;

    private final Path gameDir = Paths.get(System.getProperty("stub.gameDir", "run")).toAbsolutePath();
    private final boolean development = Boolean.parseBoolean(System.getProperty("fabric.development", "false"));
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, Object> instances = new HashMap<>();

    static synchronized StandinLoader get() {
        if (instance == null) {
            instance = new StandinLoader();
            instance.scan();
        }
        return instance;
    }

    static synchronized void reset() {
        instance = null;
    }

    /** One mod: its fabric.mod.json and where it came from. */
    record Mod(JsonObject json, String id, String name, Version version, List<Person> authors, ModOrigin origin)
            implements ModContainer, ModMetadata {
        public ModMetadata getMetadata() { return this; }
        public ModOrigin getOrigin() { return origin; }
        public String getId() { return id; }
        public String getName() { return name; }
        public Version getVersion() { return version; }
        public Collection<Person> getAuthors() { return authors; }
    }

    record Origin(ModOrigin.Kind getKind, List<Path> getPaths) implements ModOrigin {}

    private void scan() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // Each fabric.mod.json is read as one whole mod; unlike Fabric Loader, this does not
            // load the nested jars a mod lists under "jars".
            for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    add(read(in), rootOf(url));
                }
            }
            Path modsDir = gameDir.resolve("mods");
            if (Files.isDirectory(modsDir)) {
                List<Path> jars;
                try (Stream<Path> list = Files.list(modsDir)) {
                    jars = list.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
                }
                for (Path jar : jars) {
                    try (JarFile file = new JarFile(jar.toFile())) {
                        var entry = file.getJarEntry("fabric.mod.json");
                        if (entry != null) add(read(file.getInputStream(entry)), jar);
                    }
                }
            }
            // Only minecraft is added as a built-in mod here, while Fabric Loader also lists java
            // and fabricloader among its mods, so isModLoaded gives false for those ids.
            JsonObject builtIn = new JsonObject();
            builtIn.addProperty("id", "minecraft");
            builtIn.addProperty("name", "Minecraft");
            builtIn.addProperty("version", System.getProperty("stub.minecraftVersion", "1.21.11"));
            add(builtIn, null);
            // As the loader does at start, the config dir exists before any mod asks for it.
            Files.createDirectories(getConfigDir());
        } catch (Exception e) {
            throw new RuntimeException("Mod scan failed", e);
        }
    }

    private static JsonObject read(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The folder or jar a class-path fabric.mod.json sits at the root of. */
    private static Path rootOf(URL url) throws Exception {
        if ("jar".equals(url.getProtocol())) {
            return Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
        }
        return Paths.get(url.toURI()).getParent();
    }

    /** Adds a mod; where two share an id the newer version wins, as the real loader picks. */
    private void add(JsonObject json, Path origin) throws VersionParsingException {
        // The id is taken as it stands, with none of the format checks Fabric Loader applies to
        // mod ids.
        String id = json.get("id").getAsString();
        Version version = Version.parse(json.get("version").getAsString());
        List<Person> authors = new ArrayList<>();
        if (json.get("authors") instanceof com.google.gson.JsonArray array) {
            for (JsonElement a : array) {
                String n = a.isJsonObject() ? a.getAsJsonObject().get("name").getAsString() : a.getAsString();
                authors.add(() -> n);
            }
        }
        String name = json.has("name") ? json.get("name").getAsString() : id;
        ModOrigin o = origin == null ? new Origin(ModOrigin.Kind.UNKNOWN, List.of()) : new Origin(ModOrigin.Kind.PATH, List.of(origin));
        Mod existing = mods.get(id);
        if (existing == null || existing.version().compareTo(version) < 0) {
            mods.put(id, new Mod(json, id, name, version, List.copyOf(authors), o));
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return development;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Creates (once per class) each class named under entrypoints/key, in mod order then declaration order. */
    @Override
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            if (!(mod.json().get("entrypoints") instanceof JsonObject entrypoints)) continue;
            if (!(entrypoints.get(key) instanceof com.google.gson.JsonArray list)) continue;
            for (JsonElement e : list) {
                // Only a class name is taken: an "adapter" key is ignored, and a "Class::member"
                // value fails in create with a RuntimeException, where Fabric Loader's default
                // adapter resolves fields and methods.
                String className = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                T entry = type.cast(instances.computeIfAbsent(className, StandinLoader::create));
                out.add(new EntrypointContainer<>() {
                    public T getEntrypoint() { return entry; }
                    public ModContainer getProvider() { return mod; }
                });
            }
        }
        return out;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create entrypoint " + className, e);
        }
    }
}
