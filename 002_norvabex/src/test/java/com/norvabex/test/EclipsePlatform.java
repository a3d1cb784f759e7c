package com.norvabex.test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * The host's part: starts the real Equinox platform in this JVM with the Eclipse bundles of the
 * class path, the com.norvabex bundle and a minimal product bundle. As a JUnit extension it starts
 * the platform once and stops it after all tests.
 */
public final class EclipsePlatform implements BeforeAllCallback, AutoCloseable {

	public static final String PRODUCT_ID = "test.product.garmedor";

	/** Started at once: the class path loads their classes, so lazy activation never happens. */
	private static final Set<String> AUTO_START = Set.of("org.eclipse.core.runtime", "org.eclipse.equinox.common",
			"org.eclipse.equinox.registry", "org.eclipse.equinox.app", "org.eclipse.equinox.preferences",
			"org.eclipse.equinox.security", "com.norvabex");

	/** The symbolic names of the bundles on the class path, by their URI. */
	private static final Map<String, String> CLASS_PATH_BUNDLES = new HashMap<>();

	private static Path root;

	/** Starts the platform unless it runs; started, it answers its temporary root folder. */
	public static synchronized Path start() throws Exception {
		if (root != null)
			return root;
		root = Files.createTempDirectory("platform");
		StringBuilder bundles = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = symbolicName(new File(entry));
			if (name == null || name.equals("org.eclipse.osgi") || name.startsWith("org.eclipse.swt"))
				continue;
			CLASS_PATH_BUNDLES.put(new File(entry).toURI().toString(), name);
			boolean autoStart = AUTO_START.contains(name);
			bundles.append(bundles.length() > 0 ? "," : "").append("reference:")
					.append(new File(entry).toURI()).append(autoStart ? "@start" : "");
		}
		bundles.append(",reference:").append(productBundle().toUri());
		Map<String, String> props = new HashMap<>();
		props.put("osgi.bundles", bundles.toString());
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.parentClassloader", "app");
		props.put("osgi.instance.area", root.resolve("instance").toUri().toString());
		props.put("osgi.install.area", root.resolve("install").toUri().toString());
		props.put("osgi.configuration.area", root.resolve("configuration").toUri().toString());
		props.put("eclipse.product", PRODUCT_ID);
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(props);
		EclipseStarter.startup(new String[0], null);
		// Those whose activator asks for its own bundle can start once the system context is set.
		for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles()) {
			if (AUTO_START.contains(bundle.getSymbolicName()) && bundle.getState() != Bundle.ACTIVE)
				bundle.start();
		}
		return root;
	}

	public static synchronized void stop() throws Exception {
		if (root != null) {
			EclipseStarter.shutdown();
			try (Stream<Path> paths = Files.walk(root)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			root = null;
		}
	}

	private static String symbolicName(File entry) throws IOException {
		Manifest manifest = null;
		if (entry.isDirectory()) {
			File file = new File(entry, "META-INF/MANIFEST.MF");
			if (file.isFile()) {
				try (var in = Files.newInputStream(file.toPath())) {
					manifest = new Manifest(in);
				}
			}
		}
		else if (entry.isFile()) {
			try (JarFile jar = new JarFile(entry)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		if (name == null || !(name.startsWith("org.eclipse.") || name.startsWith("org.osgi.") || name.startsWith("com.norvabex")))
			return null;
		return name.split(";")[0].trim();
	}

	/** A bundle that declares the product "GarmeDor". */
	private static Path productBundle() throws IOException {
		Path dir = root.resolve("product");
		Files.createDirectories(dir.resolve("META-INF"));
		Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: test.product;singleton:=true\nBundle-Version: 2.5.1\n"
				+ "Require-Bundle: org.eclipse.core.runtime\n", StandardCharsets.UTF_8);
		Files.writeString(dir.resolve("plugin.xml"), "<?xml version=\"1.0\"?>\n<plugin>\n"
				+ "<extension id=\"garmedor\" point=\"org.eclipse.core.runtime.products\">\n"
				+ "<product application=\"org.eclipse.ant.core.antRunner\" name=\"GarmeDor\"/>\n"
				+ "</extension>\n</plugin>\n", StandardCharsets.UTF_8);
		return dir;
	}

	/**
	 * Tells which installed bundle a class of the class path belongs to, as the classes run from
	 * the application class loader; registered in META-INF/services.
	 */
	public static final class BundleOfClass implements FrameworkUtilHelper {

		@Override
		public Optional<Bundle> getBundle(Class<?> clazz) {
			BundleContext context = EclipseStarter.getSystemBundleContext();
			CodeSource source = clazz.getProtectionDomain().getCodeSource();
			String name = source == null ? null : CLASS_PATH_BUNDLES.get(source.getLocation().toString());
			if (context == null || name == null)
				return Optional.empty();
			return Arrays.stream(context.getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst();
		}

	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		start();
		context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(EclipsePlatform.class,
				key -> this);
	}

	@Override
	public void close() throws Exception {
		stop();
	}

}
