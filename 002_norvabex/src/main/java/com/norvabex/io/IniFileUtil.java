package com.norvabex.io;

import com.norvabex.util.Constants;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Utility class to handle Windows App.ini style Java property files.
 *
 */
public class IniFileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(IniFileUtil.class);

    /**
     * The destination is created if missing and overwritten from the start. Bytes are copied
     * unchanged.
     */
    public static void copyFile(final File srcFile, final File dstFile) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("srcFile"); //$NON-NLS-1$
        }

        if (dstFile == null) {
            throw new NullPointerException("dstFile"); //$NON-NLS-1$
        }

        if (!dstFile.exists()) {
            dstFile.createNewFile();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            final byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private static File createTempFile() throws IOException {
        // Created in the default temp directory, with a new unique name on each call.
        return File.createTempFile("$_dw_ini_$", ".tmp");
    }


    /**
     * Sets or overwrites the given name/value pair in a Windows App.ini style
     * property file. The section name is given as "[section]".
     *
     * @param file
     *            A file, not <code>null</code>.
     * @param section
     *            A section within a body of [sections], e.g. <code>[General]</code>,
     *            not <code>null</code>.
     * @param name
     *            A new or existing name, not <code>null</code>.
     * @param value
     *            A new or existing value.
     * @param separator
     *            The separator to use between <code>name</code> and <code>value</code>.
     */
    public static void setNameValuePair(final File file, String section, final String name, final String value,
            final String separator) {
        if (section == null) {
            throw new NullPointerException("section"); //$NON-NLS-1$
        }

        if (name == null) {
            throw new NullPointerException("name"); //$NON-NLS-1$
        }

        if (name.isEmpty()) {
            throw new IllegalArgumentException("name cannot be empty"); //$NON-NLS-1$
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(NLS.bind("Writing ''{0}'': ''{1}'' to ''{2}''", new String[]{name, value, file.toString()})); //$NON-NLS-1$ 
        }

        boolean hasSection = false;
        boolean hasName = false;

        // Only spaces are dropped from the section, while file lines also lose tabs. With the
        // case-insensitive compare, "[ general ]" matches "[General]".
        section = section.replaceAll(" ", "");

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String inputLine = line;
                    line = line.replaceAll(" ", "");
                    line = line.replaceAll("\\t", "");

                    // An empty section means no section header is looked for or written.
                    if (!section.isEmpty()
                            && line.equalsIgnoreCase(section)) {
                        hasSection = true;
                    }

                    // The name match is a case-sensitive prefix test after whitespace removal, in
                    // any section: "-Xmx" matches "-Xmx1024m".
                    if (startsWith(inputLine, name, false)) {
                        hasName = true;
                    }
                }
            } catch (final Throwable ex) {
                // A read failure, including a missing file, is only logged. The write below still
                // runs with whatever flags were set before it.
                LOG.error("Couldn't set name/value pair", ex); //$NON-NLS-1$
            } finally {
                StreamUtil.closeSilently(reader);
            }
        } catch (final Throwable ex) {
            LOG.error("Couldn't set name/value pair", ex); //$NON-NLS-1$
        }

        writeNameValuePair(file, section, name, value, hasSection, hasName, separator);
    }

    /**
     * Gets the value of a Windows App.ini style property file.
     *
     * @param file
     *            A file, not <code>null</code>.
     * @param section
     *            A section within a body of [sections], e.g. <code>[General]</code>,
     *            not <code>null</code>.
     * @param name
     *            The name to look for.
     * @param nextLine
     *            If value should be found in next line.
     * @return The value of the given name
     */
    public static String getValueForName(final File file, String section, final String name, final boolean nextLine) {
        if (section == null) {
            throw new NullPointerException("section"); //$NON-NLS-1$
        }

        if (name == null) {
            throw new NullPointerException("name"); //$NON-NLS-1$
        }

        if (name.isEmpty()) {
            throw new IllegalArgumentException("name cannot be empty"); //$NON-NLS-1$
        }

        section = section.replaceAll(" ", "");
        boolean hasSection = false;

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String inputLine = line;
                    line = line.replaceAll(" ", "");
                    line = line.replaceAll("\\t", "");

                    if (!section.isEmpty()) {
                        if (line.equalsIgnoreCase(section)) {
                            hasSection = true;
                        } else if (hasSection && startsWith(inputLine, name, false)) {
                            if (nextLine) {
                                return reader.readLine();
                            } else {
                                return inputLine;
                            }
                        }
                    } else {
                        // With no section, the first line starting with name wins. nextLine
                        // returns the raw following line, or null at end of file.
                        if (startsWith(inputLine, name, false)) {
                            if (nextLine) {
                                return reader.readLine();
                            } else {
                                return inputLine;
                            }
                        }
                    }
                }
            } catch (final Throwable ex) {
                LOG.error("Couldn't set name/value pair", ex); //$NON-NLS-1$
            } finally {
                StreamUtil.closeSilently(reader);
            }
        } catch (final Throwable ex) {
            LOG.error("Couldn't set name/value pair", ex); //$NON-NLS-1$
        }

        // "" means either not found or a failed read.
        return "";
    }

    private static boolean startsWith(String line, final String prefix, final boolean ignoreCase) {
        line = line.replaceAll(" ", "");
        line = line.replaceAll("\\t", "");
        // Whitespace is stripped from the line only, so a prefix that contains spaces never
        // matches. ignoreCase is false at every call shown.
        return line.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /**
     * Gets a writable app.ini/eclipse.ini file. If there isn't one in the
     * instance area, it creates one there. If even that fails, it returns null.
     *
     * @return a writable app.ini/eclipse.ini file.
     */
    public static File getWritableAppIniFile(final boolean caseSensitive) {
        File dstPath = null;
        try {

            final String instancePath = Platform.getInstanceLocation().getURL().getPath();
            if (LOG.isInfoEnabled()) {
                LOG.info("Instance path: " + instancePath); //$NON-NLS-1$
            }

            final IProduct product = Platform.getProduct();
            String appName = product.getName();
            // The leading prefix is dropped and the rest trimmed. What remains names the ini file,
            // so "<prefix> Foo" gives "Foo.ini".
            if (appName.startsWith("Examplesoft")) {
                appName = appName.substring("Examplesoft".length(), appName.length()).trim();
            }

            if (caseSensitive) {
                // Lower-cased when caseSensitive is true, so "Foo.ini" becomes "foo.ini".
                appName = appName.toLowerCase();
            }

            final String iniName = appName + ".ini";
            dstPath = new File(instancePath, iniName);
            // An existing instance ini is used as it is. Only a missing one is copied or created.
            if (!dstPath.isFile()) {
                String installPath = Platform.getInstallLocation().getURL().getPath();
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initial install path: " + installPath); //$NON-NLS-1$
                }

                File srcPath = new File(installPath, iniName);
                if (!srcPath.isFile()) {

                    // FIXME: This is something "eclipse" specific

                    final boolean isInEclipse = "Eclipse".equalsIgnoreCase(System.getProperty("eclipse.launcher.name")); //$NON-NLS-1$
                    // Under the Eclipse launcher, eclipse.ini in the install tree serves as the
                    // source.
                    if (isInEclipse) {
                        if (OS.OSX) {
                            srcPath = new File(installPath, "Eclipse.app/Contents/MacOS/eclipse.ini"); //$NON-NLS-1$
                        } else {
                            srcPath = new File(installPath, "eclipse.ini"); //$NON-NLS-1$
                        }
                    }
                }

                // Handle the special case on OSX that we're probably within
                // /Contents/[MacOs or Java], but the startup.ini is in
                // /Contents/Resources.

                if (OS.OSX && !srcPath.isFile()) {

                    // In this case, adjust to the correct location in the
                    // bundle. Try both Java and MacOS.

                    if (installPath.endsWith("/Contents/MacOS/")) { //$NON-NLS-1$

                        // "/X.app/Contents/MacOS/" becomes "/X.app/Contents/Resources/". The Java
                        // branch does the same.
                        installPath = installPath.substring(0, installPath.length() - "MacOS/".length()); //$NON-NLS-1$
                        installPath += "Resources/"; //$NON-NLS-1$
                    } else if (installPath.endsWith("/Contents/Java/")) { //$NON-NLS-1$

                        installPath = installPath.substring(0, installPath.length() - "Java/".length()); //$NON-NLS-1$
                        installPath += "Resources/"; //$NON-NLS-1$
                    }

                    // If neither suffix matched, this points at the same file already found
                    // missing.
                    srcPath = new File(installPath, iniName);

                    if (LOG.isInfoEnabled()) {
                        LOG.info("Adjusted install path: " + installPath); //$NON-NLS-1$
                    }
                }

                if (srcPath.isFile()) {
                    // Copied through the IO file system, not through copyFile.
                    IO.fileSystem().copyFile(srcPath.getCanonicalPath(), dstPath.getCanonicalPath(), null);
                } else {
                    // This may set dstPath to null.
                    dstPath = createMinimalIniFile(dstPath);
                }
            }
        } catch (final IOException ex) {
            // Any IOException makes the result null.
            dstPath = null;
            LOG.error("Couldn't get a writable App.ini file: ", ex); //$NON-NLS-1$
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("INI file: " + dstPath); //$NON-NLS-1$
        }
        return dstPath;
    }

    /**
     * Creates a minimal *.ini file so we don't reference any local (build)
     *
     * @param dstPath
     * @return new INI file in instance location or null.
     */
    private static File createMinimalIniFile(final File dstPath) {
        try {
            final File parent = dstPath.getParentFile();

            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            final String lineEnd = Constants.LINE_ENDING;
            // Four lines, "-nl", "en_US", "-vmargs" and "-Xmx1024m", each ended by
            // Constants.LINE_ENDING.
            final String content = new StringBuilder().append("-nl").append(lineEnd) //$NON-NLS-1$
                    .append("en_US").append(lineEnd) //$NON-NLS-1$
                    .append("-vmargs").append(lineEnd) //$NON-NLS-1$
                    .append("-Xmx1024m").append(lineEnd) //$NON-NLS-1$
                    .toString();

            // Files.write creates the file or truncates an existing one.
            Files.write(dstPath.toPath(), content.getBytes(StandardCharsets.UTF_8));

            if (LOG.isInfoEnabled()) {
                LOG.info("Created minimal ini file at " + dstPath); //$NON-NLS-1$
            }

            return dstPath;
        } catch (final IOException ex) {
            LOG.warn("Could not create minimal ini file at " + dstPath, ex); //$NON-NLS-1$
        }

        return null;
    }

    private static void writeNameValuePair(final File file, final String section, final String name, final String value,
            final boolean hasSection, final boolean hasName, final String separator) {
        // When the separator is the line ending, name and value sit on separate lines, and the old
        // value line after a matching name is skipped.
        final boolean nextLine = Constants.LINE_ENDING.equals(separator);
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            final File temp = createTempFile();
            final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(temp)));
            boolean failed = false;

            try {

                // A missing section header goes at the very top, ahead of all existing lines.
                if (!section.isEmpty() && !hasSection) {
                    writer.println(section);
                }

                boolean writeValue = true;

                if (!hasName) {
                    // A new name is also written at the top, right after any added header. All old
                    // lines then follow unchanged.
                    writer.println(name + separator + value);
                    // The pair is already written, so the remaining lines are copied unchanged
                    writeValue = false;
                }

                String line;
                while ((line = reader.readLine()) != null) {
                    if (!writeValue) {
                        writer.println(line);
                        continue;
                    }
                    final String inputLine = line;
                    line = line.replaceAll(" ", "");
                    line = line.replaceAll("\\t", "");

                    // With an in-line separator every matching line is replaced. With a
                    // line-ending separator only the first one is.
                    if (startsWith(line, name, false)) {
                        writer.println(name + separator + value);
                        // Do not write the last value again
                        if (nextLine) {
                            writeValue = false;
                            if (reader.readLine() == null) {
                                // Returning here still runs the finally block, so the temp file is
                                // copied back.
                                return;
                            }
                        }
                    } else {
                        writer.println(inputLine);
                    }
                }
                // continuing in finally block...
            } catch (final Throwable t) {
                failed = true;
                LOG.error("Couldn't write name/value pair", t); //$NON-NLS-1$
            } finally {
                // Both streams are closed before the copy so the temp file holds all output. After
                // a read or write error the original is left as it was. The temp file is removed
                // only when the JVM exits.
                StreamUtil.closeSilently(reader);
                writer.flush();
                StreamUtil.closeSilently(writer);
                if (!failed && !writer.checkError()) {
                    copyFile(temp, file);
                }
                temp.deleteOnExit();
            }
        } catch (final Throwable t) {
            LOG.error("Couldn't write name/value pair", t); //$NON-NLS-1$
        }
    }
}
