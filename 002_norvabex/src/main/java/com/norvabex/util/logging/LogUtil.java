package com.norvabex.util.logging;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;

/**
 * Logging utility to make logging setup with optional configuration in specified file.
 * <p>
 * Log and configuration files are kept in the Eclipse instance location when the
 * platform is running, otherwise in the current working directory.
 * A default configuration file is written when none exists.
 * </p>
 */
public final class LogUtil {

   /**
    * Accepts the application log file and its rotated copies.
    */
   private static final class LogFilenameFilter implements FileFilter {

      private static final LogFilenameFilter INSTANCE = new LogFilenameFilter();

      /**
       * Matches "dw.log", "dw.log.0" and "dw.log.1", but not the lock file "dw.log.lck".
       * LOG_FILE_NAME is a compile-time constant, so it is set before this nested class
       * initializes.
       */
      private final Pattern pattern = Pattern.compile(LOG_FILE_NAME.replace(".", "\\.") + "(\\.\\d+)*");

      boolean acceptsName(String fName) {
         return pattern.matcher(fName).matches();
      }

      @Override
      public boolean accept(File f) {
         // Directories are rejected even when their names match.
         if (f.isFile() && pattern.matcher(f.getName()).matches()) {
            return true;
         }
         return false;
      }

   }

   /**
    * One mask, and one formatter, for both the console and the file handler.
    */
   private static final EnumSet<SimpleFormatter.Add> ADD_MASK
      = EnumSet.of(SimpleFormatter.Add.TIME, SimpleFormatter.Add.LOGGER_SHORT_NAME, SimpleFormatter.Add.THREAD_ID);

   private static final File CONFIG_DIR;

   private static final String CONFIG_FILE_NAME = "dw_log.properties";

   private static final String DEF_CONFIG_FILE_CONTENT =
         "############################################################\n"
       + "# Logging Configuration File\n"
       + "#\n"
       + "############################################################\n"
       + "\n"
       + "############################################################\n"
       + "# Global properties\n"
       + "############################################################\n"
       + "\n"
       + "# Default global logging level.\n"
       + "# This specifies which kinds of events are logged across\n"
       + "# all loggers. For any given facility this global level\n"
       + "# can be overridden by a facility specific level\n"
       + "#.level=INFO\n"
       + ".level=WARNING\n"
       + "\n"
       + "############################################################\n"
       + "# Handler specific properties.\n"
       + "# Describes specific configuration info for Handlers.\n"
       + "############################################################\n"
       + "com.norvabex.util.logging.FileHandler.level=INFO\n"
       + "com.norvabex.util.logging.ConsoleHandler.level=SEVERE\n"
       + "\n"
       + "\n"
       + "############################################################\n"
       + "# Facility specific properties.\n"
       + "# Provides extra control for each logger.\n"
       + "############################################################\n"
       + "\n"
       + "# For example, set the com.xyz.foo logger to only log SEVERE\n"
       + "# messages:\n"
       + "#com.xyz.foo.level=SEVERE\n"
       ;

   /**
    * Eclipse stores its log in [DATA_DIR]/.metadata/.log.
    */
   public static final String ECLIPSE_LOG_FILE_SEGMENT = ".metadata/.log";

   private static boolean initialized = false;

   private static final String LEVEL_SUFFIX = ".level";

   private static final File LOG_DIR;

   private static final String LOG_FILE_NAME = "dw.log";

   /**
    * Constant defining max log files to keep.
    */
   private static final int MAX_FILES = 2;

   private static final String NAME_LOGGER_SYSTEM = "garmedor.eclipse";

   private static final boolean TRACE = false;

   static {
      // Both folders come from the Eclipse instance location when the platform runs, otherwise
      // from user.dir. configDir always ends up equal to logDir.
      File logDir = null;
      File configDir = null;
      if (Platform.isRunning()) {
         try {
            File dataDir = new File(Platform.getInstanceLocation().getURL().getFile());
            logDir = dataDir;
            configDir = dataDir;
            // Rechecked after mkdirs fails, since the folder may have been created meanwhile.
            // Failure is only reported; the folder is still used.
            if (!dataDir.isDirectory() && !dataDir.mkdirs() && !dataDir.isDirectory()) {
               System.err.println("Cannot create application config folder " + dataDir);
            }
         } catch (Exception e) {
            // Any failure leaves logDir null, so the working directory is used instead.
            e.printStackTrace();
         }
      }

      if (logDir == null) {
         logDir = new File(System.getProperty("user.dir"));
         System.err.println("Cannot get application location. Use current: " + logDir);
      }

      if (configDir == null) {
         configDir = logDir;
      }

      LOG_DIR = logDir;
      CONFIG_DIR = configDir;
   }

