package com.norvabex.io;

/**
 * Abbreviated keys used in JSON state files. Anchor point to keep down hard-coded
 * strings, which prevents mistyping errors.
 */
public final class StateKey
{
	/**
	 * File System Document type string for archive file.
	 */
	public static final String DOC_TYPE_ARCHIVE = "a"; //$NON-NLS-1$
	/**
	 * File System Document type string for binary file.
	 */
	public static final String DOC_TYPE_BINARY = "b"; //$NON-NLS-1$
	/**
	 * File System Document type string for folder.
	 */
	public static final String DOC_TYPE_FOLDER = "d"; //$NON-NLS-1$
	/**
	 * File System Document type string for HTML file.
	 */
	public static final String DOC_TYPE_HTML = "h"; //$NON-NLS-1$
	/**
	 * File System Document type string for image file.
	 */
	public static final String DOC_TYPE_IMAGE = "i";
	/**
	 * File System Document type string for iWork file.
	 */
	public static final String DOC_TYPE_IWORK = "iw"; //$NON-NLS-1$
	/**
	 * File System Document type string for Office file.
	 */
	public static final String DOC_TYPE_OFFICE = "o"; //$NON-NLS-1$
	/**
	 * File System Document type string for PDF file.
	 */
	public static final String DOC_TYPE_PDF = "p"; //$NON-NLS-1$
	/**
	 * File System Document type string for preview file.
	 */
	public static final String DOC_TYPE_PREVIEW = "pr"; //$NON-NLS-1$
	/**
	 * File System Document type string for RTF file.
	 */
	public static final String DOC_TYPE_RTF = "r"; //$NON-NLS-1$
	/**
	 * File System Document type string for script file.
	 */
	public static final String DOC_TYPE_SCRIPT = "s"; //$NON-NLS-1$
	/**
	 * File System Document type string for text file.
	 */
	public static final String DOC_TYPE_TEXT = "t"; //$NON-NLS-1$
	/**
	 * File System Document type string for file which type is unknown.
	 */
	public static final String DOC_TYPE_UNKNOWN = "u"; //$NON-NLS-1$
	/**
	 * File System Document type string for XML file.
	 */
	public static final String DOC_TYPE_XML = "x"; //$NON-NLS-1$

	/**
	 * Document file's id.
	 */
	public static final String DOC_ID = "did"; //$NON-NLS-1$

	/**
	 * Document file's type.
	 *
	 * @see #DOC_TYPE_IMAGE
	 */
	public static final String DOC_TYPE = "dtp"; //$NON-NLS-1$

	/**
	 * Subtype of file type
	 */
	public static final String SUBTYPE = "stp";

	/**
	 * Mounted folder's target folder or/and file
	 * <p>
	 */
	public static final String TARGET = "tgt";

	/**
	 * Mounted folder's favorite
	 * <p>
	 */
	public static final String FAVORITE = "fav";

	/**
	 * Mounted folder's target files or/and folders collection for each root mounted
	 * folder.
	 * <p>
	 */
	public static final String TARGET_FOLDERS = "af";

	/**
	 * Window JSON key
	 */
	public static final String WND = "wnd";

	/**
	 * Window X coordinate
	 */
	public static final String X = "x";

	/**
	 * Window Y coordinate
	 */
	public static final String Y = "y";

	/**
	 * Window width
	 */
	public static final String WIDTH = "w";

	/**
	 * Window height
	 */
	public static final String HEIGHT = "h";

	/**
	 * Window isMaximized
	 */
	public static final String MAXIMIZED = "mxd";

	/**
	 * Window isMinimized
	 */
	public static final String MINIMIZED = "mnd";

	/**
	 * These strings are stored in state files. Renaming a constant is harmless, but changing a
	 * value breaks reading existing files. Values only need to be unique within one JSON object,
	 * and some repeat: "h" is both DOC_TYPE_HTML and HEIGHT, and "x" is both DOC_TYPE_XML and X.
	 */
	public static final String ACTION = "act";
	public static final String ATTRIBUTE = "at";
	public static final String CHANGE = "cng";
	public static final String CHILD_NODES = "cn";
	public static final String COMPARE_VIEW = "cmv";

	public static final String CONSOLE_VIEW = "cnv";
	public static final String EMPTY_COMP_EDITOR = "ee";
	public static final String EMPTY_COMP_VIEW = "ev";
	public static final String EMPTY_SCRIPT_EDITOR = "ese";
	public static final String ELEMENT = "el";

