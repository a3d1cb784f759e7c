package com.norvabex.io;

/**
 * The byte-order marks of the Unicode encodings. A longer mark that begins with a shorter one is
 * declared first, as the first match wins.
 */
public enum BomHeader {

	UTF_8("UTF-8", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }), //$NON-NLS-1$
	UTF_32BE("UTF-32BE", new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }), //$NON-NLS-1$
	UTF_32LE("UTF-32LE", new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }), //$NON-NLS-1$
	UTF_16BE("UTF-16BE", new byte[] { (byte) 0xFE, (byte) 0xFF }), //$NON-NLS-1$
	UTF_16LE("UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE }); //$NON-NLS-1$

	private static final String UI_SUFFIX = " BOM"; //$NON-NLS-1$

	private final String charset;
	private final byte[] bytes;

	BomHeader(String charset, byte[] bytes) {
		this.charset = charset;
		this.bytes = bytes;
	}

	/** Whether the given bytes begin with this mark. */
	public boolean matches(byte[] data) {
		if (data == null || data.length < bytes.length)
			return false;
		for (int i = 0; i < bytes.length; i++) {
			if (data[i] != bytes[i])
				return false;
		}
		return true;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public String charset() {
		return charset;
	}

	/** The label shown to the user, e.g. "UTF-8 BOM". */
	public String uiCharset() {
		return charset + UI_SUFFIX;
	}

	/** The mark of a UI label, or null when the label names no mark. */
	public static BomHeader fromUiCharsetOpt(String uiCharset) {
		for (BomHeader bom : values()) {
			if (bom.uiCharset().equals(uiCharset))
				return bom;
		}
		return null;
	}

}
