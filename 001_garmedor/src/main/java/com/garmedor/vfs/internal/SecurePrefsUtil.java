/*
 * Opens an Eclipse secure storage file under the workspace instance location once, at class load,
 * set so it never prompts, and keeps its 'com.norvabex' node for reads and writes. Values read or
 * written also go into a concurrent in-memory map, so repeat reads of a key are served from
 * memory. If setup fails, the node stays null and each get or put ends in its catch block.
 */
package com.garmedor.vfs.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.security.storage.SecurePreferencesContainer;
import org.eclipse.equinox.internal.security.storage.SecurePreferencesWrapper;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;

public final class SecurePrefsUtil {
	private final static Logger LOG = LoggerFactory.getLogger(SecurePrefsUtil.class);

	private static ISecurePreferences PREF_NODE;
	private static ConcurrentMap<String, String> secrets = new ConcurrentHashMap<>();
		
	static {
		// Initialize secure storage:
		try {
			// Obtain instance location directory:
			URL secureFileUrl = Platform.getInstanceLocation().getURL();

			// Create secure file:
			File secureFile = new File(secureFileUrl.getFile(), "secure_storage");
			URL secureUrl = secureFile.toURL();

			if(LOG.isInfoEnabled()) {
				LOG.info("secure file location path: " + secureFile);
				LOG.info("secure file location: URL" + secureUrl);
			}
			
			// Open secure storage without prompting the user:
			ISecurePreferences sprefs = SecurePreferencesFactory.open(secureUrl, null);	
			// The cast expects the factory to return the Equinox wrapper; any other type throws,
			// and the catch below logs it.
			SecurePreferencesContainer sprefsContainer = ((SecurePreferencesWrapper)sprefs).getContainer();
			sprefsContainer.setOption("org.eclipse.equinox.security.storage.defaultPassword", new PBEKeySpec("MASTER_PASSWORD_PLACEHOLDER".toCharArray()));
			sprefsContainer.setOption("org.eclipse.equinox.security.storage.promptUser", false);
			
			PREF_NODE = sprefs.node("com.norvabex"); //$NON-NLS-1$
		} catch (Throwable t) {
			LOG.error("Couldn't obtain 'com.norvabex' secure preference node", t);
		}
	}

	public static String get(final String key, final String defValue) {
		try {
			String secret;
			// The first value found for a key, including a default, is cached, and later calls get
			// it whatever defValue they pass. A null result cannot be stored in the map, so
			// putIfAbsent throws and the catch returns defValue.
			if(secrets.containsKey(key)) {
				secret = secrets.get(key);
			} else {
				secret = PREF_NODE.get(key, defValue);
				secrets.putIfAbsent(key, secret);
			}
			return secret;
		} catch(Throwable t) {
			LOG.error("Couldn't get secure preference using key=\"" + key, t);
			return defValue;
		}
	}

	public static void put(final String key, final String value) {
		try {
			PREF_NODE.put(key, value, true);
			// The cache changes only after storage accepts the encrypted value, so a failed write
			// leaves the cached value as it was.
			secrets.put(key, value);
		} catch(Throwable t) {
			LOG.error("Couldn't put secure preference using key=\"" + key, t);
		}
	}

}
