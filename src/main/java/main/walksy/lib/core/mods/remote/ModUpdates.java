package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;

import org.jetbrains.annotations.Nullable;

public final class ModUpdates {
	/** WalksyLib's own Modrinth page. */
	public static final String LIBRARY_PAGE_URL = "https://modrinth.com/mod/walksylib";
	
	/** Update tracking keyed by mod id. */
	private final Map<String, ModUpdate> registered = new ConcurrentHashMap<>();
	
	/**
	 * Ids of loaded mods offered for tracking but not yet matched to a Modrinth project. Resolved in the
	 * background when updates are checked. See {@link #registerIfPublished(String)}.
	 */
	private final Set<String> candidates = ConcurrentHashMap.newKeySet();
	
	private final AtomicBoolean running = new AtomicBoolean(false);
	private volatile boolean enabled = true;
	private volatile @Nullable Consumer<ModUpdate> installListener;
	
	/**
	 * Registers a mod for update tracking. Does nothing if it is already tracked.
	 *
	 * @param modId          the mod's metadata id
	 * @param modrinthPageUrl the mod's Modrinth page, e.g. {@code https://modrinth.com/mod/walksylib}
	 */
	public void register(String modId, @Nullable String modrinthPageUrl) {
		// Null or blank input is dropped silently. Only a non-blank URL that yields no slug is
		// logged.
		if (modId == null || modrinthPageUrl == null || modrinthPageUrl.isBlank()) return;
		String slug = slugOf(modrinthPageUrl);
		if (slug == null) {
			//Not a Modrinth project page, so there is nothing to check this mod against.
			WalksyLib.getLogger().err("\"" + modrinthPageUrl + "\" is not a Modrinth project page, so "
					+ modId + " will not be checked for updates. It should look like "
					+ "https://modrinth.com/mod/your-mod.");
			return;
		}
		// The first registration wins. A later call with another URL for the same id is ignored.
		registered.putIfAbsent(modId, new ModUpdate(modId, slug, modrinthPageUrl));
	}
	
	/**
	 * Offers a loaded mod for update tracking, resolved against Modrinth in the background. Does nothing
	 * if the mod is already tracked.
	 *
	 * @see #register(String, String)
	 */
	public void registerIfPublished(String modId) {
		if (modId != null && !registered.containsKey(modId)) candidates.add(modId);
	}
	
	/**
	 * Resolves {@link #candidates} against Modrinth, first by the hash of the file each mod was loaded
	 * from and falling back to matching by name. Runs on the update-check thread.
	 */
	private void resolveCandidates() {
		// Candidates are never removed, so each pass retries only those still unresolved and skips
		// the ones resolved earlier.
		List<String> pending = candidates.stream().filter(modId -> !registered.containsKey(modId)).toList();
		if (pending.isEmpty()) return;
		
		//Hashes of every pending mod's jar, looked up together in a single request below.
		Map<String, String> hashes = new HashMap<>();
		for (String modId : pending) {
			String sha1 = jarHash(modId);
			if (sha1 != null) hashes.put(modId, sha1);
		}
		
		//Fetched once for the whole pass rather than once per mod.
		List<JsonObject> projects;
		try {
			projects = ModrinthApi.authorProjects();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and abandons resolution. The pass still goes on to check
			// registered mods.
			Thread.currentThread().interrupt();
			return;
		} catch (IOException e) {
			WalksyLib.getLogger().err("Could not look up Walksy's Modrinth projects for update checks: " + e);
			return;
		}
		
		//A failed lookup leaves this empty, so every mod falls back to matching by name.
		Map<String, JsonObject> versions = Map.of();
		try {
			versions = ModrinthApi.versionsOfFiles(hashes.values());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		} catch (IOException e) {
			WalksyLib.getLogger().err("Could not look up installed mod files on Modrinth, falling back to matching by name: " + e);
		}
		
		for (String modId : pending) {
			if (Thread.currentThread().isInterrupted()) return;
			try {
				// Mods whose jar could not be hashed, or whose hash Modrinth did not know, get a
				// null version and fall to name matching.
				JsonObject version = hashes.containsKey(modId) ? versions.get(hashes.get(modId)) : null;
				String slug = publishedSlug(modId, version == null ? null : ModrinthApi.stringOrNull(version, "project_id"), projects);
				if (slug != null) register(modId, "https://modrinth.com/mod/" + slug);
			} catch (RuntimeException e) {
				//One mod failing to resolve must not stop the rest from being resolved.
				WalksyLib.getLogger().err("Could not find the Modrinth page for " + modId + ", so it will not be checked for updates: " + e);
			}
		}
	}
	
