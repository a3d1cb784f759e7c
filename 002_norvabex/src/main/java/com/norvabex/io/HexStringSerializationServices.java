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
 * The core (at least conceptually) methods which aid/implement the stuff from
 * the package <code>java.io</code>. The specific implementation here aims
 * to provide a hex-encoded <code>String</code> representation of the Java
 * object in question.
 *
 */
public final class HexStringSerializationServices
{
	private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Return a hex-encoded <code>String</code> representation of the given
	 * <code>byte</code> array which can be used to instantiate the original
	 * <code>byte</code> array with the help of the
	 * <code>convertHexStringToByteArray(String)</code> method.
	 *
	 * @param bytes
	 *          The <code>byte</code> array to convert to a hex-encoded
	 *          <code>String</code> representation.
	 * @return A hex-encoded <code>String</code> representation of the given
	 *         <code>byte</code> array which can be used to instantiate the
	 *         original <code>byte</code> array with the help of the
	 *         <code>convertHexStringToByteArray(String)</code> method.
	 */
	public static String convertByteArrayToHexString(byte[] bytes)
	{
		StringBuffer hexString = new StringBuffer(bytes.length << 1);

		for (int byteIx = 0; byteIx < bytes.length; byteIx++) {
			byte b = bytes[byteIx];
			hexString.append(HEX_CHARS[(b & 0xF0) >>> 4]);
			hexString.append(HEX_CHARS[b & 0xF]);
		}
		return hexString.toString();
	}

	private static int convertHexCharToNibble(char hexChar)
	{
		int nibble;
		if (('0' <= hexChar) && (hexChar <= '9'))
			nibble = hexChar - '0';
		else if (('a' <= hexChar) && (hexChar <= 'f'))
			nibble = (hexChar - 'a') + 0xA;
		else if (('A' <= hexChar) && (hexChar <= 'F'))
			nibble = (hexChar - 'A') + 0xA;
		else
			throw new IllegalArgumentException("hexChar");
		return nibble;
	}

	/**
	 * Return a <code>byte</code> array which represents the given hex-encoded
	 * <code>String</code> representation of a <code>byte</code> array.
	 *
	 * @param hexString
	 *          The hex-encoded <code>String</code> representation of a
	 *          <code>byte</code> array.
	 * @return a <code>byte</code> array which represents the given
	 *         hex-encoded <code>String</code> representation of a
	 *         <code>byte</code> array.
	 */
	public static byte[] convertHexStringToByteArray(String hexString)
	{
		int hexStringLength = hexString.length();
		byte[] bytes;

		if ((hexStringLength & 0x1) != 0)
			// The length of the given hexString is not an even number.
			throw new IllegalArgumentException("hexString");
		else {
			int byteCount = hexStringLength >> 1;

			bytes = new byte[byteCount];
			for (int byteIx = 0, hexStringIx = 0; hexStringIx < hexStringLength; hexStringIx += 2) {
				int highNibble = convertHexCharToNibble(hexString.charAt(hexStringIx));
				int lowNibble = convertHexCharToNibble(hexString.charAt(hexStringIx + 1));

				bytes[byteIx++] = (byte) ((highNibble << 4) | lowNibble);
			}
		}
		return bytes;
	}

	/**
	 * Return the names of parental packages of the package of the class with the
	 * specified name up to but not including the first parental package which
	 * has a name which contains the <code>internal</code> segment.
	 *
	 * @param className
	 *          The name of the <code>Class</code> the package of which to
	 *          return the parental package names of.
	 * @return The names of parental packages of the package of the class with
	 *         the specified name up to but not including the first parental
	 *         package which has a name which contains the
	 *         <code>internal</code> segment.
	 */
	static String[] getPublicParentPackageNames(String className)
	{
		String[] chunks = className.split("\\.");

		int endChunkIndex = 0;
		while ((endChunkIndex < (chunks.length - 1)) && !"internal".equals(chunks[endChunkIndex]))
			endChunkIndex++;

		List<String> publicParentPackageNames = new ArrayList<String>();
		while (endChunkIndex > 0) {
			publicParentPackageNames.add(StringUtil.join(chunks, 0, endChunkIndex, Character.toString('.')));
			endChunkIndex--;
		}

		return publicParentPackageNames.toArray(new String[publicParentPackageNames.size()]);
	}

	/**
	 * Return the Java object represented by the given hex-encoded
	 * <code>String</code>.
	 *
	 * @param hexEncoded
	 *          The hex-encoded <code>String</code> represenation of the Java
	 *          object to return.
	 * @return The Java object represented by the given hex-encoded
	 *         <code>String</code>.
	 */
	public static Object readObject(String hexEncoded) throws ClassNotFoundException, IOException
	{
		Object object;
		if (StringUtil.isEmpty(hexEncoded))
			object = null;
		else {
			byte[] bytes = convertHexStringToByteArray(hexEncoded);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					try {
						return super.resolveClass(desc);
					} catch (ClassNotFoundException t) {
						return SerializationServices.resolveClass(desc.getName(), t);
					}
				}
			};
			try {
				object = ois.readObject();
			} finally {
				ois.close();
			}
		}
		return object;
	}

	/**
	 * Return a hex-encoded <code>String</code> representation of the given
	 * Java object.
	 *
	 * @param root
	 *          The Java object to return a hex-encoded <code>String</code>
	 *          representation of.
	 * @return A hex-encoded <code>String</code> representation of the given
	 *         Java object.
	 */
	public static String writeObject(Object root) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		try {
			oos.writeObject(root);
		} finally {
			oos.close();
		}
		return convertByteArrayToHexString(bytes.toByteArray());
	}

	/**
	 * Prevents the creation of <code>HexStringSerializationServices</code>
	 * instances.
	 */
	private HexStringSerializationServices()
	{
	}
}
