/*
 * Shared constant values for the utilities, reached through the class name only, since the private
 * constructor blocks instantiation.
 */
package com.norvabex.util;

public final class Constants {

    public static final String EMPTY_STRING = ""; //$NON-NLS-1$
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final char SPACE = ' ';
    public static final char PERIOD = '.';
    public static final char QUOTE = '"';
    public static final String ICON_ROOT = "icons/"; //$NON-NLS-1$
    public static final String ASTERISK = "* "; //$NON-NLS-1$
    /**
     * Read from the running JVM when the class loads, so unlike the fixed literals above it
     * differs between platforms.
     */
    public static final String LINE_ENDING = System.lineSeparator();

    private Constants() {

    }

}
