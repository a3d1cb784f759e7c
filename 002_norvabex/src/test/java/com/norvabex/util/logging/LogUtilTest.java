/*
 * With the platform started, checks that LogUtil sets up java.util.logging in the platform
 * instance folder: the config file it writes, the console and file handlers, and that the file
 * captures normal logs, Eclipse log entries and uncaught exceptions. It also checks the log file
 * name rule, the listing and clearing of log files, and loading a custom config. The global
 * logging state these tests change is put back after all tests.
 */
package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.test.EclipsePlatform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EclipsePlatform.class)
class LogUtilTest {

	/**
	 * Captured when the class loads, before any test installs its own handler, so restore can put
	 * it back.
	 */
	private static final Thread.UncaughtExceptionHandler DEFAULT = Thread.getDefaultUncaughtExceptionHandler();
	private static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("");

	@AfterAll
	static void restore() throws Exception {
		// Rereads the JVM's logging configuration, which replaces the handlers and levels the
		// tests set up.
		LogManager.getLogManager().readConfiguration();
		Thread.setDefaultUncaughtExceptionHandler(DEFAULT);
	}

	@Test
	void setupLoggingInTheInstanceLocation() throws Exception {
		// start() returns the platform root, and osgi.instance.area points at its "instance"
		// folder, where the logs must go.
		File dir = EclipsePlatform.start().resolve("instance").toFile();
		LogUtil.setupLogging();
		assertEquals(dir, LogUtil.getLogDirectory());
		assertTrue(Files.readString(LogUtil.configFile().toPath()).contains("\n.level=WARNING\n"));
		Handler[] handlers = ROOT.getHandlers();
		assertEquals("ConsoleHandler SEVERE, FileHandler INFO", String.join(", ", Arrays.stream(handlers)
				.map(h -> h.getClass().getSimpleName() + " " + h.getLevel()).toList()));
		// Both handlers share one SimpleFormatter instance.
		assertTrue(handlers[0].getFormatter() instanceof SimpleFormatter && handlers[1].getFormatter() == handlers[0].getFormatter());
		assertEquals("UTF-8", handlers[1].getEncoding());

		LoggerFactory.getLogger(LogUtilTest.class).warn("grüße");
		Platform.getLog(Platform.getBundle("com.norvabex")).log(new Status(IStatus.WARNING, "test", "from eclipse"));
		// An exception this thread does not catch must reach the log file as an ERR line.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("lost");
		}, "thrower");
		thread.start();
		// Waiting for the thread ensures its exception record is written before the file is read.
		thread.join(5000);
		// The Eclipse log file is created by hand so that getLogFiles has both files to report.
		File log = new File(dir, "dw.log.0"), eclipseLog = new File(dir, LogUtil.ECLIPSE_LOG_FILE_SEGMENT);
		eclipseLog.getParentFile().mkdirs();
		eclipseLog.createNewFile();
		String text = Files.readString(log.toPath(), StandardCharsets.UTF_8);
		// Reading as UTF-8 checks that "grüße" survives the file handler's encoding; [\d+] is the
		// thread id.
		assertTrue(text.matches("(?s).* WARN LogUtilTest +\\[\\d+\\]: grüße\n.*"), text);
		assertTrue(text.matches("(?s).* WARN eclipse +\\[\\d+\\]: org.eclipse.core.runtime: from eclipse\n.*"), text);
		assertTrue(text.contains("ERR  eclipse "), text);
		assertTrue(text.contains(": Unhandled exception in thread Thread[thrower,"), text);
		assertTrue(text.contains("java.lang.IllegalStateException: lost"), text);
		assertEquals(Set.of(log, eclipseLog), LogUtil.getLogFiles());

		// After clearing, the returned set is empty, the Eclipse log file is gone, and dw.log.0
		// remains but is truncated to zero bytes.
		assertEquals(Set.of(), LogUtil.clearLogFiles());
		assertEquals(Set.of(log), LogUtil.getLogFiles());
		assertEquals(0, log.length());
	}

	@Test
	void logFileNamesAndCustomConfiguration() throws Exception {
		// Accepted: "dw.log", with or without a numeric suffix; the lock file, other prefixes and
		// null are rejected.
		assertTrue(LogUtil.isLogFileName("dw.log") && LogUtil.isLogFileName("dw.log.1"));
		assertFalse(LogUtil.isLogFileName("dw.log.lck") || LogUtil.isLogFileName("xdw.log") || LogUtil.isLogFileName(null));

		// The logger exists before the config is loaded, so the test shows that loading applies
		// levels to loggers already made; the local variable keeps it strongly referenced.
		java.util.logging.Logger child = java.util.logging.Logger.getLogger("test.fix.child");
		EclipsePlatform.start();
		File config = LogUtil.configFile();
		Files.writeString(config.toPath(), ".level=INFO\ntest.fix.level=FINE\ncom.norvabex.util.logging.ConsoleHandler.level=OFF\n");
		try {
			assertTrue(LogUtil.loadConfiguration());
			assertEquals(Level.INFO, ROOT.getLevel());
			// The handler level is set through its class-name key; the first root handler is the
			// console one.
			assertEquals(Level.OFF, ROOT.getHandlers()[0].getLevel());
			assertTrue(child.isLoggable(Level.FINE));
		} finally {
			// Deleted in finally so no later setup reads this custom config.
			config.delete();
		}
	}

}
