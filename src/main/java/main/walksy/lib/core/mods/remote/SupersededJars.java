package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLLoader;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModOrigin;

import org.jetbrains.annotations.Nullable;

/**
 * Removes jars in {@code mods/} that hold an older version of a tracked WalksyLib mod than the one
 * currently loaded. A jar the loaded mod came from is never removed.
 */
public final class SupersededJars {
	private SupersededJars() {}
	
	/** Sweeps {@code modIds} on a low-priority background thread. Skipped in a development environment. */
	public static void sweepAsync(Collection<String> modIds) {
		// Nothing is deleted in a development environment.
		if (modIds.isEmpty() || FabricLoader.getInstance().isDevelopmentEnvironment()) return;
		// Copied before handing to the thread, so later changes to the caller's collection do not
		// affect the sweep.
		Set<String> tracked = Set.copyOf(modIds);
		Thread thread = new Thread(() -> sweep(tracked), "WalksyLib old jar sweep");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	static void sweep(Set<String> modIds) {
		Path mods;
		try {
			mods = ModrinthDownload.modsDirectory();
		} catch (IOException e) {
			return;
		}
		List<Path> jars;
		try (Stream<Path> listing = Files.list(mods)) {
			jars = listing.filter(SupersededJars::isJar).toList();
		} catch (IOException e) {
			WalksyLib.getLogger().err("Could not read the mods folder to clear out old jars: " + e);
			return;
		}
		
		for (Path jar : jars) {
			try {
				sweepOne(jar, modIds);
			} catch (RuntimeException e) {
				//One bad jar must not stop us inspecting the rest.
				WalksyLib.getLogger().err("Skipped " + jar.getFileName() + " while clearing out old jars: " + e);
			}
		}
	}
	
	private static void sweepOne(Path jar, Set<String> modIds) {
		JsonObject metadata = readModJson(jar);
		if (metadata == null) return;
		
		String id = string(metadata, "id");
		// The id must be tracked and the jar must be WalksyLib or depend on it.
		if (id == null || !modIds.contains(id) || !isWalksyLibMod(metadata, id)) return;
		
		Version onDisk = ModUpdate.parse(string(metadata, "version"));
		// A jar whose version cannot be parsed is left alone.
		if (onDisk == null) return;
		
		ModContainer container = FabricLoader.getInstance().getModContainer(id).orElse(null);
		// A mod that is not loaded has nothing superseding it, so its jars stay.
		if (container == null) return;
		Version loaded = container.getMetadata().getVersion();
		
		// Only strictly older jars go. A duplicate of the loaded version is kept.
		if (onDisk.compareTo(loaded) >= 0) return; //Same or newer: nothing here to remove.
		if (isLoadedFrom(container, jar)) return;  //The running mod came from this jar.
		
		try {
			Files.delete(jar);
			WalksyLib.getLogger().info("Removed " + jar.getFileName() + ", superseded by " + id + " " + loaded.getFriendlyString());
		} catch (IOException e) {
			WalksyLib.getLogger().err("Could not remove the superseded " + jar.getFileName() + ": " + e);
		}
	}
	
	/** Only jars built on WalksyLib are candidates: the library jar itself, or a mod depending on it. */
	private static boolean isWalksyLibMod(JsonObject metadata, String id) {
		if ("walksylib".equals(id)) return true;
		JsonElement depends = metadata.get("depends");
		return depends != null && depends.isJsonObject() && depends.getAsJsonObject().has("walksylib");
	}
	
	/**
	 * Whether {@code container} was loaded from {@code jar}. A container without a path origin counts as
	 * loaded from it, so its jars are never touched.
	 */
	private static boolean isLoadedFrom(ModContainer container, Path jar) {
		// With no path to compare, assuming the jar is in use keeps every jar for this mod.
		if (container.getOrigin().getKind() != ModOrigin.Kind.PATH) return true;
		for (Path path : container.getOrigin().getPaths()) {
			try {
				if (Files.isSameFile(path, jar)) return true;
			} catch (IOException ignored) {
				//Fall back to comparing normalized paths so an in-use jar is not treated as deletable.
				if (path.toAbsolutePath().normalize().equals(jar.toAbsolutePath().normalize())) return true;
			}
		}
		return false;
	}
	
	/**
	 * [\s\S]*? matches across newlines lazily. It takes the first modId after the first [[mods]]
	 * and the first version after that, even if it lies in a later block. Example: [[mods]]
	 * modId="foo" version="1.2" gives foo and 1.2.
	 */
	private static final Pattern NEOFORGE_MOD = Pattern.compile("\\[\\[mods\\]\\][\\s\\S]*?modId\\s*=\\s*\"([^\"]+)\"[\\s\\S]*?version\\s*=\\s*\"([^\"]+)\"");
	/**
	 * Matches only when modId = "walksylib" is the first thing, after whitespace, following a
	 * [[dependencies.…]] header.
	 */
	private static final Pattern NEOFORGE_LIBRARY_DEPENDENCY = Pattern.compile("\\[\\[dependencies\\.[^\\]]+\\]\\]\\s*modId\\s*=\\s*\"walksylib\"");
	
	/**
	 * The fragment of a jar's mod manifest this sweep reasons about, in {@code fabric.mod.json} shape,
	 * or null when the jar carries none that can be read. On NeoForge the TOML manifest is summarized.
	 */
	private static @Nullable JsonObject readModJson(Path jar) {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			// The manifest looked for follows the running loader, so a jar built for the other
			// loader has none and is skipped.
			ZipEntry entry = zip.getEntry(WLLoader.isNeoForge() ? "META-INF/neoforge.mods.toml" : "fabric.mod.json");
			if (entry == null) return null;
			try (InputStream in = zip.getInputStream(entry)) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (WLLoader.isNeoForge()) return neoForgeSummary(text);
				JsonElement root = JsonParser.parseString(text);
				return root.isJsonObject() ? root.getAsJsonObject() : null;
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
	
	/**
	 * Reads the id and version of the first {@code [[mods]]} block, and whether the manifest declares a
	 * dependency on walksylib.
	 */
	private static @Nullable JsonObject neoForgeSummary(String toml) {
		Matcher mod = NEOFORGE_MOD.matcher(toml);
		if (!mod.find()) return null;
		JsonObject summary = new JsonObject();
		summary.addProperty("id", mod.group(1));
		summary.addProperty("version", mod.group(2));
		if (NEOFORGE_LIBRARY_DEPENDENCY.matcher(toml).find()) {
			JsonObject depends = new JsonObject();
			// The value is never read. isWalksyLibMod only checks that the key exists.
			depends.addProperty("walksylib", "*");
			summary.add("depends", depends);
		}
		return summary;
	}
	
	private static @Nullable String string(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// Objects and arrays yield null, so a structured version or id counts as missing.
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}
	
	private static boolean isJar(Path path) {
		return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
	}
}
