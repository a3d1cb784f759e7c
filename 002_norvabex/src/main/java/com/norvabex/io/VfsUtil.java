/*
 * Holds scheme names and their suffixed forms, and classifies URI strings as remote, archive or
 * composite by scheme or extension. The archive and remote patterns ignore case. The
 * archive-scheme check is anchored at the start of the string, while the remote-scheme check
 * matches anywhere. hasVfsScheme combines the two scheme checks, and isVfsUri also accepts a URI
 * whose extension, as FileUtil.getExtension finds it, is an archive type.
 */
package com.norvabex.io;

import com.norvabex.StringUtil;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VfsUtil {

	public static final String _COLON = ":";

	public static final String _SCHEMA_SUFFIX = "://";

	public static final String BZ2 = "bz2";

	public static final Set<String> CLOUD_SCHEMES = Set.of("google", "dropbox");

	public static final String DROPBOX = "dropbox";

	public static final String DROPBOX_ = DROPBOX + _SCHEMA_SUFFIX;

	public static final String EAR = "ear";

	public static final String FILE = "file";

	public static final String FILE_ = FILE + _SCHEMA_SUFFIX;

	public static final String FTP = "ftp";

	public static final String FTP_ = FTP + _SCHEMA_SUFFIX;

	public static final String FTPS = "ftps";

	public static final String FTPS_ = FTPS + _SCHEMA_SUFFIX;

	public static final String GOOGLE = "google";

	public static final String GOOGLE_ = GOOGLE + _SCHEMA_SUFFIX;

	public static final String GZ = "gz";

	public static final String HTTP = "http";

	public static final String HTTP_ = HTTP + _SCHEMA_SUFFIX;

	public static final String HTTPS = "https";

	public static final String HTTPS_ = HTTPS + _SCHEMA_SUFFIX;

	public static final String JAR = "jar";

	/**
	 * Used with matches(), so an extension must equal one alternative in full, ignoring case: ZIP
	 * passes, zipx fails.
	 */
	static Pattern ptnArchiveExtension = Pattern.compile(
			"(\\Qzip\\E)|(\\Qjar\\E)|(\\Qear\\E)|(\\Qwar\\E)|(\\Qtar\\E)|" +
			"(\\Qgz\\E)|(\\Qtgz\\E)|(\\Qbz2\\E)|(\\Qtbz2\\E)",
			Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	static Pattern ptnArchiveScheme = Pattern.compile(
			"(\\Qzip:\\E)|(\\Qjar:\\E)|(\\Qear:\\E)|(\\Qwar:\\E)|(\\Qtar:\\E)|" +
			"(\\Qgz:\\E)|(\\Qtgz:\\E)|(\\Qbz2:\\E)|(\\Qtbz2:\\E)",
			Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	static Pattern ptnRemoteScheme = Pattern.compile(
			"(\\Qftp://\\E)|(\\Qftps://\\E)|(\\Qsftp://\\E)|" +
			"(\\Qhttp://\\E)|(\\Qhttps://\\E)|" +
			"(\\Qwebdav://\\E)|(\\Qwebdavs://\\E)|" +
			"(\\Qsmb://\\E)|(\\Qdropbox://\\E)|(\\Qgoogle://\\E)",
			Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	public static char[] RESERVED_CHARS = {';', '/', '?', ':', '@', '&', '=', '+', '$', ',', '[', ']'};

	public static final String SFTP = "sftp";

	public static final String SFTP_ = SFTP + _SCHEMA_SUFFIX;

	public static final String SMB = "smb";

	public static final String SMB_ = SMB + _SCHEMA_SUFFIX;

	public static final String TAR = "tar";

	public static final String TAR_ = TAR + _SCHEMA_SUFFIX;

	public static final String TAR__ = TAR + _COLON;

	public static final String TBZ2 = "tbz2";

	public static final String TBZ2_ = TBZ2 + _SCHEMA_SUFFIX;

	public static final String TBZ2__ = TBZ2 + _COLON;

	public static final String TGZ = "tgz";

	public static final String WAR = "war";

	public static final String WEBDAV = "webdav";

	public static final String WEBDAV_ = WEBDAV + _SCHEMA_SUFFIX;

	public static final String WEBDAVS = "webdavs";

	public static final String WEBDAVS_ = WEBDAVS + _SCHEMA_SUFFIX;

	public static final String ZIP = "zip";

	/**
	 * Returns default port number for given scheme.
	 * 
	 * @param scheme
	 *          Scheme.
	 * @param explicit
	 *          <code>true</code> for explicit mode (used by FTPS).
	 * @return Default port number, or -1 for an unknown scheme.
	 */
	public static int getDefaultPort(final String scheme, final boolean explicit) {
		String schm = scheme.toLowerCase();
		if (!schm.endsWith(VfsUtil._SCHEMA_SUFFIX)) {
			schm += VfsUtil._SCHEMA_SUFFIX;
		}

		if (schm.equals(FTP_)) {
			return 21;
		}
		if (schm.equals(FTPS_)) {
			return explicit ? 21 : 990;
		}
		if (schm.equals("sftp" + _SCHEMA_SUFFIX)) {
			return 22;
		}
		if (schm.equals(HTTP_) || schm.equals("webdav" + _SCHEMA_SUFFIX)) {
			return 80;
		}
		if (schm.equals("https" + _SCHEMA_SUFFIX) || schm.equals("webdavs" + _SCHEMA_SUFFIX)) {
			return 443;
		}
		if (schm.equals("smb" + _SCHEMA_SUFFIX)) {
			return 445;
		}
		if (schm.equals("dropbox" + _SCHEMA_SUFFIX) || schm.equals("google" + _SCHEMA_SUFFIX)) {
			return 443;
		}
		return -1;
	}

	/**
	 * Extracts root name from Uri.
	 * 
	 * @param uri
	 *          Uri.
	 * @return root name.
	 */
	public static String getRootName(final StringBuilder uri) {
		final int maxlen = uri.length();
		int pos = maxlen - 1;

		// Scans back from the last character for the last '!'. The loop stops at index 0 without
		// testing it, so the next check covers a '!' at the very start.
		while (pos > 0 && uri.charAt(pos) != '!') {
			pos--;
		}
		if (pos == 0 && uri.charAt(pos) != '!') {
			pos = maxlen;
		}
		final String prefix = uri.substring(0, pos);

		// With a separator, e.g. zip:/a.zip!/x/y, the prefix zip:/a.zip is returned and the
		// builder keeps /x/y, the '!' being dropped.
		if (pos < maxlen) {
			uri.delete(0, pos + 1);
		} else {
			// no '!' separator: the whole uri is the root name
			uri.setLength(0);
		}
		return prefix;
	}

	public static String getScheme(final String uri) {
		String scheme = "";
		final int schemeEndIx = uri.indexOf(_SCHEMA_SUFFIX);
		if (schemeEndIx > -1) {
			scheme = uri.substring(0, schemeEndIx);
			int schemeIx = scheme.indexOf(':');
			scheme = schemeIx == -1 ? scheme : scheme.substring(0, schemeIx);
		}
		return scheme.toLowerCase();
	}

	public static boolean hasArchiveExtension(final String uri) {
		return isArchiveExtension(FileUtil.getExtension(uri));
	}

	public static boolean hasArchiveScheme(final String uri) {
		if (StringUtil.isEmpty(uri)) {
			return false;
		}
		final Matcher matcher = ptnArchiveScheme.matcher(uri);
		if (matcher.find()) {
			// find reports the earliest match, so a match that does not start at index 0 means
			// none starts there: tar:x passes, x/tar:y fails.
			if (matcher.start() == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static boolean hasCompositeScheme(final String uriString) {
		final String uri = uriString.replace('\\', '/');

		final int schemeEndIx = uri.indexOf(_SCHEMA_SUFFIX);
		if (schemeEndIx > -1) {
			final String scheme = uri.substring(0, schemeEndIx);
			if (scheme.indexOf(':') > -1) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasRemoteScheme(final String uri) {
		if (StringUtil.isEmpty(uri)) {
			return false;
		}
		return ptnRemoteScheme.matcher(uri).find();
	}

	public static boolean hasVfsScheme(final String uri) {
		if (!hasRemoteScheme(uri) && !hasArchiveScheme(uri)) {
			return false;
		}

		return true;
	}

	public static boolean isArchiveExtension(final String ext) {
		if (StringUtil.isEmpty(ext)) {
			return false;
		}
		return ptnArchiveExtension.matcher(ext).matches();
	}

	public static final boolean isCloudScheme(final String scheme) {
		if (StringUtil.isEmpty(scheme)) {
			throw new IllegalArgumentException("Invalid scheme: " + scheme);
		}
		// Unlike the other checks this one is case-sensitive, so Google is not a cloud scheme; an
		// empty scheme throws instead of returning false.
		return CLOUD_SCHEMES.contains(scheme);
	}

	public static boolean isVfsUri(final String uri) {
		if (!hasVfsScheme(uri) && !hasArchiveExtension(uri)) {
			return false;
		}

		return true;
	}

	private VfsUtil() {
	}

}
