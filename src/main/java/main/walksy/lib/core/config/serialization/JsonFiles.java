package main.walksy.lib.core.config.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import main.walksy.lib.core.WalksyLib;

/**
 * Reads and writes the JSON object files the settings and the HUD layout are kept in.
 */
public final class JsonFiles {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonFiles() {}

    /** The file's root object; null when the file is missing, unreadable or not a JSON object. */
    public static JsonObject read(Path path) {
        if (!Files.isRegularFile(path)) return null;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(path));
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes {@code root} to {@code path}, creating its folders; a failure is logged naming {@code what}. */
    public static void write(Path path, JsonObject root, String what) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(path, GSON.toJson(root));
        } catch (IOException e) {
            WalksyLib.getLogger().err("Could not save the " + what + " to " + path + ": " + e);
        }
    }
}
