/*
 * Runs inside an Eclipse platform started by the EclipsePlatform extension and exercises
 * SecurePrefsUtil end to end. It stores a value, reads it back and checks the defaults for missing
 * and null keys. It then stops and restarts the equinox security bundle so the open storage is
 * written out. Finally it checks that the secure_storage file exists under the instance location
 * and does not contain the plain value.
 */
package com.garmedor.vfs.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.test.EclipsePlatform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;

@ExtendWith(EclipsePlatform.class)
class SecurePrefsUtilTest {

	/**
	 * Searches every installed bundle by symbolic name; get() throws NoSuchElementException when
	 * none matches.
	 */
	private static Bundle bundle(String name) {
		return Arrays.stream(EclipseStarter.getSystemBundleContext().getBundles())
				.filter(b -> name.equals(b.getSymbolicName())).findFirst().get();
	}

	@Test
	void putValueIsReadBackAndStoredEncryptedUnderInstanceLocation() throws Exception {
		Path file = EclipsePlatform.start().resolve("instance/secure_storage");
		SecurePrefsUtil.put("token", "s3cret-value");
		assertEquals("s3cret-value", SecurePrefsUtil.get("token", "none"));
		// An unknown key and a null key both give the default instead of failing.
		assertEquals("none", SecurePrefsUtil.get("missing", "none"));
		assertEquals("none", SecurePrefsUtil.get(null, "none"));
		Bundle security = bundle("org.eclipse.equinox.security");
		security.stop(); // saves open storages, as at platform shutdown
		security.start();
		// The file is checked only after the bundle stop, which is when the storage is saved.
		assertTrue(Files.isRegularFile(file));
		// ISO-8859-1 maps every byte to one char, so any binary content decodes without error; the
		// plain value's absence shows it was not written as clear text.
		assertFalse(Files.readString(file, StandardCharsets.ISO_8859_1).contains("s3cret-value"));
	}

}
