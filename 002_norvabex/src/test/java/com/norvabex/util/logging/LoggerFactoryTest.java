package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class LoggerFactoryTest {

	@Test
	void loggersWriteToJavaLoggingWithTheCallerAsSource() {
		try (Records records = new Records(LoggerFactoryTest.class.getName(), Level.INFO)) {
			Logger log = LoggerFactory.getLogger(LoggerFactoryTest.class);
			assertFalse(log.isDebugEnabled());
			assertTrue(log.isInfoEnabled() && log.isWarnEnabled() && log.isErrorEnabled());
			Exception ex = new Exception("x");
			log.debug("d");
			log.info("i");
			log.warn("w", ex);
			log.error("e");
			assertEquals(List.of("INFO i", "WARNING w", "SEVERE e"), records.messages());
			assertSame(ex, records.list.get(1).getThrown());
			LogRecord r = records.list.get(0);
			assertEquals(LoggerFactoryTest.class.getName(), r.getSourceClassName());
			assertEquals("loggersWriteToJavaLoggingWithTheCallerAsSource", r.getSourceMethodName());
		}
	}

}
