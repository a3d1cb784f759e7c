/*
 * Runs a small demo of the library: it starts the platform, prints the distribution description,
 * the OS resource suffix and the JRE version, reads file info for a temp file through the IO file
 * system, and round-trips a String array through HexStringUtil. The platform is stopped in
 * finally, even when a step throws.
 */
package com.norvabex.example;

import com.norvabex.Distribution;
import com.norvabex.io.FileInfo;
import com.norvabex.io.HexStringUtil;
import com.norvabex.io.IO;
import com.norvabex.test.EclipsePlatform;
import com.norvabex.util.OS;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The library's example: the host starts the platform, then a few calls of the library run and
 * print their results.
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		EclipsePlatform.start();
		try {
			System.out.println("Distribution: " + Distribution.describe());
			System.out.println("OS resource suffix: " + OS.resourceSuffix() + ", JRE " + OS.JRE_VERSION);
			File file = File.createTempFile("example", ".txt");
			Files.writeString(file.toPath(), "Hello, platform");
			FileInfo info = IO.fileSystem().getFileInfo(file);
			System.out.println("File info: " + info);
			String hex = HexStringUtil.writeObject(new String[] { "alpha", "beta" });
			// readObject returns Object, so the result is cast back to String[]; Arrays.toString
			// prints [alpha, beta].
			System.out.println("Hex round trip: " + Arrays.toString((String[]) HexStringUtil.readObject(hex)));
			file.delete();
		}
		finally {
			EclipsePlatform.stop();
		}
		// Reached only when the body and stop did not throw; an exception skips it and leaves
		// main.
		System.exit(0);
	}

}
