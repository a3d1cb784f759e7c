package com.norvabex.util;

import com.norvabex.Msg;

import org.eclipse.core.runtime.Platform;

public final class OSHelper {

    // API fields ---------------------------------------------------------------

    public static final boolean IS_CARBON = Platform.getWS().equals("carbon"); //$NON-NLS-1$
    public static final boolean IS_COCOA = Platform.getWS().equals("cocoa"); //$NON-NLS-1$
    public static final boolean IS_GTK = Platform.getWS().equals("gtk"); //$NON-NLS-1$
    public static final boolean IS_X86_64 = Platform.getOSArch().equals("x86_64"); //$NON-NLS-1$

    public static final boolean IS_LINUX;
    public static final boolean IS_MACOSX;
    public static final boolean IS_MACOSX5;
    public static final boolean IS_WIN32;
    public static final boolean IS_VISTA;

    // API constructor ----------------------------------------------------------

    /**
     * There's no need to instantiate this helper class, since it contains only
     * static methods.
     */
    private OSHelper() {

    }

    // API methods --------------------------------------------------------------

    /**
     * Returns the operating system dependent name of the first modifier key used
     * for mnemonics.
     * 
     * @return the name of the key
     */
    public static String getMod1Key() {

        if (IS_MACOSX) {
            return Msg.OSHelper_mod1KeyOSX;
        }

        return Msg.OSHelper_mod1Key;
    }

    /**
     * Returns the resource icon suffix name of the operating system.
     * 
     * @return the suffix for icon resources
     */
    public static String getResourceSuffix() {

        // Order matters. IS_VISTA implies IS_WIN32 and IS_MACOSX5 implies IS_MACOSX, so the
        // specific checks must come first.
        if (IS_VISTA) {
            return "WinVista"; //$NON-NLS-1$
        } else if (IS_WIN32) {
            return "WinXP"; //$NON-NLS-1$
        } else if (IS_MACOSX5) {
            return "MacOSX5"; //$NON-NLS-1$
        } else if (IS_MACOSX) {
            return "MacOSX"; //$NON-NLS-1$
        } else if (IS_GTK) {
            return "Gnome"; //$NON-NLS-1$
        }

        // Any other platform gets no suffix.
        return Constants.EMPTY_STRING;
    }

    // static initializer -------------------------------------------------------

    static {

        // This block assigns the blank final flags once, at class load. The field initializers
        // above run before it.
        String os = Platform.getOS();

        IS_LINUX = Platform.OS_LINUX.equals(os);
        IS_MACOSX = Platform.OS_MACOSX.equals(os);
        // IS_MACOSX is tested first, so os.version is only read on Mac OS X.
        IS_MACOSX5 = IS_MACOSX && System.getProperty("os.version").startsWith("10.5"); //$NON-NLS-1$ //$NON-NLS-2$
        IS_WIN32 = Platform.OS_WIN32.equals(os);
        // IS_WIN32 is tested first, so os.name is only compared on Windows.
        IS_VISTA = IS_WIN32 && "Windows Vista".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
