/*
 * Immutable value holding a module id and version together with the OS family, architecture and
 * version. The constructor rejects an empty id and any null part through Checker. getCurrent
 * builds the instance for the running process: the version comes from the Eclipse product's
 * defining bundle, the OS family from Platform.getOS when the platform is running or else from
 * "os.name", the architecture from "os.arch", and the OS version from "os.version". The id itself
 * comes from Distribution.updateProductId rather than from the product.
 */
package com.norvabex.util;

import com.norvabex.Distribution;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/** Contains the id and version of a module and further infos.
 * Immutable class. */
public final class ModuleInfo {

	private static final Logger LOG = LoggerFactory.getLogger(ModuleInfo.class);

	private final String moduleId;
	private final Version moduleVersion;

	private final OsFamily osFamily;
	private final Architecture osArch;
	private final Version osVersion;

	public ModuleInfo(String moduleId, Version moduleVersion, OsFamily osFamily, Architecture osArch, Version osVersion) {
		super();
		this.moduleId = Checker.notEmpty(moduleId, "moduleId");
		this.moduleVersion = Checker.notNull(moduleVersion, "moduleVersion");

		this.osFamily = Checker.notNull(osFamily, "osFamily");
		this.osArch = Checker.notNull(osArch, "osArch");
		this.osVersion = Checker.notNull(osVersion, "osVersion");
	}

	public final String getModuleId() {
		return moduleId;
	}

	public final Version getModuleVersion() {
		return moduleVersion;
	}

	public final OsFamily getOsFamily() {
		return osFamily;
	}

	public final Architecture getOsArch() {
		return osArch;
	}

	public final Version getOsVersion() {
		return osVersion;
	}

	@Override
	public String toString() {
		return "id=" + moduleId + ", version=" + moduleVersion
				+ ", OS: " + osFamily + ", " + osArch + ", " + osVersion;
	}

	public static final ModuleInfo getCurrent() {
		// Get product id and version
		IProduct product = Platform.getProduct();
		Bundle bundle = product != null ? product.getDefiningBundle() : null;
		// Falls back to the empty version when there is no product or no defining bundle, so the
		// constructor's notNull check still passes.
		Version version = bundle != null ? bundle.getVersion() : Version.emptyVersion;

		// OS info
		OsFamily osFamily = OsFamily.decodeNotStrict(Platform.isRunning() ? Platform.getOS() : System.getProperty("os.name"));
		Architecture osArch = Architecture.decodeNotStrict(System.getProperty("os.arch"));
		String strVersion = System.getProperty("os.version");
		Version osVersion = null;
		try {
			// OSGi parsing rejects strings whose micro part is not numeric, such as
			// "5.15.0-91-generic"; these are logged and replaced by the empty version below.
			osVersion = Version.parseVersion(strVersion);
		} catch (Exception e) {
			LOG.warn("Invalid OS version: " + strVersion + ": " + e);
		}
		if (osVersion == null)
			osVersion = Version.emptyVersion;

		return new ModuleInfo(Distribution.updateProductId(), version, osFamily, osArch, osVersion);
	}

}
