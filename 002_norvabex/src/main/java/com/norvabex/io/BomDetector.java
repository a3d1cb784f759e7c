package com.norvabex.io;

public class BomDetector {

	/**
	 * Tries to find an UTF BOM header in the specified byte sequence
	 * 
	 * @param bytes a byte sequence
	 */
	public static byte[] findMatchingBOM(byte[] bytes) {
		if (bytes == null) {
			throw new NullPointerException("bytes");
		}
		// The first header in enum declaration order that matches wins, so that order decides
		// between headers that overlap.
		for (BomHeader bomHeader : BomHeader.values()) {
			if (bomHeader.matches(bytes)) {
				return bomHeader.getBytes();
			}
		}
		// No match yields null, never an empty array.
		return null;
	}
	
	/**
	 * Tries to find an UTF BOM header in the specified byte array
	 * 
	 * @param bom first bytes of stream
	 */
	public static BomHeader getBomHeader(byte[] bom) {
		for (BomHeader bomHeader : BomHeader.values()) {
			if (bomHeader.matches(bom)) {
				return bomHeader;
			}
		}
		return null;
	}
	
	private BomDetector() {}
}
