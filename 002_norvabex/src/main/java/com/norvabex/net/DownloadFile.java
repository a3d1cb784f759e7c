/*
 * Holds one immutable description of a downloadable build: which module, version and platform it
 * is for, plus its dates, URLs, hash, notes and force flag. fromProto decodes an instance from a
 * JSON object, and the constructor passes each required field through Checker. compareTo defines
 * the ordering and equals delegates to it, while hashCode uses the same five key fields. Equality
 * therefore ignores the name, dates, URLs, hash, notes and flag. isForModuleUpdate matches an
 * entry against an installed module, and constructDownloadPath chooses where a download is saved.
 */
package com.norvabex.net;

import com.norvabex.StringUtil;
import com.norvabex.util.Architecture;
import com.norvabex.util.Checker;
import com.norvabex.util.DateFormatUtil;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.OsFamily;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.osgi.framework.Version;

/**
 * Information for each downloadable file. The natural sort order is by module id, OS family and architecture, then by
 * minimum OS version and file version, both descending.
 */
public final class DownloadFile implements Comparable<DownloadFile> {

	private final String moduleId;
	private final String moduleName;
	private final Version fileVersion;
	private final OsFamily osFamily;
	private final Architecture osArch;
	private final Version minOsVersion;
	private final Date buildDate;
	private final Date publishDate;
	private final URL downloadUrl;
	private final URL changesUrl;
	private final String fileHash;
	private final String notes;
	private final boolean forceUpdate;

	public DownloadFile(final String moduleId, final String moduleName, final Version fileVersion,
			final OsFamily osFamily, final Architecture osArch, final Version minOsVersion, final Date buildDate,
			final Date publishDate, final URL downloadUrl, final URL changesUrl, final String fileHash,
			final String notes, final boolean forceUpdate) throws NullPointerException, IllegalArgumentException {
		this.moduleId = Checker.notEmpty(moduleId, "moduleId");
		this.moduleName = Checker.notEmpty(moduleName, "moduleName");
		this.fileVersion = Checker.notNull(fileVersion, "fileVersion");
		this.osFamily = Checker.notNull(osFamily, "osFamily");
		this.osArch = Checker.notNull(osArch, "osArch");
		this.minOsVersion = Checker.notNull(minOsVersion, "minOsVersion");
		this.buildDate = Checker.notNull(buildDate, "buildDate");
		this.publishDate = Checker.notNull(publishDate, "publishDate");
		this.downloadUrl = Checker.notNull(downloadUrl, "downloadUrl");
		this.changesUrl = Checker.notNull(changesUrl, "changesUrl");
		// fileHash is stored without any check and may be null. notes goes through
		// StringUtil.makeSafe instead of a Checker call.
		this.fileHash = fileHash;
		this.notes = StringUtil.makeSafe(notes);
		this.forceUpdate = forceUpdate;
	}

	public final String getModuleId() {
		return moduleId;
	}

	public final String getModuleName() {
		return moduleName;
	}

	public final Version getFileVersion() {
		return fileVersion;
	}

	public final OsFamily getOsFamily() {
		return osFamily;
	}

	public final Architecture getOsArch() {
		return osArch;
	}

	public final Version getMinOsVersion() {
		return minOsVersion;
	}

	public final Date getBuildDate() {
		return buildDate;
	}

	public final Date getPublishDate() {
		return publishDate;
	}

	public final URL getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * Builds the local file name from the last path segment of the download URL.
	 * 
	 * @return the trimmed file name of the download URL, or the module name if that is empty.
	 */
	public final String constructDownloadFileName() {
		// Example: a URL path of /dl/app-1.2.zip gives app-1.2.zip. A path ending in a slash, such
		// as /dl/, gives an empty name, so moduleName is used instead.
		String name = StringUtil.makeSafe(FilenameUtils.getName(downloadUrl.getPath()));
		name = name.trim();
		if (name.isEmpty()) {
			name = moduleName;
		}
		return name;
	}

	public final Path constructDownloadPath() throws NotDirectoryException {
		// save to the user.home/Downloads directory, falling back to user.home
		Path userHome = Paths.get(System.getProperty("user.home"));
		Path dir = userHome.resolve("Downloads");
		if (!Files.isDirectory(dir)) {
			dir = userHome;
			if (!Files.isDirectory(dir)) {
				throw new NotDirectoryException("Cannot find directory to save");
			}
		}
		// The name is not checked against existing files, so the returned path may point at a file
		// that is already there.
		String name = constructDownloadFileName();
		return dir.resolve(name);
	}

	public final URL getChangesUrl() {
		return changesUrl;
	}

	public final String getFileHash() {
		return fileHash;
	}

	public final String getNotes() {
		return notes;
	}

	public final boolean isForceUpdate() {
		return forceUpdate;
	}

