/*
 * Adapts java.util.logging to the program's Logger interface. getLogger wraps the JUL logger of
 * the given name in a JulLogger. JulLogger maps debug to FINE, info to INFO, warn to WARNING and
 * error to SEVERE. Every logging call goes through one private log method, which names the real
 * caller as the record's source.
 */
package com.norvabex.util.logging;

import java.util.logging.Level;

/**
 * Creates {@link Logger}s on top of java.util.logging.
 */
public final class LoggerFactory {

   private LoggerFactory() {
   }

   public static Logger getLogger(Class<?> clazz) {
      // The class's fully qualified name becomes the logger name.
      return getLogger(clazz.getName());
   }

   public static Logger getLogger(String name) {
      // A new wrapper is made on every call, but JUL returns the same named logger each time, so
      // levels and handlers are shared.
      return new JulLogger(java.util.logging.Logger.getLogger(name));
   }

   private static final class JulLogger implements Logger {

      private final java.util.logging.Logger log;

      JulLogger(java.util.logging.Logger log) {
         this.log = log;
      }

      /** Passes the caller of the Logger method as the record's source. */
      private void log(Level level, String message, Throwable t) {
         // Testing the level first means a disabled level costs no stack capture.
         if (log.isLoggable(level)) {
            // Index 2 skips this method [0] and the public debug/info/warn/error method [1] to
            // reach their caller; an extra call layer between them would shift the index.
            StackTraceElement caller = new Throwable().getStackTrace()[2];
            // logp sets the source explicitly, since JUL's own inference would name this wrapper
            // class as the source.
            log.logp(level, caller.getClassName(), caller.getMethodName(), message, t);
         }
      }

      @Override
      public boolean isDebugEnabled() {
         // Debug maps to FINE, so FINER and FINEST are never used.
         return log.isLoggable(Level.FINE);
      }

      @Override
      public void debug(String message) {
         log(Level.FINE, message, null);
      }

      @Override
      public void debug(String message, Throwable t) {
         log(Level.FINE, message, t);
      }

      @Override
      public boolean isInfoEnabled() {
         return log.isLoggable(Level.INFO);
      }

      @Override
      public void info(String message) {
         log(Level.INFO, message, null);
      }

      @Override
      public void info(String message, Throwable t) {
         log(Level.INFO, message, t);
      }

      @Override
      public boolean isWarnEnabled() {
         return log.isLoggable(Level.WARNING);
      }

      @Override
      public void warn(String message) {
         log(Level.WARNING, message, null);
      }

      @Override
      public void warn(String message, Throwable t) {
         log(Level.WARNING, message, t);
      }

      @Override
      public boolean isErrorEnabled() {
         return log.isLoggable(Level.SEVERE);
      }

      @Override
      public void error(String message) {
         log(Level.SEVERE, message, null);
      }

      @Override
      public void error(String message, Throwable t) {
         log(Level.SEVERE, message, t);
      }

   }

}