	/**
	 * Determines the Modrinth slug of a mod. A project id found by the mod's file hash is used directly,
	 * mapped to its slug when it is among {@code projects}. Without one, only mods listing Walksy as an
	 * author are matched, by id or name against the slugs and titles of {@code projects}.
	 */
	private @Nullable String publishedSlug(String modId, @Nullable String projectId, List<JsonObject> projects) {
		ModContainer container = FabricLoader.getInstance().getModContainer(modId).orElse(null);
		if (container == null) return null;
		
		if (projectId != null) {
			for (JsonObject project : projects) {
				if (projectId.equals(ModrinthApi.string(project, "id", ""))) {
					return ModrinthApi.string(project, "slug", projectId);
				}
			}
			// A project outside projects keeps its raw id, which slugOf then returns unchanged as
			// the slug.
			return projectId;
		}
		
		// Name matching is limited to mods listing Walksy as an author.
		if (!isByAuthor(container)) return null;
		
		// A set, so an id and a name that normalize the same count once.
		Set<String> names = new HashSet<>(List.of(
				ModrinthApi.normalize(modId),
				ModrinthApi.normalize(container.getMetadata().getName())
		));
		for (JsonObject project : projects) {
			String slug = ModrinthApi.string(project, "slug", "");
			if (slug.isEmpty() || !"mod".equals(ModrinthApi.string(project, "project_type", ""))) continue;
			if (names.contains(ModrinthApi.normalize(slug)) || names.contains(ModrinthApi.normalize(ModrinthApi.string(project, "title", "")))) {
				return slug;
			}
		}
		return null;
	}
	
	/** The SHA-1 of the file {@code modId} was loaded from, or null when it did not come from one we can hash. */
	private static @Nullable String jarHash(String modId) {
		ModContainer container = FabricLoader.getInstance().getModContainer(modId).orElse(null);
		// Only PATH origins have files to hash. Other kinds return null and are matched by name.
		if (container == null || container.getOrigin().getKind() != ModOrigin.Kind.PATH) return null;
		for (Path path : container.getOrigin().getPaths()) {
			// Directories are skipped. A file that fails to read is logged, and the next path is
			// tried.
			if (!Files.isRegularFile(path)) continue;
			try {
				return ModrinthDownload.sha1(Files.readAllBytes(path));
			} catch (IOException e) {
				WalksyLib.getLogger().err("Could not read " + path.getFileName() + " to look it up on Modrinth: " + e);
			}
		}
		return null;
	}
	
	private static boolean isByAuthor(ModContainer container) {
		for (Person author : container.getMetadata().getAuthors()) {
			if ("Walksy".equalsIgnoreCase(author.getName())) return true;
		}
		return false;
	}
	
	/**
	 * Extracts the project slug from anything a consumer might hand {@link #register}: a full Modrinth
	 * page or a bare slug. Returns null for URLs that are not Modrinth project pages.
	 */
	static @Nullable String slugOf(String url) {
		String trimmed = url.trim();
		if (trimmed.isEmpty()) return null;
		//Without a separator it is taken as a bare slug. Anything else must be a Modrinth URL.
		if (!trimmed.contains("/") && !trimmed.contains(":")) return trimmed;
		URI uri;
		try {
			uri = URI.create(trimmed);
		} catch (RuntimeException e) {
			return null;
		}
		String host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
		// Subdomains pass, but a host like notmodrinth.com does not, because the suffix must start
		// with a dot.
		if (host == null || !(host.equals("modrinth.com") || host.endsWith(".modrinth.com"))) return null;
		String path = uri.getPath() == null ? "" : uri.getPath();
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/")) if (!segment.isBlank()) segments.add(segment);
		// The type segment is not checked, so any project type is accepted.
		return segments.size() >= 2 ? segments.get(1) : null; //modrinth.com/{type}/{slug}/...
	}
	
