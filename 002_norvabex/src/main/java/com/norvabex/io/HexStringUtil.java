package com.norvabex.io;

import com.norvabex.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Hex string related utility methods.
 *
 */
public final class HexStringUtil {

    /**
     * {@link #convertByteArrayToHexString(byte[])} optimized array.
     */
    private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F'};

    /**
     * Convert the <code>bytes</code> array to a hex string.
     *
     * @param bytes
     *            the array to convert
     * @return a hex string representation of the array
     */
    public static String convertByteArrayToHexString(final byte[] bytes) {
        // Two characters per byte, so the buffer capacity is exact. Null input throws
        // NullPointerException. HEX_CHARS is indexed by nibble value 0 to 15 and yields upper
        // case.
        final StringBuffer hexString = new StringBuffer(bytes.length * 2);
        for (int byteIx = 0; byteIx < bytes.length; ++byteIx) {
            // Masking before the shift keeps a negative byte's sign bits out of the index. -1
            // (0xFF) gives 15 and 15, so "FF"; 0x3C gives "3C".
            final byte b = bytes[byteIx];

            // convert each nibble to a hex value 0 - F.
            hexString.append(HEX_CHARS[(b & 0xF0) >>> 4]);
            hexString.append(HEX_CHARS[b & 0xF]);
        }
        return hexString.toString();
    }

    /**
     * Converts a hex char to nibble.
     *
     * [0-9A-Fa-f] to [0-15].
     *
     * @param hexChar
     *            hex char to convert.
     * @return the conversion result.
     */
    private static int convertHexCharToNibble(final char hexChar) {
        // Both cases are accepted. Any other character, whitespace included, throws.
        if ('0' <= hexChar && hexChar <= '9') {
            return hexChar - '0';
        } else if ('a' <= hexChar && hexChar <= 'f') {
            return hexChar - 'a' + 10;
        } else if ('A' <= hexChar && hexChar <= 'F') {
            return hexChar - 'A' + 10;
        }
        throw new IllegalArgumentException("hexChar"); //$NON-NLS-1$
    }

    /**
     * Converts a hex string to a matching byte array. E.g.: "44" results in a
     * byte array containing only the byte for "44".
     *
     * @param hexString
     *            String to convert.
     *
     * @return Byte array converted from the given String.
     *
     * @throws IllegalArgumentException
     *             if the hex string is uneven (parity!).
     */
    public static byte[] convertHexStringToByteArray(final String hexString) {
        final int hexStringLength = hexString.length();
        // Odd lengths are rejected before allocation, and "" gives an empty array.
        if (hexStringLength % 2 != 0) {
            throw new IllegalArgumentException("hexString"); //$NON-NLS-1$
        }

        final byte[] bytes = new byte[hexStringLength / 2];
        for (int hexStringIx = 0, byteIx = 0; hexStringIx < hexStringLength; hexStringIx += 2, ++byteIx) {
            final int highNibble = convertHexCharToNibble(hexString.charAt(hexStringIx));
            final int lowNibble = convertHexCharToNibble(hexString.charAt(hexStringIx + 1));

            // "7f" gives 7 << 4 | 15 = 127. "FF" gives 255, which the cast stores as -1.
            bytes[byteIx] = (byte) ((highNibble << 4) | lowNibble);
        }

        return bytes;
    }

    /**
     * Returns an array of all public package names that are parents of a
     * package and class.
     *
     * @param className
     *            the full class name of the class
     * @return all parent package names
     */
    static String[] getPublicParentPackageNames(final String className) {

        final String[] chunks = className.split("\\."); //$NON-NLS-1$

        // Parse up to the parent package of our supposed message

        int endChunkIx = 0;
        // The empty-bodied loop stops at the first "internal" chunk or at the last chunk, so the
        // class name is never counted. "a.b.internal.c.D" stops at 2 and "a.b.c.D" stops at 3.
        for (; endChunkIx < chunks.length - 1 && !"internal".equals(chunks[endChunkIx]); ++endChunkIx); //$NON-NLS-1$

        // Collect all public parent packages

        final List<String> pkgNames = new ArrayList<String>();

        // The longest prefix comes first. Index 0 is never reached, so a name of one chunk gives
        // an empty array.
        for (; endChunkIx > 0; --endChunkIx) {
            pkgNames.add(StringUtil.join(chunks, 0, endChunkIx, Character.toString('.')));
        }

        return pkgNames.toArray(new String[pkgNames.size()]);
    }

    /**
     * Decode a string written with {@link #writeObject(Object)} back into an
     * object.
     *
     * @param hexEncoded
     *            A string containing hex to be decoded. If <code>null</code>
     *            or empty, <code>null</code> is returned.
     * @return a deserialized object.
     * @throws ClassNotFoundException
     *             A class could not be found to decode the object.
     * @throws IOException
     *             Some input-output exception occurred.
     */
    public static Object readObject(final String hexEncoded) throws ClassNotFoundException, IOException {
        if (StringUtil.isEmpty(hexEncoded)) {
            return null;
        }
        // An odd-length or non-hex string throws IllegalArgumentException here, not IOException.
        final byte[] bytes = convertHexStringToByteArray(hexEncoded);
        final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {

            @Override
            protected Class resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return super.resolveClass(desc);
                } catch (final ClassNotFoundException x) {
                    // A class the default lookup cannot find is passed by name, together with the
                    // original exception, to SerializationUtil.
                    return SerializationUtil.resolveClass(desc.getName(), x);
                }
            }

        };
        // The stream is closed even when readObject throws.
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * Encode passed object into a string representation using Java
     * serialization and make the result hex encoded.
     *
     * @param root
     *            The object to serialize.
     * @return a hex encoded representation of the object.
     * @throws IOException
     *             Some io failure.
     */
    public static String writeObject(final Object root) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream oos = new ObjectOutputStream(bytes);
        try {
            oos.writeObject(root);
        } finally {
            // Closing before toByteArray flushes the block data ObjectOutputStream buffers.
            // Reading the bytes first could drop the tail that readObject needs.
            oos.close();
        }
        return convertByteArrayToHexString(bytes.toByteArray());
    }

    /**
     * Constructor.
     */
    private HexStringUtil() {
        super();
    }
}
