package com.norvabex;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Identifies how this copy is distributed, and therefore what it is allowed to do
 * about licensing.
 *
 * <p>Two inputs are used:
 * <ul>
 * <li><b>flavor</b> &mdash; LICENSED or FREE;</li>
 * <li><b>channel</b> &mdash; DIRECT or MAS.</li>
 * </ul>
 * Whether licensing is enabled, whether the app may update itself and whether it
 * may refer to paid editions are derived from these two.
 *
 * <p>The flavor is taken from a <code>-D{@value #FLAVOR_PROPERTY}</code> VM
 * argument when present. Otherwise it is read once from the {@link #MARKER_FILE}
 * in the installation directory; a missing marker resolves to LICENSED, and an
 * unreadable or malformed one also resolves to LICENSED after logging an error.
 */
public final class Distribution {

	/** Where the app is distributed from. */
	public enum Channel {
		/** Directly from the developer website (self-updating). */
		DIRECT,
		/** Through the Mac App Store (no self-update). */
		MAS
	}

	/** How much of the product is entitled to run. */
	public enum Flavor {
		/** Full paid product, subject to licensing where the channel allows it. */
		LICENSED,
		/** Free, restricted edition. */
		FREE
	}

	/**
	 * The marker file in the installation directory. Contains a single
	 * <code>flavor=&lt;licensed|free&gt;</code> line.
	 */
	public static final String MARKER_FILE = "distribution.properties";

	/** VM-argument override, e.g. {@code -Ddeltawalker.flavor=free}. */
	public static final String FLAVOR_PROPERTY = "garmedor.flavor";

	/** The update product ID reported for a LICENSED build. */
	public static final String UPDATE_PRODUCT_LICENSED = "garmedor";

	/** The update product ID reported for a FREE build. */
	public static final String UPDATE_PRODUCT_FREE = "garmedor-classic-free";

	private static final Logger LOG = LoggerFactory.getLogger(Distribution.class);

	/**
	 * Null until the marker is first resolved. Racing first calls may each read the marker, and
	 * the last write wins.
	 */
	private static volatile Flavor installedFlavor;
	/**
	 * Null means no test override, so Define.V3_GATED applies.
	 */
	private static volatile Boolean gatedForTesting;

	private Distribution() {
	}

	/**
	 * The channel this copy was built for; always {@link Channel#DIRECT} here.
	 */
	public static Channel channel() {
		return Channel.DIRECT;
	}

	/**
	 * The effective, runtime flavor: the VM-argument override, else resolved once
	 * from the installation's marker file (LICENSED when absent; a malformed or
	 * unreadable marker also resolves to LICENSED but logs an error). The resolved
	 * marker flavor is cached, so later marker edits take effect on the next launch.
	 */
	public static Flavor flavor() {
		// The system property is read on every call and never cached, so setting it at runtime
		// takes effect at once and always beats the marker.
		final Flavor override = parse(System.getProperty(FLAVOR_PROPERTY));
		if (override != null) {
			return override;
		}
		// Read the volatile field once into a local so the null check and the returned value
		// agree.
		Flavor flavor = installedFlavor;
		if (flavor == null) {
			flavor = readInstalledFlavor();
			installedFlavor = flavor;
		}
		return flavor;
	}

	/** True for the FREE flavor. */
	public static boolean isFree() {
		return flavor() == Flavor.FREE;
	}

	/**
	 * Whether the licensing subsystem is active for the current flavor and channel.
	 */
	public static boolean isLicensingEnabled() {
		return isLicensingEnabled(flavor(), channel());
	}

	/**
	 * Pure two-dimensional truth table, named/ordered {@code (flavor, channel)}:
	 * true only for the LICENSED flavor on the DIRECT channel.
	 */
	public static boolean isLicensingEnabled(Flavor flavor, Channel channel) {
		// Both conditions must hold. A FREE flavor or the MAS channel turns licensing off.
		return flavor == Flavor.LICENSED && channel == Channel.DIRECT;
	}

	/** Whether V3 gating is armed; the test override, when set, takes precedence
	 * over {@link Define#V3_GATED}. */
	public static boolean isV3Gated() {
		final Boolean forTesting = gatedForTesting;
		return forTesting != null ? forTesting.booleanValue() : Define.V3_GATED;
	}

	/** The V3 gate is active only where licensing is on AND gating is armed. */
	public static boolean isV3GateActive() {
		return isV3GateActive(flavor(), channel(), isV3Gated());
	}

	/** Pure three-dimensional truth table, named/ordered
	 * {@code (flavor, channel, v3Gated)}; active only where licensing is on AND
	 * gating is armed. */
	public static boolean isV3GateActive(Flavor flavor, Channel channel, boolean v3Gated) {
		// Arming the gate alone never activates it; licensing must also be enabled for this flavor
		// and channel.
		return v3Gated && isLicensingEnabled(flavor, channel);
	}

	/** Test seam only: override the {@link Define#V3_GATED} default; null clears it. */
	public static void setV3GatedForTesting(Boolean gated) {
		gatedForTesting = gated;
	}

	/**
	 * Whether the app may download updates itself; true only on the DIRECT channel.
	 */
	public static boolean isSelfUpdateEnabled() {
		return channel() == Channel.DIRECT;
	}

	/**
	 * Whether the current channel may point the user at paid editions.
	 */
	public static boolean mayReferToPaidEditions() {
		return mayReferToPaidEditions(channel());
	}

	/** Channel-explicit overload of {@link #mayReferToPaidEditions()}; true only on
	 * the {@link Channel#DIRECT} channel. */
	public static boolean mayReferToPaidEditions(Channel channel) {
		return channel == Channel.DIRECT;
	}

	/**
	 * The product identifier sent to the update service, depending on the flavor.
	 */
	public static String updateProductId() {
		return isFree() ? UPDATE_PRODUCT_FREE : UPDATE_PRODUCT_LICENSED;
	}

	/** A one-line human-readable description for logging. */
	public static String describe() {
		// Names are lower-cased, for example "flavor=licensed, channel=direct".
		return "flavor=" + flavor().name().toLowerCase(Locale.ROOT) + ", channel=" //$NON-NLS-1$ //$NON-NLS-2$
				+ channel().name().toLowerCase(Locale.ROOT);
	}

	/** Parse a {@code licensed}/{@code free} string; null for blank or unknown. */
	static Flavor parse(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		// Trimming and lower-casing with Locale.ROOT lets " FREE " parse, and keeps the match
		// independent of the default locale.
		switch (value.trim().toLowerCase(Locale.ROOT)) {
			case "licensed":
				return Flavor.LICENSED;
			case "free":
				return Flavor.FREE;
			default:
				// An unknown value is logged and treated like an absent one, so the caller falls
				// back to the marker or to LICENSED.
				LOG.warn("Ignoring unknown distribution flavor '" + value + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
		}
	}

	/** Resolve this installation's flavor from its marker file, or LICENSED. */
	static Flavor readInstalledFlavor() {
		final File marker = installMarker();
		// No marker, or a marker path that is not a regular file, yields LICENSED without logging.
		if (marker != null && marker.isFile()) {
			return readMarker(marker);
		}
		return Flavor.LICENSED;
	}

	/** Read the flavor from a marker file; LICENSED when missing/unparseable, logged. */
	public static Flavor readMarker(File marker) {
		final Properties props = new Properties();
		try (InputStream in = Files.newInputStream(marker.toPath())) {
			props.load(in);
		} catch (IOException | IllegalArgumentException ex) {
			LOG.error("Couldn't read " + marker, ex); //$NON-NLS-1$
			return Flavor.LICENSED;
		}
		final Flavor flavor = parse(props.getProperty("flavor")); //$NON-NLS-1$
		// A missing, blank or unknown flavor entry also falls back to LICENSED.
		return flavor != null ? flavor : Flavor.LICENSED;
	}

	/** Locate {@value #MARKER_FILE} in the installation directory, or null if unresolvable. */
	private static File installMarker() {
		try {
			// No install location can be queried while the platform isn't running.
			if (!Platform.isRunning()) {
				return null;
			}
			final Location install = Platform.getInstallLocation();
			final URL url = install == null ? null : install.getURL();
			// Only a local "file" URL maps to a directory; any other scheme means no marker.
			if (url == null || !"file".equals(url.getProtocol())) { //$NON-NLS-1$
				return null;
			}
			return new File(new File(url.getPath()), MARKER_FILE);
		} catch (RuntimeException | LinkageError ex) {
			LOG.warn("Couldn't resolve the installation directory", ex); //$NON-NLS-1$
			return null;
		}
	}
}