   /**
    * Close failures are swallowed; callers have already finished or reported their own error.
    */
   static final void closeSilently(Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (IOException ignore) {
            // ignore
         }
      }
   }

   /**
    * @return config file
    */
   public static File configFile() {
      return new File(CONFIG_DIR, CONFIG_FILE_NAME);
   }

   /**
    * Failures are only printed. A partly written file may remain and is then loaded as the
    * configuration.
    */
   private static final void createDefaultConfigFile(File f) {
      try {
         OutputStream os = new FileOutputStream(f);
         try {
            // The content is plain ASCII, so the UTF-8 bytes read the same under the ISO-8859-1
            // that Properties.load uses.
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            w.write(DEF_CONFIG_FILE_CONTENT);
            w.flush();
         } catch (Exception ex) {
            System.err.println("Write to file failed " + f + ": " + ex);
         } finally {
            closeSilently(os);
         }
      } catch (Exception e) {
         System.err.println("Cannot write to file " + f + ": " + e);
      }
   }

   /**
    * Create application handlers with their optional params loaded from props.
    * @param props optional properties, default properties will be used when null
    * @return handlers, at least one
    */
   private static final Handler[] createHandlers(Properties props) {
      // The console handler is added outside the try, so the result always holds at least one
      // handler even if the file handler fails.
      Collection<Handler> handlers = new LinkedList<Handler>();
      SimpleFormatter formatter = new SimpleFormatter(ADD_MASK, 20);

      // Console handler
      handlers.add(new ConsoleHandler());

      // File handler
      try {
         // The default is 3 * 1024 * 1024 = 3,145,728 bytes per file, so with MAX_FILES 2 about 6
         // MiB is kept. An unparsable value falls back to the default.
         final int limit = getProperty(props, "com.norvabex.util.logging.FileHandler.limit",
               Integer.class, 3 * 1024 * 1024).intValue();
         File file = new File(LOG_DIR, LOG_FILE_NAME);
         handlers.add(new FileHandler(file, limit, MAX_FILES));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Apply formatter
      for (Handler handler : handlers) {
         handler.setFormatter(formatter);
      }

      return handlers.toArray(new Handler[handlers.size()]);
   }

   /**
    * For each configured "<name>.level" with no logger yet, creates the missing ancestors of
    * existing descendants, so the configured level reaches them through their new parents.
    */
   private static void fixAllLoggers(Properties props) {
      LogManager manager = LogManager.getLogManager();
      Set<String> curLoggers = getAllLoggers(manager, false);
      Enumeration<?> propNames = props.propertyNames();
      while(propNames.hasMoreElements()) {
         String propName = (String)propNames.nextElement();
         if (!propName.endsWith(LEVEL_SUFFIX)) {
            continue;
         }

         // For example, "com.foo.level" gives "com.foo".
         final int idx = propName.length() - LEVEL_SUFFIX.length();
         String name = propName.substring(0, idx);
         // Handler levels are set in setupHandlers. The name from ".level" is empty, which is the
         // root logger.
         if (name.length() <= 0 || name.endsWith("Handler")) {
            continue;
         }

         Level level = getLevelProperty(props, name, null);
         if (level == null) {
            continue;
         }

         java.util.logging.Logger logger = manager.getLogger(name);
         if (logger == null) {
            fixLoggers(name, curLoggers);
         }
      }
   }

   /**
    * Creates each ancestor of name up to and including baseName. For example, "a.b.c.d" with base
    * "a.b" creates "a.b.c", then "a.b", and stops.
    */
   private static final void fixLogger(String name, String baseName) {
      String parent = name;

      while (parent.length() > 0) {
         int idx = parent.lastIndexOf(".");
         // Stops when there is no dot, or a leading or trailing one.
         if (idx <= 0 || idx >= parent.length() - 1) {
            break;
         }

         parent = parent.substring(0, idx);
         java.util.logging.Logger.getLogger(parent); // creates the parent logger
         if (parent.equals(baseName)) {
            break;
         }
      }
   }

   private static final void fixLoggers(String baseName, Set<String> curLoggers) {
      final String name = baseName + ".";
      Iterator<String> it = curLoggers.iterator();
      while (it.hasNext()) {
         String curName = it.next();
         if (curName.startsWith(name)) {
            fixLogger(curName, baseName);
            // Removed so that each current logger is handled at most once across all configured
            // names.
            it.remove();
         }
      }
   }

   /**
    * @return all logger names
    */
   private static Set<String> getAllLoggers(LogManager manager, boolean includeSystem) {
      Enumeration<String> e = manager.getLoggerNames();
      Set<String> set = new HashSet<String>();
      while (e.hasMoreElements()) {
         String name = e.nextElement();
         // Leaves out "global" and the root "" unless includeSystem is set.
         if (!includeSystem && (name.equals("global") || name.length() <= 0)) {
            continue;
         }
         set.add(name);
      }
      return set;
   }

   private static Level getLevelProperty(Properties props, String name, Level defaultValue) {
      return getProperty(props, name + LEVEL_SUFFIX, Level.class, defaultValue);
   }

   /**
    * @param props properties to use or null for current manager
    * @param name property name
    * @param valueClass specific values supported: Level, Integer, Long
    * @param defaultValue returned if nothing found
    * @return property value, maybe default when no property
    */
   @SuppressWarnings("unchecked")
   private static <T> T getProperty(Properties props, String name, Class<T> valueClass, T defaultValue) {
      if (valueClass == null) {
         throw new NullPointerException("valueClass");
      }

      String val;
      // Without props, the value comes from the LogManager's current configuration.
      if (props == null) {
         val = LogManager.getLogManager().getProperty(name);
      } else {
         val = props.getProperty(name);
      }
      if (val == null) {
         return defaultValue;
      }

      try {
         Object value;
         if (valueClass == Level.class) {
            value = Level.parse(val.trim());
         } else if (valueClass == Integer.class) {
            value = Integer.parseInt(val.trim());
         } else if (valueClass == Long.class) {
            value = Long.parseLong(val.trim());
         } else {
            throw new IllegalStateException("Unexpected class " + valueClass);
         }
         return (T)value;
      } catch (Exception ex) {
         System.err.println("Cannot parse '" + name + "'=" + val + ": " + ex);
         return defaultValue;
      }
   }

   public static final File getLogDirectory() {
      return LOG_DIR;
   }

   /**
    * Check if names is correct name for application log files.
    * @param name file name
    * @return true if correct name
    */
   public static boolean isLogFileName(String name) {
      if (name == null || !LogFilenameFilter.INSTANCE.acceptsName(name)) {
         return false;
      }
      return true;
   }

   /**
    * @return log files in the log directory, including the Eclipse log
    */
   public static final Set<File> getLogFiles() {
      return getLogFiles(LOG_DIR);
   }

   /**
    * @return log files in the given directory, including the Eclipse log
    */
   public static final Set<File> getLogFiles(File logDir) {
      final Set<File> logFiles = new HashSet<File>(MAX_FILES);
      File[] files = logDir.listFiles(LogFilenameFilter.INSTANCE);
      if (files != null && files.length > 0) {
         Collections.addAll(logFiles, files);
      }

      // Included only when it exists in the same directory.
      File eclipseFile = new File(logDir, ECLIPSE_LOG_FILE_SEGMENT);
      if (eclipseFile.exists()) {
         logFiles.add(eclipseFile);
      }
      return logFiles;
   }

   /**
    * @return log files which could not be deleted
    */
   public static final synchronized Set<File> clearLogFiles() {
      final Set<File> failed = new HashSet<File>();

      // Close handlers
      java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
      // Handlers are closed first so their files are released before deletion.
      for (Handler handler : root.getHandlers()) {
         root.removeHandler(handler);
         handler.close();
      }
      try {
         for (File log : getLogFiles()) {
            if (!log.delete()) {
               failed.add(log);
            }
         }
      } finally {
         // Runs even if deletion throws, so logging always gets handlers again. The defaults apply
         // when the configuration cannot be loaded.
         if (!loadConfiguration()) {
            setupHandlers(null, false);
         }
      }

      return failed;
   }

   /**
    * Load configuration file, creating a default one when missing.
    * @return true if loaded
    */
   public static final synchronized boolean loadConfiguration() {
      // readConfiguration resets the LogManager, which drops the root handlers, so setupHandlers
      // must follow it.
      boolean customConfig = loadProperties(null);
      if (customConfig) {
         // Setup handlers on core properties
         setupHandlers(null, customConfig);

         // Setup other loggers on custom properties
         Properties props = new Properties();
         // Read a second time into Properties, because the LogManager cannot list its property
         // names.
         loadProperties(props);
         fixAllLoggers(props);
      }
      return customConfig;
   }

   /**
    * @param props variable to load properties to or null to load logmanager
    * @return true if loaded configuration file
    */
   private static final boolean loadProperties(Properties props) {
      File f = configFile();

      // Create missing file
      if (!f.exists()) {
         // mkdir, not mkdirs, so the parent folder must already exist.
         if (!LOG_DIR.exists() && !LOG_DIR.mkdir()) {
            System.err.println("Couldn't create " + LOG_DIR);
         }

         createDefaultConfigFile(f);
      }

      // Checked again because creating the default file may have failed.
      if (f.exists()) {
         try {
            FileInputStream is = new FileInputStream(f);
            try {
               if (props == null) {
                  LogManager.getLogManager().readConfiguration(is);
               } else {
                  props.clear();
                  // Current log manager not accessed
                  props.load(is);
               }
            } finally {
               closeSilently(is);
            }
            // true only when the file was read without an exception.
            return true;
         } catch (Exception ex) {
            System.err.println(ex.toString());
         }
      }
      return false;
   }

   /**
    * Setup loggers from root only.
    * @param props loggers, optional, manager used if null
    * @param customConfig true if custom configuration
    */
   private static final void setupHandlers(Properties props, boolean customConfig) {
      // All callers pass null. In that mode the old root handlers are removed and new ones
      // are created and added; otherwise the existing handlers are only re-leveled.
      boolean setupMode = (props == null);
      try {
         java.util.logging.Logger logger = java.util.logging.Logger.getLogger("");
         final Handler[] oldHandlers = logger.getHandlers();
         final Handler[] handlers;
         if (!setupMode && oldHandlers != null && oldHandlers.length > 0) {
            handlers = oldHandlers;
         } else {
            // We have to cleanup old handlers to avoid duplication
            try {
               if (oldHandlers != null && oldHandlers.length > 0) {
                  for (Handler handler : oldHandlers) {
                     logger.removeHandler(handler);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            handlers = createHandlers(props);
         }

         /*
          * Root level defaults to WARNING; without custom configuration
          * lower levels are raised to WARNING.
          */
         Level level = logger.getLevel();
         // A root with no level set leaves it unset, and only its handlers default to WARNING.
         // Without custom configuration, INFO on the root is raised to WARNING.
         if (level == null) {
            level = Level.WARNING;
         } else if (!customConfig && level.intValue() < Level.WARNING.intValue()) {
            level = Level.WARNING;
            logger.setLevel(level);
         }

         for (Handler handler : handlers) {
            final String name = handler.getClass().getName();
            // Uses "<handler class>.level", such as
            // "com.norvabex.util.logging.FileHandler.level=INFO" in the default file, and
            // otherwise the root level.
            final Level curLevel = getLevelProperty(props, name, level);
            handler.setLevel(curLevel);
            if (setupMode) {
               logger.addHandler(handler);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final synchronized void setupLogging() {
      if (initialized) {
         return; // Allow call on multiple starts
      }

      initialized = true;

      // The configuration is read before the handlers are set up, because reading it drops any
      // root handlers.
      boolean customConfig = loadProperties(null);

      if (Platform.isRunning()) {
         // Hook Eclipse log listener
         HookLogListener listener = new HookLogListener(LoggerFactory.getLogger(NAME_LOGGER_SYSTEM));
         // Eclipse statuses are forwarded into the "garmedor.eclipse" logger.
         Platform.addLogListener(listener);
      }

      // Setup root's handlers in final way
      setupHandlers(null, customConfig);

      // Replaces the default handler for all threads. A failure to install it is only printed.
      UncaughtExceptionHandler.setupExceptionHandler();
   }

   /**
    * Hidden constructor.
    */
   private LogUtil() {
   }

   private static final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

      /**
       * The same logger name as NAME_LOGGER_SYSTEM.
       */
      private final Logger LOG = LoggerFactory.getLogger("garmedor.eclipse");

      @Override
      public void uncaughtException(Thread t, Throwable e) {
         LOG.error("Unhandled exception in thread " + t, e);
      }

      private static final void setupExceptionHandler() {
         try {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

}
