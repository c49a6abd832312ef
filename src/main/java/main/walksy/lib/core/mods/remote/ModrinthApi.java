package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import main.walksy.lib.core.platform.WLLoader;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/** Modrinth's public v2 API, read with Gson over the JDK's HTTP client. Every call blocks on the network. */
public final class ModrinthApi {
    private ModrinthApi() {}

    private static final String API = "https://api.modrinth.com/v2";
    /** The Modrinth user whose projects name matching looks through. */
    private static final String AUTHOR = "Walksy";
    /**
     * A base URL such as {@code http://127.0.0.1:8080}. When set, it replaces the scheme and host of every
     * request to modrinth.com or one of its subdomains, keeping the path, so runs and tests reach a
     * stand-in instead.
     */
    public static final String BASE_PROPERTY = "walksylib.modrinth";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** The running game's version, as the loader reports the {@code minecraft} mod; blank when unknown. */
    public static String gameVersion() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /** Every version of a project (slug or id), as Modrinth lists them. */
    public static List<JsonObject> projectVersions(String slug) throws IOException, InterruptedException {
        return objects(JsonParser.parseString(text(get(API + "/project/" + encode(slug) + "/version"))));
    }

    /** The projects of the author that name matching looks for. */
    public static List<JsonObject> authorProjects() throws IOException, InterruptedException {
        return objects(JsonParser.parseString(text(get(API + "/user/" + encode(AUTHOR) + "/projects"))));
    }

    /** The versions Modrinth knows for these SHA-1s, keyed by hash. Unknown hashes are absent. */
    public static Map<String, JsonObject> versionsOfFiles(Collection<String> sha1s) throws IOException, InterruptedException {
        if (sha1s.isEmpty()) return Map.of();
        JsonArray hashes = new JsonArray();
        sha1s.forEach(hashes::add);
        JsonObject body = new JsonObject();
        body.add("hashes", hashes);
        body.addProperty("algorithm", "sha1");
        HttpRequest request = request(API + "/version_files")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        JsonElement root = JsonParser.parseString(text(send(request)));
        Map<String, JsonObject> versions = new HashMap<>();
        if (root.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonObject()) versions.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        }
        return versions;
    }

    /** The body of a GET, e.g. a file download. */
    public static byte[] bytes(String url) throws IOException, InterruptedException {
        return get(url);
    }

    /** Whether a version is published for {@code gameVersion} and the loader running now. */
    public static boolean isForThisClient(JsonObject version, String gameVersion) {
        return strings(version, "game_versions").contains(gameVersion)
                && strings(version, "loaders").contains(WLLoader.isNeoForge() ? "neoforge" : "fabric");
    }

    /** The version's primary file, else its first, else null. */
    public static @Nullable JsonObject primaryFile(JsonObject version) {
        JsonElement files = version.get("files");
        if (files == null || !files.isJsonArray()) return null;
        JsonObject first = null;
        for (JsonElement element : files.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject file = element.getAsJsonObject();
            JsonElement primary = file.get("primary");
            if (primary != null && primary.isJsonPrimitive() && primary.getAsBoolean()) return file;
            if (first == null) first = file;
        }
        return first;
    }

    /** The SHA-1 Modrinth publishes for a file, or null. */
    public static @Nullable String sha1(JsonObject file) {
        JsonElement hashes = file.get("hashes");
        return hashes != null && hashes.isJsonObject() ? stringOrNull(hashes.getAsJsonObject(), "sha1") : null;
    }

    /** A string member, or {@code fallback} when it is missing, null or not a plain value. */
    public static String string(JsonObject obj, String key, String fallback) {
        String value = stringOrNull(obj, key);
        return value == null ? fallback : value;
    }

    public static @Nullable String stringOrNull(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** The plain values of an array member; empty when it is missing or not an array. */
    public static List<String> strings(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        List<String> values = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) if (item.isJsonPrimitive()) values.add(item.getAsString());
        }
        return values;
    }

    /** Lower-case letters and digits only, so "Walksy Lib" and "walksy-lib" compare equal. */
    public static String normalize(@Nullable String name) {
        if (name == null) return "";
        StringBuilder out = new StringBuilder(name.length());
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }

    private static byte[] get(String url) throws IOException, InterruptedException {
        return send(request(url).GET().build());
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(route(URI.create(url)))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Walksy/WalksyLib");
    }

    /** A request to a Modrinth host goes to {@link #BASE_PROPERTY}'s base instead, when it is set. */
    static URI route(URI uri) {
        String base = System.getProperty(BASE_PROPERTY, "").trim();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (base.isEmpty() || !(host.equals("modrinth.com") || host.endsWith(".modrinth.com"))) return uri;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String rest = (uri.getRawPath() == null ? "" : uri.getRawPath()) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        return URI.create(base + rest);
    }

    private static byte[] send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Modrinth answered HTTP " + response.statusCode() + " for " + request.uri().getPath());
        }
        return response.body();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static List<JsonObject> objects(JsonElement root) throws IOException {
        if (!root.isJsonArray()) throw new IOException("Modrinth sent something other than a list");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray()) if (element.isJsonObject()) list.add(element.getAsJsonObject());
        return list;
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
