/*
 * Checks EclipseIni's parse, edit and write cycle on eclipse.ini text. decodeFrom turns each
 * non-blank line into an argument, setArgument adds or replaces an argument by key, with true
 * placing it after -vmargs and false before, setMemorySizeMax rewrites -Xmx, and encodeToString or
 * encodeToFile writes the list back. The boolean to decodeFrom selects strict parsing, which
 * throws ParseException on some text that lenient parsing accepts while dropping lines.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EclipseIniTest {

	/**
	 * Uses the platform line separator, the separator the expected output of encodeToString is
	 * built with.
	 */
	private static String lines(String... lines) {
		return String.join(System.lineSeparator(), lines);
	}

	/**
	 * Full values of all arguments in order, used to compare two parses or a parse with an
	 * expected list.
	 */
	private static List<String> values(EclipseIni ini) {
		return ini.getArguments().stream().map(EclipseIni.Argument::getFullValue).collect(Collectors.toList());
	}

	@Test
	void parsesSetsAndWritesBack(@TempDir Path dir) throws Exception {
		EclipseIni ini = EclipseIni.decodeFrom(
				"-startup\nplugins/launcher.jar\n-vmargs\n-Dosgi.requiredJavaVersion=17\n-Xms256m\n-Xmx512m\n", true);
		List<EclipseIni.Argument> args = ini.getArguments();
		// Each line is one argument: index 2 is -vmargs, which stands alone, while the -D and -Xmx
		// lines after it parse as paired arguments.
		assertInstanceOf(EclipseIni.NotPairedArgument.class, args.get(2));
		assertInstanceOf(EclipseIni.PairedArgument.class, args.get(3));
		assertInstanceOf(EclipseIni.PairedArgument.class, args.get(5));

		// -showsplash lands before -vmargs, the -D value is replaced in place, and 1024 megabytes
		// turns -Xmx512m into -Xmx1024m.
		ini.setArgument(false, "-showsplash");
		ini.setArgument(true, "-Dosgi.requiredJavaVersion=21");
		ini.setMemorySizeMax(1024);
		String expected = lines("-startup", "plugins/launcher.jar", "-showsplash", "-vmargs",
				"-Dosgi.requiredJavaVersion=21", "-Xms256m", "-Xmx1024m");
		assertEquals(expected, ini.encodeToString());

		Path file = dir.resolve("eclipse.ini");
		ini.encodeToFile(file);
		// Decoding the written file yields the same argument values as the object that wrote it.
		assertEquals(values(ini), values(EclipseIni.decodeFrom(file, true)));
	}

	@Test
	void setArgumentAddsOrReplacesByKeyAndStyle() throws Exception {
		// The empty line and the spaces around launcher.jar are dropped in parsing.
		EclipseIni ini = EclipseIni.decodeFrom("-startup\n\n  launcher.jar  ", true);
		// Repeating a call adds nothing; -Dk without a value and -Dk=a are different arguments,
		// -Dk=b then replaces -Dk=a, and the repeated -XX option is kept once.
		ini.setArgument(false, "-showsplash");
		ini.setArgument(false, "-showsplash");
		ini.setArgument(true, "-Dk");
		ini.setArgument(true, "-Dk=a");
		ini.setArgument(true, "-Dk=b");
		ini.setArgument(true, "-XX:+UseG1GC");
		ini.setArgument(true, "-XX:+UseG1GC");
		assertEquals(List.of("-startup", "launcher.jar", "-showsplash", "-vmargs", "-Dk", "-Dk=b", "-XX:+UseG1GC"),
				values(ini));

		// A non-VM option given with true, a value containing a space, and a maximum of 63 are all
		// refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ini.setArgument(true, "-showsplash"));
		assertThrows(IllegalArgumentException.class, () -> ini.setArgument(true, "-Dk=a b"));
		assertThrows(IllegalArgumentException.class, () -> ini.setMemorySizeMax(63));
	}

	@Test
	void strictRejectsWhatLenientDrops() throws Exception {
		// Strict parsing rejects this text, while lenient parsing keeps the first -vmargs and the
		// spaced -Dp and drops the repeated -vmargs and foo; a trailing foo alone does not make
		// strict parsing throw.
		String text = "-vmargs\n-Xmx1g\n-vmargs\n-Dp=a b\nfoo";
		assertThrows(ParseException.class, () -> EclipseIni.decodeFrom(text, true));
		assertEquals(List.of("-vmargs", "-Xmx1g", "-Dp=a b"), values(EclipseIni.decodeFrom(text, false)));
		assertEquals(List.of("-vmargs", "-Xmx1g"), values(EclipseIni.decodeFrom("-vmargs\n-Xmx1g\nfoo", true)));
	}

}
