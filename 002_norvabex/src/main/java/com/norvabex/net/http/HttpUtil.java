package com.norvabex.net.http;

import com.norvabex.data.MimeType;
import com.norvabex.util.ModuleInfo;

/**
 * Content types and header values of the program's HTTP calls.
 */
public final class HttpUtil
{
    public static final MimeType ZIP_CT = MimeType.of("application/zip"); //$NON-NLS-1$
    public static final MimeType FORM_URL_ENCODED_CT = MimeType.of("application/x-www-form-urlencoded"); //$NON-NLS-1$

    private HttpUtil()
    {
    }

    /**
     * The User-Agent of update downloads, e.g. "GarmeDor/1.2.3 (linux; x64; 6.1.0)".
     */
    public static String garmeDorDownloadUserAgent()
    {
        final ModuleInfo info = ModuleInfo.getCurrent();
        return info.getModuleId() + "/" + info.getModuleVersion() + " (" + info.getOsFamily().toProto() + "; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + info.getOsArch().toProto() + "; " + info.getOsVersion() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
