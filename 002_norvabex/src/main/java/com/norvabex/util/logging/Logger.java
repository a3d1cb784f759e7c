/*
 * Defines a four-level logging facade. Each level pairs an enablement check with plain and
 * throwable-carrying log methods, so callers can skip costly formatting.
 */
package com.norvabex.util.logging;

/**
 * Lightweight logging interface.
 */
public interface Logger {

   public boolean isDebugEnabled();

   public void debug(String message);

   public void debug(String message, Throwable t);

   public boolean isInfoEnabled();

   public void info(String message);

   public void info(String message, Throwable t);

   public boolean isWarnEnabled();

   public void warn(String message);

   public void warn(String message, Throwable t);

   public boolean isErrorEnabled();

   public void error(String message);

   public void error(String message, Throwable t);

}