	public static final String EXPRESSION = "ex";
	/**
	 * This value is "sex", distinct from EXPRESSION's "ex".
	 */
	public static final String EXPRESSION2 = "sex";
	public static final String NODE = "nd";
	public static final String RELATION = "rel";
	public static final String ROLE = "rl";
	/**
	 * SNAPSHOT is stored unabbreviated, unlike most keys here.
	 */
	public static final String SNAPSHOT = "snapshot";

	/**
	 * File name
	 */
	public static final String NAME = "nm"; //$NON-NLS-1$

	public static final String TIME_MODIFIED = "lm"; //$NON-NLS-1$

	/**
	 * TIME_OPENED_PRE_21 holds the older key ("lat") for this same value.
	 */
	public static final String TIME_OPENED = "lo"; //$NON-NLS-1$

	/**
	 * Older key for the time opened.
	 * <p>
	 */
	public static final String TIME_OPENED_PRE_21 = "lat"; //$NON-NLS-1$

	/**
	 * Version key of the stored state.
	 */
	public static final String VERSION = "ver"; //$NON-NLS-1$

	/**
	 * Property container key
	 */
	public static final String PROPS = "ps";

	/**
	 * JSON file identifier key.
	 */
	public static final String JSON_ID = "jid";

	/**
	 * URI infos key.
	 */
	public static final String URI_INFOS = "io";

	/**
	 * URI key.
	 */
	public static final String URI = "uri";

	/**
	 * Key for Trusted Paths
	 * <p>
	 */
	public static final String TRUSTED_PATHS = "paths";

	/**
	 * Key of a trusted path entry
	 * <p>
	 */
	public static final String TRUSTED_PATH_KEY = "tpk";

	/**
	 * Value of a trusted path entry
	 * <p>
	 */
	public static final String TRUSTED_PATH_VALUE = "tpv";

	/**
	 * Owner user key.
	 */
	public static final String OWNER_USER = "ou"; //$NON-NLS-1$

	/**
	 * Owner group key.
	 */
	public static final String OWNER_GROUP = "og"; //$NON-NLS-1$

	/**
	 * Roles key.
	 */
	public static final String ROLES = "roles";

	/**
	 * Preferences container key
	 */
	public static final String PREFS = "prefs";

	/**
	 * Sessions key.
	 */
	public static final String SESSIONS = "sessions"; //$NON-NLS-1$

	/**
	 * A json file regex type key string.
	 */
	public static final String REGEX_TYPE = "rex";

	/**
	 * file info
	 * <p>
	 */
	public static final String FILEINFO = "fi";

	public static final String DESCRIPTION = "dsc";
	public static final String SIZE = "sz";
	public static final String TYPE = "tp";
	public static final String CHARSET = "cst";
	public static final String DELIMITER = "lnd";

	/**
	 * unit
	 * <p>
	 */
	public static final String UNIT = "unt";

	/**
	 * enablement
	 * <p>
	 */
	public static final String ENABLED = "on";

	/**
	 * time stamps
	 * <p>
	 */
	public static final String TIME_CREATED = "dt"; // shares one def with date filter
	/**
	 * This is the same string as TIME_CREATED, so the two must not be written into the same JSON
	 * object, or one overwrites the other.
	 */
	public static final String DATE_FILTER_TIME = "dt";

	/**
	 * search
	 * <p>
	 */
	public static final String FILTERS = "filters";
	public static final String EXTENSION = "ext";

	public static final String CASE_SENSITIVE = "cs";
	public static final String ABSOLUTE = "dag";
	/**
	 * Stored as the full word, unlike most keys here.
	 */
	public static final String CONTENT_TYPES = "contentTypes";

	/**
	 * scripts map
	 * <p>
	 */
	public static final String SCRIPTS = "scripts";

	/**
	 * locale map
	 * <p>
	 */
	public static final String LOCALE = "lcl";

	/**
	 * simple level keys
	 * <p>
	 */
	public static final String FULL_SCREEN = "fs";

	/**
	 * plug-in specific JSON tag names.
	 */
	public static final String HAS_OPEN_VIEW = "op";

	public static final String RESTORE_QUARANTINE = "rqu";

	/**
	 * sync folders key.
	 */
	public static final String SYNC_2WAY_OP = "s2";
}
