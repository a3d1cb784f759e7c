/*
 * Forwards Eclipse status events into a Logger. INFO and WARNING map to the matching methods, and
 * any other severity maps to error. The logged text is the plugin id plus the status message, and
 * the status exception is passed along with it.
 */
package com.norvabex.util.logging;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;

/**
 * Adopt Eclipse messages in java logger.
 */
final class HookLogListener implements ILogListener {

   /**
    * A null or empty plugin drops the prefix, and a null message leaves only the prefix, so plugin
    * "a" with no message gives "a: ".
    */
   private static final String formatMessage(IStatus status, String plugin) {
      final String msg = status.getMessage();
      final StringBuilder buf = new StringBuilder(128);
      if (plugin != null && plugin.length() > 0) {
         buf.append(plugin).append(": ");
      }
      if (msg != null) {
         buf.append(msg);
      }
      return buf.toString();
   }

   private final Logger logger;

   HookLogListener(Logger logger) {
      this.logger = logger;
   }

   @Override
   public void logging(IStatus status, String plugin) {
      if (logger == null || status == null) {
         return;
      }

      // OK and CANCEL statuses also reach the default branch and are logged as errors.
      switch (status.getSeverity()) {
      case IStatus.INFO:
         // Checking enablement first avoids formatting a message that would be discarded.
         if (!logger.isInfoEnabled()) return;
         logger.info(formatMessage(status, plugin), status.getException());
         break;
      case IStatus.WARNING:
         if (!logger.isWarnEnabled()) return;
         logger.warn(formatMessage(status, plugin), status.getException());
         break;
      case IStatus.ERROR:
      default:
         if (!logger.isErrorEnabled()) return;
         logger.error(formatMessage(status, plugin), status.getException());
         break;
      }
   }

}
