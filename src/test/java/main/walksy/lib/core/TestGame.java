package main.walksy.lib.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** Starts the mod in tests as the loader would, with every setting pointed under a temp folder. */
public final class TestGame {
    private TestGame() {
    }

    /** Starts WalksyLib with no Modrinth reachable (a closed local port). */
    public static WalksyLib start(Path tmp) {
        return start(tmp, "http://127.0.0.1:9");
    }

    /** Starts WalksyLib as the loader would and returns once the threads the start began have ended. */
    public static WalksyLib start(Path tmp, String modrinthBase) {
        reset(tmp, modrinthBase);
        new WalksyLib().onInitializeClient();
        settle();
        return WalksyLib.getInstance();
    }

    /**
     * Once the mod's threads have ended, points the settings under tmp and forgets the loader's scan and
     * the client, without starting.
     */
    public static void reset(Path tmp) {
        reset(tmp, "http://127.0.0.1:9");
    }

    public static void reset(Path tmp, String modrinthBase) {
        settle();
        System.setProperty("stub.gameDir", tmp.resolve("game").toString());
        System.setProperty("walksylib.globalDir", tmp.resolve("global").toString());
        System.setProperty("fabric.development", "false");
        System.setProperty("walksylib.modrinth", modrinthBase);
        FabricLoader.reset();
        class_310.reset();
    }

    /**
     * Waits until no thread the mod started is running: the start's jar sweep and update-check pass, and any
     * changelog load, check or install a test began. Such threads write into the game dir and read the settings.
     */
    public static void settle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("WalksyLib ") && thread.isAlive()) {
                    busy = true;
                    try {
                        thread.join(15_000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
        }
    }

    /** Writes <gameDir>/mods/<id>-<version>.jar: a mod depending on walksylib, naming its "walksylib" entrypoint. */
    public static Path modJar(Path tmp, String id, String version, String entrypointClass, String... authors) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", 1);
        json.addProperty("id", id);
        json.addProperty("version", version);
        json.addProperty("name", id);
        JsonArray people = new JsonArray();
        for (String author : authors) people.add(author);
        json.add("authors", people);
        if (entrypointClass != null) {
            JsonObject entrypoints = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(entrypointClass);
            entrypoints.add("walksylib", list);
            json.add("entrypoints", entrypoints);
        }
        JsonObject depends = new JsonObject();
        depends.addProperty("walksylib", "*");
        json.add("depends", depends);

        Path jar = tmp.resolve("game").resolve("mods").resolve(id + "-" + version + ".jar");
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out)) {
            zip.putNextEntry(new JarEntry("fabric.mod.json"));
            zip.write(json.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return jar;
    }
}
