package main.walksy.lib.core.mods.remote;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/** Verified downloads of Modrinth files and writing them into the mods folder. */
public final class ModrinthDownload {
	private ModrinthDownload() {}

	/**
	 * Downloads a Modrinth file and verifies it against the checksum Modrinth publishes for it. Only URLs
	 * on Modrinth's hosts are downloaded.
	 *
	 * @throws IOException         on a network error, a URL off Modrinth's hosts, or a checksum mismatch
	 * @throws InterruptedException if the download is interrupted
	 */
	public static byte[] fetchVerified(String url, @Nullable String sha1) throws IOException, InterruptedException {
		if (!isModrinthCdn(url)) throw new IOException("Refusing to download from an unexpected host");

		byte[] bytes = ModrinthApi.bytes(url);
		// A null or empty checksum skips verification. The comparison ignores case because sha1()
		// always returns lowercase.
		if (sha1 != null && !sha1.isEmpty() && !sha1.equalsIgnoreCase(sha1(bytes))) {
			throw new IOException("Downloaded file did not match its published checksum");
		}
		return bytes;
	}

	/** The loader's {@code mods} folder, created if absent. */
	public static Path modsDirectory() throws IOException {
		Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
		Files.createDirectories(mods);
		return mods;
	}

	/**
	 * Writes downloaded bytes into the loader's {@code mods} folder under {@code fileName}, staged through
	 * {@link #writeStaged(Path, byte[])}.
	 *
	 * @param fileName the jar's file name, as published by Modrinth; a ".jar" suffix is appended if missing
	 * @return the path the file was written to
	 */
	public static Path writeToMods(byte[] bytes, String fileName) throws IOException {
		return writeStaged(modsDirectory().resolve(safeFileName(fileName)), bytes);
	}

	/**
	 * Writes {@code bytes} to {@code target}: staged beside it under a {@code .part} name, moved into
	 * place, and cleaned up on failure.
	 */
	public static Path writeStaged(Path target, byte[] bytes) throws IOException {
		// Staged in the same folder so the move stays on one file system. The .part name does not
		// end in .jar, so SupersededJars.isJar ignores it.
		Path part = target.resolveSibling(target.getFileName() + ".part");
		try {
			Files.write(part, bytes);
			// REPLACE_EXISTING overwrites a jar already present under the same name.
			Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
			return target;
		} catch (IOException e) {
			// A failed cleanup is swallowed so the original write or move error is what
			// propagates.
			try { Files.deleteIfExists(part); } catch (IOException ignored) {}
			throw e;
		}
	}

	/** The bare file name, forced to end in {@code .jar}. */
	public static String safeFileName(String raw) {
		// Only the last path element is kept. Example: "a/../Foo.JAR" gives "Foo.JAR", which is
		// kept because the suffix check ignores case. "foo" becomes "foo.jar".
		String name = Path.of(raw).getFileName().toString();
		return name.toLowerCase(Locale.ROOT).endsWith(".jar") ? name : name + ".jar";
	}

	private static boolean isModrinthCdn(String url) {
		try {
			String host = URI.create(url).getHost();
			// Any modrinth.com subdomain is accepted. The bare modrinth.com host is not.
			return host != null && (host.equalsIgnoreCase("cdn.modrinth.com")
					|| host.toLowerCase(Locale.ROOT).endsWith(".modrinth.com"));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The lowercase hex SHA-1 of {@code bytes}, as Modrinth reports file checksums. */
	static String sha1(byte[] bytes) throws IOException {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(bytes);
		} catch (Exception e) {
			throw new IOException("SHA-1 is unavailable on this JVM", e);
		}
		StringBuilder hex = new StringBuilder(digest.length * 2);
		// Each byte becomes two hex digits, with the masks undoing sign extension. Example: byte
		// 0xAB gives "ab", and a 20-byte digest gives 40 characters.
		for (byte b : digest) hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return hex.toString();
	}
}
