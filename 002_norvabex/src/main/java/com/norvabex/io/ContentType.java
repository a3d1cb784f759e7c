/*
 * Gives each content type a display text, returned by toString, and a short key from docTypeKey.
 * Every is* test compares only that key, so constants sharing a key are classified the same way.
 */
package com.norvabex.io;

/**
 * Supported content types
 */
public enum ContentType {

	/**
	 * All archive constants share the text "structure", so toString cannot tell them apart.
	 */
	ARCHIVE("structure", "a"),
	ARCHIVE_BZ2("structure", "a"),
	ARCHIVE_GZ("structure", "a"),
	ARCHIVE_TAR("structure", "a"),
	ARCHIVE_ZIP("structure", "a"),
	ARCHIVE_7Z("structure", "a"),
	ARCHIVE_LZ4("structure", "a"),
	ARCHIVE_RAR("structure", "a"),
	ARCHIVE_XZ("structure", "a"),
	ARCHIVE_ZSTD("structure", "a"),

	BINARY("binary", "b"),

	FOLDER("structure", "d"),

	IMAGE("image/.*", "i"),
	IMAGE_BMP("image/bmp", "i"),
	IMAGE_GIF("image/gif", "i"),
	IMAGE_ICO("image/ico", "i"),
	IMAGE_J2K("image/jpeq200", "i"),
	IMAGE_JPEG("image/jpeq", "i"),
	IMAGE_PGM("image/pgm", "i"),
	IMAGE_PNG("image/png", "i"),
	IMAGE_PSD("image/psd", "i"),
	IMAGE_TIFF("image/tiff", "i"),
	IMAGE_AVIF("image/avif", "i"),
	IMAGE_HEIC("image/heic", "i"),
	IMAGE_JXL("image/jxl", "i"),
	IMAGE_WEBP("image/webp", "i"),

	IWORK("iwork", "iw"),

	/**
	 * The audio, video, data, executable and container types use key "b", so isBinary is true for
	 * them and isText is false.
	 */
	AUDIO_AAC("audio/aac", "b"),
	AUDIO_FLAC("audio/flac", "b"),
	AUDIO_MP3("audio/mpeg", "b"),
	AUDIO_OGG("audio/ogg", "b"),
	AUDIO_WAV("audio/wav", "b"),

	VIDEO_AVI("video/x-msvideo", "b"),
	VIDEO_MKV("video/x-matroska", "b"),
	VIDEO_MOV("video/quicktime", "b"),
	VIDEO_MP4("video/mp4", "b"),
	VIDEO_WEBM("video/webm", "b"),

	DATA_PARQUET("application/x-parquet", "b"),
	DATA_SQLITE("application/x-sqlite3", "b"),

	EXECUTABLE_ELF("application/x-elf", "b"),
	EXECUTABLE_MACHO("application/x-mach-binary", "b"),
	EXECUTABLE_PE("application/x-msdownload", "b"),

	CONTAINER_ISO_BMFF("video/x-iso-bmff", "b"),
	CONTAINER_RIFF("audio/x-riff", "b"),

	OFFICE("office", "o"),
	OFFICE2007("office", "o"),
	PDF("pdf", "p"),
	/**
	 * The empty text makes toString return "", and key "pr" only counts in non-strict isText.
	 */
	PREVIEW("", "pr"),
	TEXT("text/plain", "t"),
	TEXT_HTML("text/html", "h"),
	TEXT_RTF("text/rtf", "r"),
	TEXT_XML("text/xml", "x"),

	UNKNOWN("unknown", "u");

	private final String jsKey;

	private final String text;

	ContentType(String text, String jsKey) {
		this.text = text;
		this.jsKey = jsKey;
	}

	public String docTypeKey() {
		return jsKey;
	}

	public boolean isArchive() {
		return jsKey.equals("a");
	}

	/**
	 * plain binary documents
	 */
	public boolean isBinary() {
		return jsKey.equals("b") || jsKey.equals("i");
	}

	/**
	 * compound documents, which could contain text
	 */
	public boolean isCompoundDoc() {
		// TEXT_RTF counts here through key "r" and is not strict text.
		return jsKey.equals("o") || jsKey.equals("p") || jsKey.equals("r") || jsKey.equals("iw");
	}
	
	public boolean isImage() {
		return jsKey.equals("i");
	}

	/**
	 * structured objects mapping file system directory structure (archives or
	 * directories)
	 */
	public boolean isStructure() {
		return jsKey.equals("d") || jsKey.equals("a");
	}

	public boolean isText(boolean strict) {
		final boolean text = jsKey.equals("t") || jsKey.equals("h") || jsKey.equals("x");
		// Plain, HTML and XML return true in either mode, and strict mode returns false for
		// everything else. Otherwise it falls back to preview or compound documents, so TEXT_RTF
		// is false when strict and true when not.
		if (strict || text) {
			return text;
		}

		return jsKey.equals("pr") || isCompoundDoc();
	}

	public boolean isUnknown() {
		if (this == UNKNOWN) {
			return true;
		}

		return false;
	}

	public boolean isVfs() {
		// FOLDER, with key "d", is a structure but not a vfs.
		return isArchive() || isCompoundDoc();
	}

	@Override
	public String toString() {
		return text;
	}
}