	/** The update tracking for {@code modId}, or null when it was never {@linkplain #register registered}. */
	public @Nullable ModUpdate of(String modId) {
		return modId == null ? null : registered.get(modId);
	}
	
	/**
	 * The update tracking for a registered {@code mod}, or null when it is unregistered, a suggestion,
	 * or has no container.
	 *
	 * @see #of(String)
	 */
	public @Nullable ModUpdate of(@Nullable Mod mod) {
		if (mod == null || mod.isSuggestion()) return null;
		ModContainer container = mod.getContainer();
		return container == null ? null : of(container.getMetadata().getId());
	}
	
	/** WalksyLib's own update tracking, registered on demand. */
	public ModUpdate library() {
		// Because register keeps the first entry, repeated calls return the same instance.
		register("walksylib", LIBRARY_PAGE_URL);
		return registered.get("walksylib");
	}
	
	/** Every mod id WalksyLib is tracking, whether {@linkplain #register registered} or still a candidate. */
	public Set<String> trackedIds() {
		Set<String> ids = new HashSet<>(registered.keySet());
		ids.addAll(candidates);
		// An immutable snapshot, so callers cannot change the tracked sets through it.
		return Set.copyOf(ids);
	}
	
	/** Whether any registered mod had a newer build than its installed one on the last {@linkplain #checkAll check}. */
	public boolean anyOutdated() {
		for (ModUpdate update : registered.values()) if (update.isOutdated()) return true;
		return false;
	}
	
	/**
	 * Sets the listener told about finished installs.
	 *
	 * @param listener receives the {@link ModUpdate} that finished installing, or null to clear it
	 */
	public void onInstallFinished(@Nullable Consumer<ModUpdate> listener) {
		this.installListener = listener;
	}
	
	/** Routes a finished install to {@link #onInstallFinished(Consumer)}'s listener, when there is one. */
	void installFinished(ModUpdate update) {
		Consumer<ModUpdate> listener = installListener;
		if (listener != null) listener.accept(update);
	}
	
	/**
	 * Stops checking for updates: the current pass breaks out between mods, and anything already found
	 * is cleared.
	 */
	public void stopChecking() {
		enabled = false;
		// Only results already stored are cleared here. A check still running is cleared by the
		// pass itself once it sees enabled is false.
		for (ModUpdate update : registered.values()) update.clearCheck();
	}
	
	/**
	 * Resolves candidates and checks every registered mod against Modrinth, off the calling thread. The
	 * pass stops early if {@link #stopChecking()} is called. If a prior check is still running, this call
	 * is a no-op.
	 *
	 * @param onOutdated invoked (off the main thread) when a mod has a newer build
	 */
	public void checkAll(Consumer<ModUpdate> onOutdated) {
		// Set before the early return, so calling this re-enables checking even when it returns
		// because a pass is already running; that pass then carries on.
		enabled = true;
		//Candidates alone are enough to start a pass, since they may resolve to registered mods.
		if (registered.isEmpty() && candidates.isEmpty() || !running.compareAndSet(false, true)) return;
		
		Thread thread = new Thread(() -> {
			try {
				//Resolved on this thread so the caller never waits on the network.
				resolveCandidates();
				// A snapshot: mods registered from other threads during the loop wait for the next
				// pass.
				for (ModUpdate update : List.copyOf(registered.values())) {
					if (!enabled) return;
					update.check();
					//stopChecking() may have run while check() was in progress, so clear its result again.
					if (!enabled) { update.clearCheck(); return; }
					if (update.isOutdated() && onOutdated != null) onOutdated.accept(update);
				}
			} finally {
				// Cleared in finally so an exception from a check or from onOutdated cannot block
				// every later pass.
				running.set(false);
			}
		}, "WalksyLib update check");
		// Daemon, so a slow network call never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
