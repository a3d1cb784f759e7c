package com.norvabex.internal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;

/**
 * <h1>NativeLibraries</h1>
 * 
 * <p>Runtime loader for OSGi-based RCP plug-ins that need to load platform-specific native libraries (DLL/.so/.dylib).</p>
 * 
 * <h2>What it does</h2>
 * 
 * <ul>	<li>Accepts a <em>logical</em> library name (e.g. {@code "cpcl"}),
 * 			resolves the OS-specific filename ({@code cpcl.dll}, {@code libcpcl.so}, {@code libcpcl.dylib}),
 * 			searches the provided host bundles for the entry, extracts it to a per-user cache, and calls {@link System#load(String)}.</li>
 * 	<li>Prevents double-loading the same library within a JVM:
 * 		<ul>	<li>If the requested <em>logical</em> name was already handled → the method simply returns.</li></ul>
 * 		<li>Prevents calling {@link System#load(String)} twice for the same on-disk path.</li>
 * 		<li>Provides crisp diagnostics:
 * 			<ul>	<li>Prints the requested name, the mapped OS-specific filename, and the current platform triplet.</li>
 * 				<li>Logs candidate paths per host bundle and the final resolved file location.</li>
 * 				<li>Throws a descriptive exception if the file is not found in any host.</li></ul></li></ul>
 * 
 * <h2>Resolution strategy</h2>
 * 
 * <ol>	<li>Map the logical name to an OS filename via {@link System#mapLibraryName(String)} if it contains no dot and doesn’t start with {@code "lib"} (a dot heuristically suggests a full filename).</li>
 * 		<li>For each candidate entry path, in order:
 * 			<ul>	<li><code>filename</code> at bundle root</li>
 * 				<li><code>lib/filename</code> inside the bundle (common convention)</li></ul></li>
 * 		<li>If found, copy the entry to a per-user cache directory:
 * 			<ul>	<li>Default: <code>${user.home}/.norvabex/native/&lt;os-ws-arch&gt;/</code></li>
 * 				<li>Override: system property <code>com.norvabex.native.cacheDir</code></li>
 * 				<li>If a file with the same content already exists, extraction is skipped</li>
 * 				<li>The extracted file is marked readable and executable</li></ul></li>
 * 		<li>Call {@link System#load(String)} on the absolute path.</li></ol>
 * 
 * <h2>Process</h2>
 * 
 * <h3>Logical name → OS filename mapping</h3>
 * 
 * <ul>	<li><code>"cpcl"</code> → <code>cpcl.dll</code> (Windows), <code>libcpcl.so</code> (Linux), <code>libcpcl.dylib</code> (macOS)</li>
 * 		<li>If a dot is present (e.g. <code>"libcpcl.so.1.2.3"</code>) or it already starts with <code>"lib"</code>, the name is used as-is.</li></ul>
 * 
 * <h3>Host bundle search order (first match wins)</h3>
 * 
 * <p>The caller must supply candidate bundle IDs, typically main application bundle first, then fragment(s), e.g.:</p>
 * <pre>
 * loadFromHosts("cpcl", "com.example.app", "com.example.native.win32.x86_64");
 * </pre>
 * 
 * <p>This enables both root-placed DLLs and packaged <code>lib/</code> conventions.</p>
 * 
 * <h2>Usage</h2>
 * 
 * <h3><strong>RCP projects</strong> — make sure these bundles are <em>unpacked</em> in <code>bundles.info</code> or the launch configuration<br>
 * 	so that <code>org.eclipse.core.runtime.FileLocator.toFileURL(...)</code>'s file URL points to an extractable file<br>
 *	(e.g. <code>file:/.../file.ext</code>, not <code>jar:file:/...!/file.ext</code>).</h3>
 * 
 * <p>Static library load (boot path)</p>
 * <pre>
 * // 1) Quick static load (e.g., in Activator.start or very early)
 * // host bundles: [ main app bundle, win32 fragment ]
 * public class Activator implements EBundleActivator {
 * 	&#64;Override
 * 	public void start(BundleContext context) {
 * 		// If cpcl.dll is in the fragment root or <fragment>/lib/cpcl.dll
 * 		NativeLibraries.loadFromHosts("cpcl",
 * 			"com.example.app",
 * 			"com.example.app.natives.win32.x86_64");
 * 			...
 * 		}
 * 		// ...
 * }
 * </pre>
 * 
 * <h2>Notes &amp; Tips</h2>
 * 
 * <ul>	<li><em>Fragments must attach.</em> The fragment <strong>must</strong> declare the correct <code>Fragment-Host</code>,
 * 			be allowed for the current platform (os/ws/arch), and be started by the platform.<br>
 * 			<em>Tip:</em> temporarily start bundles (Auto-Start = true) in the Run configuration to force-start fragments during debugging.</li>
 * 
 * 		<li><em>Fail fast:</em> Only swallow {@code UnsatisfiedLinkError} when repeated attempts for the same logical library must not crash.<br>
 * 			The loader already prevents repeated loads; use a bridge/singleton to avoid multiple attempts from different code paths.</li>
 * 
 * 		<li><em>Diagnostics:</em> enable debug via system property:<br>
 *			<code>-Dcom.norvabex.native.debug=true</code><br>
 *			Overriding the cache dir (useful for tests):<br>
 *			<code>-Dcom.norvabex.native.cacheDir=C:\SomeCache</code></li></ul>
 * 
 * @see org.eclipse.core.runtime.FileLocator
 * @see org.eclipse.core.runtime.URIUtil
 * @see org.eclipse.core.runtime.Platform
 */
