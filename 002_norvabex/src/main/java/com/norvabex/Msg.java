/*
 * Holds the bundle's translatable strings. NLS.initializeMessages fills each public static String
 * field from the key of the same name in the messages properties, so every field name must match a
 * key.
 */
package com.norvabex;

import org.eclipse.osgi.util.NLS;

/**
 * The bundle's messages, from messages.properties beside this class.
 */
public class Msg extends NLS {

	/**
	 * The base name without the .properties suffix, in package form, resolved by NLS.
	 */
	private static final String BUNDLE_NAME = "com.norvabex.messages"; //$NON-NLS-1$

	public static String OSHelper_mod1Key;
	public static String OSHelper_mod1KeyOSX;
	public static String VfsService_scheme_dropbox;
	public static String VfsService_scheme_ftp;
	public static String VfsService_scheme_ftps;
	public static String VfsService_scheme_googleDrive;
	public static String VfsService_scheme_http;
	public static String VfsService_scheme_https;
	public static String VfsService_scheme_sftp;
	public static String VfsService_scheme_webdav;
	public static String VfsService_scheme_webdavs;

	static {
		// Runs once on first access to the class, so the fields are filled before any code reads
		// them.
		NLS.initializeMessages(BUNDLE_NAME, Msg.class);
	}

	/**
	 * Only the static fields are used; the class is never instantiated.
	 */
	private Msg() {
	}

}
