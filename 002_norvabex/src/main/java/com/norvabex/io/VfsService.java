package com.norvabex.io;

import com.norvabex.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum VfsService {
	
	DROPBOX("dropbox", Msg.VfsService_scheme_dropbox), 

	FTP("ftp", Msg.VfsService_scheme_ftp),
	FTPS("ftps", Msg.VfsService_scheme_ftps), 
	
	GOOGLE("google", Msg.VfsService_scheme_googleDrive), 
	
	HTTP("http", Msg.VfsService_scheme_http),
	HTTPS("https", Msg.VfsService_scheme_https),

	SFTP("sftp", Msg.VfsService_scheme_sftp),
		
	WEBDAV("webdav", Msg.VfsService_scheme_webdav),
	WEBDAVS("webdavs", Msg.VfsService_scheme_webdavs);
	
	/**
	 * Built from GOOGLE and DROPBOX once all constants exist; cloudSchemes returns this same
	 * unmodifiable set from every constant, so callers cannot change it.
	 */
	private static final Set<String> CLOUD_SCHEMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
			GOOGLE.scheme(),
			DROPBOX.scheme()
	})));

	public static int count() {
		return VfsService.values().length;
	}

	private final String displayName;
	private final String fullScheme;
	private final String scheme;

	private VfsService(final String scheme, final String displayName) {
		this.scheme = scheme;
		this.displayName = displayName;
		// _SCHEMA_SUFFIX is a compile-time constant, so reading it during enum initialization does
		// not depend on VfsUtil being initialized.
		this.fullScheme = this.scheme + VfsUtil._SCHEMA_SUFFIX;
	}
	
	public Set<String> cloudSchemes() {
		return CLOUD_SCHEMES;
	}
	
	public String displayName() {
		return this.displayName;
	}

	public String fullScheme() {
		return this.fullScheme;
	}

	public String scheme() {
		return this.scheme;
	}
}
