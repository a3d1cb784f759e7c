package com.norvabex.util.logging;

/**
 * Console log handler; its own class name lets the logging configuration set its level as
 * "com.norvabex.util.logging.ConsoleHandler.level".
 */
final class ConsoleHandler extends java.util.logging.ConsoleHandler {

   public ConsoleHandler() {
      super();
   }

}