	@Override
	public String toString() {
		return "moduleId='" + moduleId + "', moduleName=" + moduleName + ", fileVersion=" + fileVersion + ", osFamily="
				+ osFamily + ", osArch=" + osArch + ", minOsVersion=" + minOsVersion + ", buildDate=" + buildDate
				+ ", publishDate=" + publishDate + ", downloadUrl=" + downloadUrl + ", changesUrl=" + changesUrl
				+ ", fileHash=" + fileHash + ", notes='" + notes + "', forceUpdate=" + forceUpdate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		// Equality follows compareTo. Two entries with the same module id, OS family,
		// architecture, minimum OS version and file version are equal even when their URLs, dates
		// or notes differ.
		if (compareTo((DownloadFile)o) == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that compareTo compares, so objects that are equal under
		// equals get the same hash.
		return Objects.hash(moduleId, fileVersion, osFamily, osArch, minOsVersion);
	}

	@Override
	public int compareTo(DownloadFile o2) {
		Checker.notNull(o2, "o2");
		// Fields are compared in order, and each later field is consulted only when all earlier
		// ones are equal.
		int res = moduleId.compareTo(o2.getModuleId());
		if (res == 0) {
			res = osFamily.compareTo(o2.getOsFamily());
			if (res == 0) {
				res = osArch.compareTo(o2.getOsArch());
				if (res == 0) {
					// version numbers sort DESC
					res = -minOsVersion.compareTo(o2.getMinOsVersion());
					// Example: minimum OS versions 10.0.0 and 9.0.0 compare as positive, which is
					// negated to negative, so the entry needing 10.0.0 sorts first. File versions
					// break ties the same way, newest first.
					if (res == 0) {
						res = -fileVersion.compareTo(o2.getFileVersion());
					}
				}
			}
		}
		return res;
	}

	/**
	 * Check if this download file is an update for the given module: same module id, OS family and architecture, a
	 * newer file version and a minimum OS version not above the module's OS version.
	 */
	public final boolean isForModuleUpdate(ModuleInfo moduleInfo) {
		Checker.notNull(moduleInfo, "moduleInfo");
		// Example: a file at 1.3.0 that needs OS 10.0.0 matches a module at 1.2.0 on OS 10.0.0,
		// since 1.3.0 is newer and 10.0.0 is not above 10.0.0. A module already at 1.3.0 does not
		// match.
		if (moduleId.equals(moduleInfo.getModuleId()) && fileVersion.compareTo(moduleInfo.getModuleVersion()) > 0
				&& osFamily.equals(moduleInfo.getOsFamily()) && osArch.equals(moduleInfo.getOsArch())
				&& minOsVersion.compareTo(moduleInfo.getOsVersion()) <= 0) {
			return true;
		}
		return false;
	}

	static final DownloadFile fromProto(JsonObject root) throws DecodeException {
		try {
			// A missing required key makes get return null, so getAsString throws a
			// NullPointerException. That, and any wrong-type or parse failure, lands in the catch
			// below.
			String moduleId = root.get("moduleId").getAsString();
			String moduleName = root.get("moduleName").getAsString();
			Version fileVersion = Version.parseVersion(root.get("fileVersion").getAsString());
			OsFamily osFamily = OsFamily.decodeStrict(root.get("osFamily").getAsString());
			Architecture osArch = Architecture.decodeStrict(root.get("osArch").getAsString());
			Version minOsVersion = Version.parseVersion(root.get("minOsVersion").getAsString());
			Date buildDate = DateFormatUtil.parseISO8601(root.get("buildDate").getAsString());
			Date publishDate = DateFormatUtil.parseISO8601(root.get("publishDate").getAsString());
			URL downloadUrl = new URL(root.get("downloadUrl").getAsString());
			URL changesUrl = new URL(root.get("changesUrl").getAsString());
			String fileHash = root.get("fileHash").getAsString();

			// scan for optional values
			String noteStr = null;
			// notes is optional: any JSON primitive, including a number or boolean, is read in its
			// string form. An array, an object, a JSON null or an absent key leaves it null.
			if (root.has("notes") && !root.get("notes").isJsonNull() && root.get("notes").isJsonPrimitive()) {
				noteStr = root.get("notes").getAsString();
			}
			boolean forceUpdate = false;
			if (root.has("forceUpdate") && !root.get("forceUpdate").isJsonNull()
					&& root.get("forceUpdate").isJsonPrimitive()) {
				JsonPrimitive fp = root.get("forceUpdate").getAsJsonPrimitive();
				// Only a JSON boolean counts; a string such as "true", or a number, leaves
				// forceUpdate false.
				if (fp.isBoolean()) {
					forceUpdate = fp.getAsBoolean();
				}
			}

			// The constructor's validation failures are declared as NullPointerException and
			// IllegalArgumentException, both RuntimeExceptions, so they are also reported as
			// DecodeException, with the whole JSON object in the message.
			return new DownloadFile(moduleId, moduleName, fileVersion, osFamily, osArch, minOsVersion, buildDate,
					publishDate, downloadUrl, changesUrl, fileHash, noteStr, forceUpdate);
		} catch (MalformedURLException | ParseException | RuntimeException | Error e) {
			// invalid input
			throw new DecodeException("Invalid JSON " + root, e);
		}
	}

}
