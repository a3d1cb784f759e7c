package com.norvabex.util.logging;

import java.util.logging.Level;

/**
 * Creates {@link Logger}s on top of java.util.logging.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new JulLogger(java.util.logging.Logger.getLogger(name));
	}

	private static final class JulLogger implements Logger {

		private final java.util.logging.Logger log;

		JulLogger(java.util.logging.Logger log) {
			this.log = log;
		}

		@Override
		public boolean isDebugEnabled() {
			return log.isLoggable(Level.FINE);
		}

		@Override
		public void debug(String message) {
			log.log(Level.FINE, message);
		}

		@Override
		public void debug(String message, Throwable t) {
			log.log(Level.FINE, message, t);
		}

		@Override
		public boolean isInfoEnabled() {
			return log.isLoggable(Level.INFO);
		}

		@Override
		public void info(String message) {
			log.log(Level.INFO, message);
		}

		@Override
		public void info(String message, Throwable t) {
			log.log(Level.INFO, message, t);
		}

		@Override
		public boolean isWarnEnabled() {
			return log.isLoggable(Level.WARNING);
		}

		@Override
		public void warn(String message) {
			log.log(Level.WARNING, message);
		}

		@Override
		public void warn(String message, Throwable t) {
			log.log(Level.WARNING, message, t);
		}

		@Override
		public boolean isErrorEnabled() {
			return log.isLoggable(Level.SEVERE);
		}

		@Override
		public void error(String message) {
			log.log(Level.SEVERE, message);
		}

		@Override
		public void error(String message, Throwable t) {
			log.log(Level.SEVERE, message, t);
		}

	}

}
