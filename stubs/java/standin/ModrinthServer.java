// Stand-in for Modrinth (api.modrinth.com and cdn.modrinth.com): a small HTTP server on 127.0.0.1 that
// answers the requests ModrinthApi sends, once the system property walksylib.modrinth points it here.
// Everything it answers is computed, on each request, from a folder of data:
//   <data>/<slug>/project.json   {"id", "slug", "title", "project_type", "author"}
//   <data>/<slug>/<any>.json     one version record each: {"id", "version_number", "version_type",
//                                "date_published", "game_versions", "loaders", "changelog",
//                                "files": [{"filename", "primary"}]} (no urls, no hashes)
//   <data>/<slug>/<filename>     the file's bytes; when absent, a tiny jar holding only a fabric.mod.json
//                                (id = slug, the version's number, depending on walksylib) is made instead.
// Served: GET /v2/project/{slug|id}/version, GET /v2/user/{user}/projects, POST /v2/version_files,
// and files at /data/<project id>/versions/<version id>/<filename> (their published cdn.modrinth.com url).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ModrinthServer {
    private final HttpServer server;
    private final Path data;

    private ModrinthServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts serving {@code dataDir} on 127.0.0.1 at a free port. */
    public static ModrinthServer start(Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ModrinthServer modrinth = new ModrinthServer(http, dataDir);
        http.createContext("/", modrinth::handle);
        http.start();
        return modrinth;
    }

    /** The value for {@code walksylib.modrinth}, e.g. {@code http://127.0.0.1:41234}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Object answer;
            try {
                answer = answer(exchange);
            } catch (IOException | RuntimeException e) {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            if (answer == null) {
                reply(exchange, 404, "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (answer instanceof byte[] bytes) {
                reply(exchange, 200, bytes, "application/java-archive");
            } else {
                reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
        }
    }

    /** The JSON or bytes for a request, or null for anything Modrinth would answer 404. */
    private Object answer(HttpExchange exchange) throws IOException {
        String[] p = segments(exchange.getRequestURI().getRawPath());
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && p.length == 4 && p[0].equals("v2") && p[1].equals("project") && p[3].equals("version")) {
            return versionsOf(p[2]);
        } else if (method.equals("GET") && p.length == 4 && p[0].equals("v2") && p[1].equals("user") && p[3].equals("projects")) {
            return projectsBy(p[2]);
        } else if (method.equals("POST") && p.length == 2 && p[0].equals("v2") && p[1].equals("version_files")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return versionFiles(JsonParser.parseString(body).getAsJsonObject());
        } else if (method.equals("GET") && p.length == 5 && p[0].equals("data") && p[2].equals("versions")) {
            return file(p[1], p[3], p[4]);
        }
        return null;
    }

    /** A project's versions, newest first, or null when no project has that slug or id. */
    private JsonArray versionsOf(String slugOrId) throws IOException {
        for (Path dir : projectDirs()) {
            JsonObject project = project(dir);
            if (!slugOrId.equals(str(project, "slug")) && !slugOrId.equals(str(project, "id"))) continue;
            List<JsonObject> versions = new ArrayList<>();
            for (Path file : versionFiles(dir)) versions.add(version(dir, project, file));
            versions.sort(Comparator.comparing((JsonObject v) -> str(v, "date_published")).reversed());
            JsonArray array = new JsonArray();
            versions.forEach(array::add);
            return array;
        }
        return null;
    }

    /** The projects whose author is {@code user}, or null (Modrinth's 404) when there are none. */
    private JsonArray projectsBy(String user) throws IOException {
        JsonArray projects = new JsonArray();
        for (Path dir : projectDirs()) {
            JsonObject project = project(dir);
            if (user.equalsIgnoreCase(str(project, "author"))) projects.add(project);
        }
        return projects.isEmpty() ? null : projects;
    }

    /** {"hashes": [...], "algorithm": "sha1"} to an object of the versions holding those files, keyed by hash. */
    private JsonObject versionFiles(JsonObject request) throws IOException {
        Set<String> wanted = new HashSet<>();
        request.getAsJsonArray("hashes").forEach(h -> wanted.add(h.getAsString()));
        JsonObject answer = new JsonObject();
        for (Path dir : projectDirs()) {
            JsonObject project = project(dir);
            for (Path file : versionFiles(dir)) {
                JsonObject version = version(dir, project, file);
                for (JsonElement f : version.getAsJsonArray("files")) {
                    String sha1 = f.getAsJsonObject().getAsJsonObject("hashes").get("sha1").getAsString();
                    if (wanted.contains(sha1)) answer.add(sha1, version);
                }
            }
        }
        return answer;
    }

    /** The bytes of one published file, or null. */
    private byte[] file(String projectId, String versionId, String fileName) throws IOException {
        for (Path dir : projectDirs()) {
            JsonObject project = project(dir);
            if (!projectId.equals(str(project, "id"))) continue;
            for (Path file : versionFiles(dir)) {
                JsonObject version = read(file);
                if (!versionId.equals(str(version, "id"))) continue;
                for (JsonElement f : version.getAsJsonArray("files")) {
                    if (fileName.equals(str(f.getAsJsonObject(), "filename"))) return bytes(dir, project, version, fileName);
                }
            }
        }
        return null;
    }

    /** A stored version record completed as Modrinth serves it: project id, and each file's url, hash and size. */
    private JsonObject version(Path dir, JsonObject project, Path file) throws IOException {
        JsonObject version = read(file);
        version.addProperty("project_id", str(project, "id"));
        for (JsonElement element : version.getAsJsonArray("files")) {
            JsonObject f = element.getAsJsonObject();
            byte[] bytes = bytes(dir, project, version, str(f, "filename"));
            f.addProperty("url", "https://cdn.modrinth.com/data/" + str(project, "id") + "/versions/"
                    + str(version, "id") + "/" + str(f, "filename"));
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha1", sha1(bytes));
            f.add("hashes", hashes);
            f.addProperty("size", bytes.length);
        }
        return version;
    }

    /** The stored file, or a jar made from the version: only a fabric.mod.json, with fixed entry times. */
    private static byte[] bytes(Path dir, JsonObject project, JsonObject version, String fileName) throws IOException {
        Path stored = dir.resolve(fileName);
        if (Files.isRegularFile(stored)) return Files.readAllBytes(stored);
        JsonObject mod = new JsonObject();
        mod.addProperty("schemaVersion", 1);
        mod.addProperty("id", str(project, "slug"));
        mod.addProperty("version", str(version, "version_number"));
        mod.addProperty("name", str(project, "title"));
        if (!"walksylib".equals(str(project, "slug"))) {
            JsonObject depends = new JsonObject();
            depends.addProperty("walksylib", "*");
            mod.add("depends", depends);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("fabric.mod.json");
            entry.setTime(0L);
            zip.putNextEntry(entry);
            zip.write(mod.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private List<Path> projectDirs() throws IOException {
        if (!Files.isDirectory(data)) return List.of();
        try (Stream<Path> list = Files.list(data)) {
            return list.filter(d -> Files.isRegularFile(d.resolve("project.json"))).sorted().toList();
        }
    }

    private static List<Path> versionFiles(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(f -> f.getFileName().toString().endsWith(".json") && !f.getFileName().toString().equals("project.json"))
                    .sorted().toList();
        }
    }

    private static JsonObject project(Path dir) throws IOException {
        return read(dir.resolve("project.json"));
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static String str(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] segments(String rawPath) {
        List<String> parts = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) parts.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        return parts.toArray(String[]::new);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