public final class NativeLibraries {
	/**
	 * Read once at class load, so setting the property later in the run has no effect.
	 */
	private static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("com.norvabex.native.debug", "false"));
	// Logical names and absolute paths that have been loaded at least once in this JVM
	private static final Set<String> LOADED_LOGICAL = ConcurrentHashMap.newKeySet();
	/**
	 * Different logical names can map to the same file. For example, on Windows "cpcl" maps to
	 * cpcl.dll, and "cpcl.dll" is kept as is. Both resolve to the same cached path, so only the
	 * first reaches System.load.
	 */
	private static final Set<String> LOADED_PATHS = ConcurrentHashMap.newKeySet();
	
	private NativeLibraries() {}

	/**
	 * Extracts and loads a native library from the given host bundle IDs.
	 * The file is copied to a per-user cache directory and loaded via System.load(absolutePath).
	 * 
	 * @param logicalName	Logical name of the library (e.g. "cpcl"). Can also be a full filename ("libcpcl.so", "cpcl.dll") or already mapped name.
	 * @param hostBundles	One or more bundle IDs to search for the native binary
	 * @throws IllegalArgumentException if {@code hostBundles} is null or empty
	 * @throws RuntimeException         when the library cannot be located or
	 *                                  loaded in any host
	 */
	public static synchronized void loadFromHosts(String logicalName, String... hostBundles) {
		Objects.requireNonNull(logicalName, "logicalName");
		if (hostBundles == null || hostBundles.length == 0) throw new IllegalArgumentException("hostBundles must not be empty");

		// Callers load one at a time, so a concurrent caller with the same name returns only after
		// the first has loaded it, and retries if that load failed.
		if (!LOADED_LOGICAL.add(logicalName)) {
			debug("Already loaded (logical): " + logicalName);
			return;
		}
		
		// "cpcl" becomes cpcl.dll, libcpcl.so or libcpcl.dylib. Names with a dot or a "lib" prefix
		// pass through unchanged.
		final String fileName = mapLibraryNamePortable(logicalName);
		
		debug("Native load request: logical=" + logicalName + " mapped=" + fileName);
		debugPlatformInfo();
		
		// Accept both bundle-root and /lib conventions
		URL entryUrl = findBundleEntry(fileName, hostBundles);
		if (entryUrl == null)
			entryUrl = findBundleEntry("lib/" + fileName, hostBundles);

		if (entryUrl == null) {
			// allow a later retry
			LOADED_LOGICAL.remove(logicalName);
			throw new RuntimeException(buildNotFoundMessage(fileName, hostBundles));
		}

		try {
			File extracted = extractToCache(entryUrl, fileName);
			String absPath = extracted.getAbsolutePath();
			// Two logical names that resolved to the same extracted file share one load.
			if (LOADED_PATHS.contains(absPath)) {
				debug("Already loaded (path): " + absPath);
				return;
			}
			debug("System.load: " + absPath);
			System.load(absPath);
			LOADED_PATHS.add(absPath);
		} catch (Throwable t) {
			// Throwable also catches an UnsatisfiedLinkError from System.load. Every failure is
			// rethrown as a RuntimeException with the cause kept.
			LOADED_LOGICAL.remove(logicalName);	// allow a future retry
			throw new RuntimeException("Failed to load native library '" + logicalName + "' (" + fileName + ")", t);
		}
	}
	
	// ---------------- internals ----------------
	
	/**
	 * Resolves a bundle entry URL for the given entry path by searching across the
	 * provided host bundle IDs, in order. The first match wins.
	 *
	 * @param entryPath Path inside the bundle (e.g. {@code cpcl.dll} or
	 *                  {@code lib/cpcl.dll})
	 * @param hostBundles Bundle IDs to search
	 * @return absolute {@link URL} to the resource, or {@code null} if not found in any host
	 */
	private static URL findBundleEntry(String entryPath, String... hostBundles) {
		// Hosts are tried in the given order. A bundle that is not installed is skipped rather
		// than treated as an error.
		for (String host : hostBundles) {
			Bundle bundle = Platform.getBundle(host);
			
			if (bundle == null) {
				debug("Host bundle not found: " + host);
				continue;
			}
			
			// The null map means no path variable substitution is applied.
			URL url = FileLocator.find(bundle, new Path(entryPath), null);
			
			if (url != null) {
				debug("Resolved entry in host=" + host + " entry=" + entryPath + " url=" + url);
				return url;
			} else {
				debug("Not found in host=" + host + " entry=" + entryPath);
			}
		}
		return null;
	}

	private static File inPlace(URL bundleEntryUrl, String fileName) throws Exception {
		// Resolves the bundle entry to a file inside the running installation
		// and returns it without making a cache copy.
		File file = URIUtil.toFile(URIUtil.toURI(FileLocator.toFileURL(bundleEntryUrl)));
		URL install = Platform.getInstallLocation() == null ? null
				: Platform.getInstallLocation().getURL();

		if (file == null || install == null) {
			// No file URL or no known install location
			throw new IOException(fileName + " is not a file in the installation: " + bundleEntryUrl);
		}

		java.nio.file.Path installDir = URIUtil.toFile(URIUtil.toURI(install)).toPath().toRealPath();
		java.nio.file.Path real = file.toPath().toRealPath();

		if (!real.startsWith(installDir)) {
			// The resolved file lies outside the installation directory
			throw new IOException(fileName + " was extracted to " + real
					+ " instead of being loaded from the application bundle "
					+ "(" + installDir + "); its bundle must be packaged unpacked");
		}

		debug("In place: " + real);
		return real.toFile();
	}

	/**
	 * Extracts the native library from the given bundle entry URL into a
	 * per-user cache directory and returns the resulting {@link File}.
	 * <p>
	 * Cache location:
	 * <ul>
	 * <li>{@code ${user.home}/.norvabex/native/<os-ws-arch>/}</li>
	 * <li>Override via system property {@code com.norvabex.native.cacheDir}</li>
	 * </ul>
	 * If a file with the same content already exists, extraction is skipped.
	 *
	 * @param bundleEntryUrl URL pointing to the native binary inside a bundle
	 * @param fileName       Target file name (platform-mapped)
	 * @return the extracted (or already existing) file
	 * @throws Exception if cache resolution or copy fails
	 */
	private static File extractToCache(URL bundleEntryUrl, String fileName) throws Exception {
		java.nio.file.Path cacheDir = getCacheDir();
		// namespace per platform to avoid collisions
		String platformKey = String.format("%s-%s-%s", Platform.getOS(), Platform.getWS(), Platform.getOSArch());
		java.nio.file.Path platformDir = cacheDir.resolve(platformKey);
		Files.createDirectories(platformDir);

		java.nio.file.Path outPath = platformDir.resolve(fileName);
		URL fileUrl = FileLocator.toFileURL(bundleEntryUrl); // handles nested jars

		// If a file with the same content already exists, reuse it
		boolean shouldCopy = true;
		if (Files.exists(outPath)) {
			long existingSize = Files.size(outPath);
			long newSize = contentLength(fileUrl);
			// An unknown length (-1) or a zero length always forces a fresh copy. The byte-by-byte
			// comparison runs only when the sizes already agree.
			if (newSize > 0 && existingSize == newSize && sameContent(outPath, fileUrl)) {
				shouldCopy = false;
				debug("Extraction skipped (content match): " + outPath);
			}
		}

		if (shouldCopy) {
			debug("Extracting from: " + fileUrl + " -> " + outPath);
			try (InputStream in = new BufferedInputStream(fileUrl.openStream())) {
				// The temp file is created in the target directory, so the move stays on one file
				// system. outPath is replaced only after the copy has finished.
				java.nio.file.Path tmp = Files.createTempFile(platformDir, fileName + ".", ".tmp");
				try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp.toFile()))) {
					in.transferTo(out);
				}
				// REPLACE_EXISTING lets a stale or different-content file from an earlier run be
				// overwritten.
				Files.move(tmp, outPath, StandardCopyOption.REPLACE_EXISTING);
			}
			// Best effort: mark the extracted file readable and executable for everyone
			outPath.toFile().setReadable(true, false);
			outPath.toFile().setExecutable(true, false);
		}
		return outPath.toFile();
	}

	/**
	 * Returns the directory used for native library extraction. Defaults to
	 * {@code ${user.home}/.norvabex/native/}. Can be overridden with the system
	 * property {@code com.norvabex.native.cacheDir}.
	 *
	 * @return the cache directory path (created if necessary)
	 * @throws IOException if the directory cannot be created
	 */
	private static java.nio.file.Path getCacheDir() throws IOException {
		String override = System.getProperty("com.norvabex.native.cacheDir");
		// A blank or whitespace-only override is ignored, and the value is trimmed before use.
		if (override != null && !override.trim().isEmpty()) {
			java.nio.file.Path p = java.nio.file.Path.of(override.trim());
			Files.createDirectories(p);
			return p;
		}
		// Without an override, every platform directory lives under the user's home directory.
		java.nio.file.Path base = java.nio.file.Path.of(System.getProperty("user.home"), ".norvabex", "native");
		Files.createDirectories(base);
		return base;
	}

	/**
	 * Compares the bytes of the given file with the bytes behind the given URL.
	 *
	 * @param path file to compare
	 * @param url  URL to compare with
	 * @return {@code true} if both have identical content
	 * @throws IOException if either side cannot be read
	 */
	private static boolean sameContent(java.nio.file.Path path, URL url) throws IOException {
		// Both streams are read one byte at a time. A difference, or one stream ending first (-1
		// against a byte), returns false. The result is true only when both reach -1 together.
		try (InputStream fileIn = new BufferedInputStream(Files.newInputStream(path));
				InputStream urlIn = new BufferedInputStream(url.openStream())) {
			int x;
			do {
				x = fileIn.read();
				if (x != urlIn.read()) return false;
			} while (x != -1);
			return true;
		}
	}

	/**
	 * Returns the content length of the given URL, or {@code -1} if unknown.
	 *
	 * @param url URL to probe
	 * @return byte length or {@code -1}
	 */
	private static long contentLength(URL url) {
		try {
			// getContentLengthLong already yields -1 when the length is unknown. An IOException is
			// mapped to the same -1. The stream that reading the length opens is closed again.
			URLConnection connection = url.openConnection();
			try (InputStream in = connection.getInputStream()) {
				return connection.getContentLengthLong();
			}
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Maps a logical library name to an OS-specific filename. If the input already
	 * looks like a filename (contains a dot) or already has the {@code lib} prefix,
	 * it is used verbatim; otherwise {@link System#mapLibraryName(String)} is
	 * applied.
	 *
	 * @param logicalName logical name or already full filename
	 * @return OS-specific filename (e.g. {@code cpcl.dll}, {@code libcpcl.so},
	 *         {@code libcpcl.dylib})
	 */
	private static String mapLibraryNamePortable(String logicalName) {
		// If caller already passed a platform/probably complete name, keep as-is
		if (logicalName.contains(".") || logicalName.startsWith("lib")) return logicalName;
		// Reached only for bare names without a dot or a "lib" prefix.
		return System.mapLibraryName(logicalName);
	}

	// -------- debug helpers (toggle via -Dcom.norvabex.native.debug=true) --------

	/**
	 * Emits platform information (os, ws, arch) when debug logging is enabled.
	 */
	private static void debugPlatformInfo() {
		debug("osgi.os=" + Platform.getOS());
		debug("osgi.ws=" + Platform.getWS());
		debug("osgi.arch=" + Platform.getOSArch());
		debug("java.os.arch=" + System.getProperty("os.arch"));
	}
	
	/**
	 * Builds a detailed error message used when a native library cannot be found in
	 * any of the searched host bundles.
	 *
	 * @param fileName    the OS-specific filename that was searched
	 * @param hostBundles the list of host bundle IDs that were checked
	 * @return a multi-line diagnostic message
	 */
	private static String buildNotFoundMessage(String fileName, String... hostBundles) {
		StringBuilder sb = new StringBuilder();
		sb.append("Native library not found: ").append(fileName).append("\n");
		sb.append("Platform: ").append(Platform.getOS()).append("/").append(Platform.getWS()).append("/")
				.append(Platform.getOSArch()).append("\n");
		sb.append("Hosts searched: ").append(Arrays.toString(hostBundles)).append("\n");
		sb.append("Tried entries: ").append(fileName).append(" and lib/").append(fileName).append("\n");
		sb.append("Tip: ensure the platform fragment is included in bundles.info / launch config and "
				+ "the DLL is in the fragment root or /lib.\n");
		return sb.toString();
	}

	/**
	 * Writes a single debug line to {@link System#out} if debug logging is enabled.
	 *
	 * @param msg message to emit
	 */
	private static void debug(String msg) {
		// Goes to standard output only when the debug property was true at class load.
		if (DEBUG) System.out.println("[NativeLibraries] " + msg);
	}
}
