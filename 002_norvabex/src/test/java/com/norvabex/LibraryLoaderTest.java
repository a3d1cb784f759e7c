/*
 * Exercises LibraryLoader inside a running OSGi framework. A library under a host bundle's lib
 * folder is extracted into a cache directory named for OS, windowing system and architecture, and
 * loaded from there. The machine's libz.so.1 is copied under the bundle's library name so that the
 * file can really be loaded. Failed loads return FAILURE and call a handler that can be replaced,
 * and a handler that throws must not break the loader.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.test.EclipsePlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

@ExtendWith(EclipsePlatform.class)
class LibraryLoaderTest {

	/**
	 * The system property the loader reads for its cache root; the test points it at its temp
	 * directory and clears it afterwards.
	 */
	private static final String CACHE_DIR = "com.norvabex.native.cacheDir";

	@TempDir
	Path dir;

	/** A real shared library of this machine. */
	private static Path sharedLibrary() throws Exception {
		// Only these Linux-style roots are searched, so the test fails at once on a machine
		// without libz.so.1 in them.
		for (String root : List.of("/lib", "/usr/lib", "/lib64", "/usr/lib64")) {
			if (Files.isDirectory(Path.of(root))) {
				// A depth of 2 also reaches arch folders such as
				// /usr/lib/x86_64-linux-gnu/libz.so.1, and try-with-resources closes the directory
				// stream.
				try (Stream<Path> found = Files.find(Path.of(root), 2, (p, a) -> p.endsWith("libz.so.1"))) {
					var so = found.findFirst();
					if (so.isPresent())
						return so.get();
				}
			}
		}
		throw new AssertionError("no libz.so.1");
	}

	@Test
	void loadsFromAHostBundleThroughTheCache() throws Exception {
		Path so = sharedLibrary();
		Path bundle = Files.createDirectories(dir.resolve("bundle/lib"));
		// mapLibraryName gives the platform's file name, for example libdeltopiaui.so on Linux.
		Path lib = bundle.resolve(System.mapLibraryName("deltopiaui"));
		// Starts out as text that cannot be loaded, so the first attempt must report FAILURE.
		Files.writeString(lib, "not a library");
		Files.createDirectories(dir.resolve("bundle/META-INF"));
		// A minimal manifest makes the folder a bundle named com.norvabex.ui, and the reference:
		// install reads files in place, so replacing the library later is seen.
		Files.writeString(dir.resolve("bundle/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.norvabex.ui\nBundle-Version: 1.0.0\n");
		BundleContext context = EclipseStarter.getSystemBundleContext();
		Bundle host = context.installBundle("reference:" + dir.resolve("bundle").toUri());
		// Set before loading so that extraction lands in the temp directory and not in the default
		// cache.
		System.setProperty(CACHE_DIR, dir.resolve("cache").toString());
		try {
			// The host must resolve before the loader can see its entries.
			assertTrue(context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(List.of(host)));
			assertEquals(LibLoadResult.FAILURE, LibraryLoader.loadLibrary("deltopiaui"));
			Files.copy(so, lib, StandardCopyOption.REPLACE_EXISTING);
			assertEquals(LibLoadResult.SUCCESS, LibraryLoader.loadLibrary("deltopiaui"));
			Path extracted = dir.resolve("cache").resolve(Platform.getOS() + "-" + Platform.getWS() + "-"
					+ Platform.getOSArch()).resolve(lib.getFileName());
			// A mismatch of -1 means the extracted copy has the same bytes as the source library.
			assertEquals(-1, Files.mismatch(so, extracted));
			// /proc/self/maps lists every file mapped into this process, so the path proves the
			// library was loaded from the cache copy.
			assertTrue(Files.readString(Path.of("/proc/self/maps")).contains(extracted.toString()));
			// Once loaded, a further call must report SUCCESS without extracting again, so the
			// deleted copy stays missing.
			Files.delete(extracted);
			assertEquals(LibLoadResult.SUCCESS, LibraryLoader.loadLibrary("deltopiaui"));
			assertFalse(Files.exists(extracted));
		}
		finally {
			// Clears the property and removes the bundle so that later tests start without them.
			System.clearProperty(CACHE_DIR);
			host.uninstall();
		}
	}

	@Test
	void failureCallsTheHandler() {
		AtomicInteger calls = new AtomicInteger();
		// The handler only counts calls, so exactly one failed load must give exactly one call.
		LibraryLoader.setLoadFailureHandler(calls::incrementAndGet);
		try {
			assertEquals(LibLoadResult.FAILURE, LibraryLoader.loadLibrary("nvxmissing"));
			assertEquals(1, calls.get());
			// A handler that throws must not escape loadLibrary; the result is still FAILURE.
			LibraryLoader.setLoadFailureHandler(() -> {
				throw new IllegalStateException();
			});
			assertEquals(LibLoadResult.FAILURE, LibraryLoader.loadLibrary("nvxmissing"));
		}
		finally {
			// Removes the handler for later tests.
			LibraryLoader.setLoadFailureHandler(null);
		}
	}

}
