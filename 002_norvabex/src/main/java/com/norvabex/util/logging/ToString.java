/*
 * Builds an indented, multi-line text dump of values in one StringBuilder, covering AWT geometry,
 * image and colour types, DOM trees, maps, collections and arrays. Most append overloads first
 * call addDescription, which can start a new line padded with one tab per indent level and then
 * writes "description=", before rendering the value or "null". Nesting is tracked by the indent
 * counter that more() raises and less() lowers; the container overloads wrap their elements in a
 * more/less pair, so each change affects only later new lines. Collection and array elements go
 * through appendElement, which recurses into nested containers, and toString returns everything
 * accumulated so far.
 */
package com.norvabex.util.logging;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A utility class to print out strings with nicely laid indentation
 */
public class ToString {
	
	/**
	 * A marker interface for objects whose values are printed inline rather than each on its own line
	 */
	public static interface IToStringSimple { }
	
	
	// ToString helper variables
	private static final char SPACES[] = new char[48]; // padding for the hex dump: 3 chars per byte, 16 bytes per line
	/**
	 * Holds at most 32 tabs, so indentation deeper than 32 levels is printed as 32 even though the
	 * indent counter keeps counting.
	 */
	private static final char TABS[] = new char[32];
	static {
		Arrays.fill(TABS, '\t');
		Arrays.fill(SPACES, ' ');
	}
	/**
	 * Number of bytes shown on each hex dump line.
	 */
	private static final int COLS_BYTE = 16;
	/**
	 * Spaces between the hex column and the ASCII column; the trailing space of the last hex pair
	 * counts as one of them.
	 */
	private static final int GAP = 2;
	
	/**
	 * A null or empty collection yields true; otherwise only the first element decides, so a mixed
	 * collection follows whatever comes first.
	 */
	private static final boolean checkAddNL(Collection<?> collection) {
		// heuristic to decide whether each value is printed individually, unless they are points
		if ((collection == null) || (collection.size() <= 0))
			return true;
		return checkAddNL(collection.iterator().next());
	}
	/**
	 * False means the value is short enough to print inline with comma separators; this holds for
	 * Point and for any class tagged with IToStringSimple.
	 */
	private static final boolean checkAddNL(Object value) {
		// heuristic to decide whether each value is printed individually, unless they are points
		return !(value instanceof Point) && !(value instanceof IToStringSimple);
	}
	private static final boolean checkAddNL(Object[] array) {
		// heuristic to decide whether each value is printed individually, unless they are points
		if ((array == null) || (array.length <= 0))
			return true;
		return checkAddNL(array[0]);
	}
	/**
	 * Maps DataBuffer type constants to names; an unrecognised code is shown with its number, e.g.
	 * "Unknown [42]".
	 */
	private static final String toStringDataType(int type) {
		String strType;
		switch (type) {
		case DataBuffer.TYPE_BYTE:
			strType = "Byte";
			break;
		case DataBuffer.TYPE_DOUBLE:
			strType = "Double";
			break;
		case DataBuffer.TYPE_FLOAT:
			strType = "Float";
			break;
		case DataBuffer.TYPE_INT:
			strType = "Int";
			break;
		case DataBuffer.TYPE_SHORT:
			strType = "Short";
			break;
		case DataBuffer.TYPE_USHORT:
			strType = "UnsignedShort";
			break;
		case DataBuffer.TYPE_UNDEFINED:
			strType = "Undefined";
			break;
		default:
			strType = "Unknown [" + type + "]";
			break;
		}
		return strType;
	}
	
	
	/**
	 * Shared output of every append call; nothing in this class clears it.
	 */
	private final StringBuilder buf;
	/**
	 * Number of tabs written after each new line started by addIndent.
	 */
	private int indent = 0;
	
	
	/**
	 * Creates a new instance writing all content to an internal buffer
	 */
	public ToString( ) {
		this.buf = new StringBuilder( );
	}
	/**
	 * Creates a new instance writing all content to an internal buffer
	 * @param capacity The initial capacity of the underlying buffer
	 */
	public ToString(int capacity) {
		// Delegates with a starting indent of zero.
		this(capacity, 0);
	}
	/**
	 * Creates a new instance writing all content to an internal buffer
	 * @param capacity The initial capacity of the underlying buffer
	 * @param startIndent The startup indent of the new instance
	 */
	public ToString(int capacity, int startIndent) {
		// A zero or negative capacity falls back to the default StringBuilder size.
		this.buf = (capacity > 0) ? (new StringBuilder(capacity)) : (new StringBuilder( ) );
		// A negative indent is clamped to zero; the tabs are written at once because the first
		// line is not started by a newline.
		indent = Math.max(startIndent, 0);
		if (indent > 0) {
			buf.append(TABS, 0, Math.min(indent, TABS.length));
		}
	}
	
	/**
	 * With a null description nothing but the optional line break is written, which is how
	 * container elements are printed without a key.
	 */
	protected final void addDescription(String description, boolean addNL) {
		addIndent(addNL);
		if (description != null) {
			buf.append(description).append('=');
		}
	}
	/**
	 * When addNL is false nothing is written, so the next value continues on the current line.
	 */
	private ToString addIndent(boolean addNL) {
		if (addNL) {
			buf.append('\n');
			buf.append(TABS, 0, Math.min(indent, TABS.length));
		}
		return this;
	}
	
	/**
	 * Raw appends write no description, line break or separator; the caller has to supply them.
	 */
	public ToString append(int value) {
		buf.append(value);
		return this;
	}
	public ToString append(String value) {
		buf.append(value);
		return this;
	}
	/**
	 * Resolves to the Shape overload, which prints a rectangular Area as its bounds.
	 */
	public ToString append(String description, Area shape) {
		return append(description, shape, false);
	}
	public ToString append(String description, boolean value) {
		return append(description, value, false);
	}
	public ToString append(String description, boolean value, boolean addNL) {
		addDescription(description, addNL);
		buf.append(value);
		return this;
	}
	public ToString append(String description, byte[] data) {
		return append(description, data, 0, (data != null ? data.length : 0), false);
	}
	/**
	 * Prints a hex dump: each line holds up to 16 bytes as two-digit hex pairs, followed by the
	 * same bytes as printable ASCII.
	 */
	public ToString append(String description, byte[] data, int offset, int length, boolean addNL) {
		addDescription(description, addNL);
		if (data != null) {
			// A zero-length array or a zero length prints "<empty>" instead of a dump.
			if ((data.length != 0) && (length != 0)) {
				if ((offset < 0) || (length < 0) || (offset > data.length)) {
					buf.append("Invalid offset/length").append(offset).append('/').append(length);
				}
				else {
					// For example, with 10 bytes, offset 4 and length 20, the length becomes 6.
					if ((offset + length) > data.length) // trim if exceeded
						length = data.length - offset;
					final StringBuilder hexLine = new StringBuilder(3*COLS_BYTE);
					final StringBuilder asciiLine = new StringBuilder(COLS_BYTE);
					boolean isEnd, newLine;
					// Each byte is added to both line buffers, and they are flushed after every
					// 16th byte and after the last one.
					for (int i = offset, iLen = (offset + length); i < iLen; i++) {
						final byte ch = data[i];
						// Formatting a byte with %X treats a negative byte as unsigned, so -1
						// prints as FF.
						hexLine.append(String.format("%1$02X", ch)); // byte -> hex string
						hexLine.append(' ');
						// Bytes are signed, so values above 127 are negative here and print as '.'
						// along with the control characters.
						asciiLine.append( (ch >= 32 && ch <= 126) ? (char)ch : '.' ); // ASCII
						isEnd = (i >= iLen - 1);
						// print buffered bytes of line
						final int remainder = (i - offset + 1) % COLS_BYTE;
						newLine = (remainder == 0);
						if (newLine || isEnd) {
							addIndent(true);
							buf.append(hexLine);
							// The padding keeps the ASCII column aligned: a full line of 48 hex
							// characters gets one space, while a last line of 5 bytes (15
							// characters) gets (16-5)*3+2-1 = 34, also reaching column 49.
							buf.append(SPACES, 0, newLine ? 1 : ((COLS_BYTE - remainder)*3 + GAP - 1) );
							buf.append(asciiLine);
							// reset for next line
							if (!isEnd) {
								hexLine.setLength(0);
								asciiLine.setLength(0);
							}
						}
					}
				}
			}
			else
				buf.append("<empty>");
		}
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, Collection<?> collection) {
		// Whether elements get their own lines depends on the first element, e.g. a list of Points
		// prints inline.
		return append(description, collection, false, checkAddNL(collection));
	}
	/**
	 * Elements are indented one level deeper and printed without keys; commas separate them only
	 * when they share a line.
	 */
	public ToString append(String description, Collection<?> collection, boolean addNL, boolean addNLElem) {
		addDescription(description, addNL);
		if (collection == null)
			buf.append("[null]");
		else if (collection.size() > 0) {
			final Iterator<?> iter = collection.iterator( );
			// The indent is raised before any element is written so that nested line breaks pick
			// up the deeper level, and it is restored after the loop.
			more();
			while (iter.hasNext()) {
				final Object elem = iter.next();
				// Dispatches each element by type, so nested collections and arrays are expanded
				// recursively.
				appendElement(null, elem, addNLElem);
				if (!addNLElem && iter.hasNext())
					buf.append(',');
			}
			less();
		}
		else
			buf.append("[empty]");
		return this;
	}
	public ToString append(String description, ColorSpace colorSpace) {
		return append(description, colorSpace, false);
	}
	/**
	 * Writes the class name, the colour space type, the sRGB flag and each component's range as
	 * "i=min-max,", then the ICC profile for ICC-based spaces.
	 */
	public ToString append(String description, ColorSpace colorSpace, boolean addNL) {
		addDescription(description, addNL);
		if (colorSpace != null) {
			buf.append(colorSpace.getClass( ).getSimpleName( ) );
			// type name
			String type;
			switch (colorSpace.getType()) {
			case ColorSpace.TYPE_CMY:
				type = "CMY";
				break;
			case ColorSpace.TYPE_CMYK:
				type = "CMYK";
				break;
			case ColorSpace.TYPE_GRAY:
				type = "Gray";
				break;
			case ColorSpace.TYPE_HLS:
				type = "HLS";
				break;
			case ColorSpace.TYPE_HSV:
				type = "HSV";
				break;
			case ColorSpace.TYPE_Lab:
				type = "Lab";
				break;
			case ColorSpace.TYPE_Luv:
				type = "Luv";
				break;
			case ColorSpace.TYPE_RGB:
				type = "RGB";
				break;
			case ColorSpace.TYPE_XYZ:
				type = "XYZ";
				break;
			case ColorSpace.TYPE_YCbCr:
				type = "YCbCr";
				break;
			case ColorSpace.TYPE_Yxy:
				type = "Yxy";
				break;
			default:
				// Unlisted type codes are shown as their number in brackets.
				type = "[" + colorSpace.getType() + "]";
				break;
			}
			buf.append(", Type=").append(type);
			buf.append(", isCS_sRGB=").append(colorSpace.isCS_sRGB());
			// components
			final int count = colorSpace.getNumComponents( );
			buf.append(", Components:");
			for (int i = 0; i < count; i++) {
				buf.append(" ").append(i).append("=");
				buf.append( colorSpace.getMinValue(i) ).append('-');
				buf.append( colorSpace.getMaxValue(i) ).append(',');
			}
			// profile
			if (colorSpace instanceof ICC_ColorSpace) {
				// The description starts with ", " so the output reads ", Profile=..." in the same
				// line, unless addNL moves it to a new line.
				append(", Profile", ((ICC_ColorSpace)colorSpace).getProfile( ), addNL);
			}
		}
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, DataBuffer dataBuffer) {
		return append(description, dataBuffer, false);
	}
	/**
	 * Prints the buffer class, element type, bank count, size and the default offset followed by
	 * the per-bank offsets.
	 */
	public ToString append(String description, DataBuffer dataBuffer, boolean addNL) {
		addDescription(description, addNL);
		if (dataBuffer != null) {
			buf.append(dataBuffer.getClass( ).getSimpleName( ) );
			buf.append(", Type=").append(toStringDataType(dataBuffer.getDataType( )));
			buf.append(", NumBanks=").append(dataBuffer.getNumBanks( ) );
			buf.append(", Size=").append(dataBuffer.getSize( ) );
			buf.append(", Offset=").append(dataBuffer.getOffset( ) );
			buf.append(", Offsets=").append(Arrays.toString( dataBuffer.getOffsets( ) ) );
		}
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, ICC_Profile profile) {
		return append(description, profile, false);
	}
	/**
	 * Type, PCS type and profile class are printed as their raw int constants, not as names.
	 */
	public ToString append(String description, ICC_Profile profile, boolean addNL) {
		addDescription(description, addNL);
		if (profile != null) {
			buf.append(profile.getClass( ).getSimpleName( ) );
			buf.append(", Type=").append(profile.getColorSpaceType( ) );
			buf.append(", PCSType=").append(profile.getPCSType( ) );
			buf.append(", Class=").append(profile.getProfileClass( ) );
			buf.append(", Version=").append(profile.getMajorVersion( ) );
			buf.append(".").append(profile.getMinorVersion( ) );
		}
		else
			buf.append("null");
		return this;
	}
	/**
	 * Each metadata format supported by the object is listed as "Format [i/n]" with a zero-based
	 * index, followed by its DOM tree one level deeper.
	 */
	public ToString append(String description, IIOMetadata metadata) {
		addDescription(description, false);
		if (metadata != null) {
			final String listFormat[] = metadata.getMetadataFormatNames( );
			for (int i = 0; i < listFormat.length; i++) {
				final String formatCur = listFormat[i];
				addIndent(true);
				buf.append("Format [").append(i).append('/').append(listFormat.length).append("]=").append(formatCur);
				final Node nodeRoot = metadata.getAsTree(formatCur);
				more();
				appendNode(nodeRoot);
				less();
			}
		}
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, int value) {
		return append(description, value, false);
	}
	public ToString append(String description, int value, boolean addNL) {
		addDescription(description, addNL);
		buf.append(value);
		return this;
	}
	public ToString append(String description, Map<?, ?> map) {
		// Entries default to one line each.
		return append(description, map, false, true);
	}
	public ToString append(String description, Map<?, ?> map, boolean addNL, boolean addNLElem) {
		addDescription(description, addNL);
		if (map == null)
			buf.append("[null]");
		else if (map.size() > 0) {
			more();
			final Iterator<? extends Map.Entry<?, ?>> iter = map.entrySet( ).iterator( );
			while (iter.hasNext()) {
				final Map.Entry<?, ?> elem = iter.next();
				// The key goes through String.valueOf, so a null key prints as "null"; the value
				// is appended via its toString and is not expanded recursively as collection
				// elements are.
				addDescription(String.valueOf( elem.getKey( ) ), addNLElem);
				buf.append(elem.getValue( ) );
				if (!addNLElem && iter.hasNext( ))
					buf.append(',');
			}
			less();
		}
		else
			buf.append("[empty]");
		return this;
	}
	public ToString append(String description, Node node) {
		addDescription(description, false);
		if (node != null)
			appendNode(node);
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, Object value) {
		return append(description, value, false);
	}
	/**
	 * The value is rendered by StringBuilder.append(Object), so null prints as "null".
	 */
	public ToString append(String description, Object value, boolean addNL) {
		addDescription(description, addNL);
		buf.append(value);
		return this;
	}
	public ToString append(String description, Object[] array) {
		return append(description, array, false, checkAddNL(array));
	}
	public ToString append(String description, Object[] array, boolean addNL, boolean addNLElem) {
		// Maps the boolean to the separator string form: "\n" puts each element on its own line,
		// "," keeps them inline.
		return append(description, array, addNL, (addNLElem ? "\n" : ",") );
	}
	/**
	 * An elemSep of "\n" puts elements on separate lines with no separator text; null joins them
	 * with nothing; any other string goes between neighbouring elements.
	 */
	public ToString append(String description, Object[] array, boolean addNL, String elemSep) {
		addDescription(description, addNL);
		if (array == null)
			buf.append("[null]");
		else if (array.length > 0) {
			more();
			final boolean addNLElem = (elemSep != null) && elemSep.equals("\n");
			for (int i = 0; i < array.length; i++) {
				final Object elem = array[i];
				appendElement(null, elem, addNLElem);
				if (!addNLElem && (elemSep != null) && (i < array.length - 1))
					buf.append(elemSep);
			}
			less();
		}
		else
			buf.append("[empty]");
		return this;
	}
	public ToString append(String description, Point point) {
		return append(description, point, false);
	}
	public ToString append(String description, Point point, boolean addNL) {
		addDescription(description, addNL);
		if (point != null)
			buf.append( point.x).append('x').append( point.y);
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, Raster raster) {
		return append(description, raster, false);
	}
	/**
	 * Dumps at most the first 100x100 pixels; each pixel is "0x" followed by every band sample in
	 * hex, e.g. samples 255, 0 and 16 give "0xFF0010 ".
	 */
	public ToString append(String description, Raster raster, boolean addNL) {
		addDescription(description, addNL);
		if (raster != null) {
			final int width = Math.min(raster.getWidth( ), 100);
			final int height = Math.min(raster.getHeight( ), 100);
			final int countBand = raster.getNumBands( );
			// Passed back into getPixel so the same array is reused after the first call allocates
			// it.
			int pixel[] = null;
			String strVal;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixel = raster.getPixel(x, y, pixel);
					buf.append("0x");
					for (int z = 0; z < countBand; z++) {
						strVal = String.format("%1$02X", pixel[z]); // sample -> hex string
						buf.append(strVal);
					}
					buf.append(' ');
				}
				// Rows are separated by indented new lines, with no break after the last row.
				if (y < height - 1)
					addIndent(true);
			}
		}
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, Rectangle rect) {
		return append(description, rect, false);
	}
	public ToString append(String description, Rectangle rect, boolean addNL) {
		addDescription(description, addNL);
		if (rect != null) {
			// Printed as "XxY/WxH", e.g. 0x0/640x480.
			buf.append( rect.x).append('x').append( rect.y);
			buf.append('/').append( rect.width).append('x').append( rect.height);
		}
		else
			buf.append("null");
		return this;
	}
	public ToString append(String description, RenderedImage image) {
		return append(description, image, false, false);
	}
	/**
	 * Writes the identity id; with addData the pixel dump of getData() follows on the same line,
	 * otherwise the image's own toString.
	 */
	public ToString append(String description, RenderedImage image, boolean addNL, boolean addData) {
		appendID(description, image, addNL);
		if (image != null) {
			if (addData)
				append(null, image.getData( ) );
			else
				buf.append(' ').append(image);
		}
		return this;
	}
	public ToString append(String description, SampleModel sampleModel) {
		return append(description, sampleModel, false);
	}
	/**
	 * Prints the model class, data type, width x height, the bits per band, the band count and the
	 * data elements per pixel.
	 */
	public ToString append(String description, SampleModel sampleModel, boolean addNL) {
		addDescription(description, addNL);
		if (sampleModel != null) {
			buf.append(sampleModel.getClass( ).getSimpleName( ) );
			buf.append(", Type=").append(toStringDataType(sampleModel.getDataType( )));
			buf.append(", Size=").append(sampleModel.getWidth( ));
			buf.append('x').append(sampleModel.getHeight( ));
			buf.append(", SampleSize=").append(Arrays.toString( sampleModel.getSampleSize( ) ) );
			buf.append(", NumBands=").append(sampleModel.getNumBands( ));
			buf.append(", Elements=").append(sampleModel.getNumDataElements( ));
		}
		else
			buf.append("null");
		return this;
	}
	/**
	 * A rectangular Area is printed as its bounds; any other shape lists its path segments as
	 * coordinate pairs, marking move-to with "->", curves with "?" and close with "|", while
	 * line-to has no marker.
	 */
	public ToString append(String description, Shape shape, boolean addNL) {
		addDescription(description, addNL);
		if (shape != null) {
			if ( (shape instanceof Area) && ((Area)shape).isRectangular( ) ) // optimize for rectangles
				append(null, shape.getBounds( ) );
			else {
				// A null transform yields the shape's untransformed coordinates.
				final PathIterator pi = shape.getPathIterator(null);
				// A cubic segment writes 6 coordinates; only the first point is printed.
				final float points[] = new float[6];
				buf.append(" [");
				while (!pi.isDone( )) {
					final int type = pi.currentSegment(points);
					switch (type) {
					case PathIterator.SEG_MOVETO:
						buf.append("->");
						break;
					case PathIterator.SEG_CUBICTO:
						buf.append("?");
						break;
					case PathIterator.SEG_LINETO:
						break;
					case PathIterator.SEG_CLOSE:
						buf.append("|");
						break;
					case PathIterator.SEG_QUADTO:
						buf.append("?");
						break;
					default:
						assert false;
						break;
					}
					buf.append(points[0]).append('x').append(points[1]);
					pi.next( );
					if (!pi.isDone( ))
						buf.append(", ");
				}
				buf.append(']');
			}
		}
		else
			buf.append("null");
		return this;
	}
	/**
	 * Prints each attribute as "name=value" on its own line; the first one starts a new line only
	 * when addNL is true.
	 */
	private void appendAttributes(NamedNodeMap listAttr, boolean addNL) {
		final int count = listAttr.getLength( );
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				addIndent(i != 0 || addNL);
				final Node nodeAttr = listAttr.item(i);
				buf.append(nodeAttr.getNodeName( ));
				buf.append("=");
				buf.append(nodeAttr.getNodeValue( ));
			}
		}
	}
	public ToString appendID(String description, Object value) {
		return appendID(description, value, false);
	}
	/**
	 * Prints "@" and the identity hash in hex, which tells instances apart without calling their
	 * toString.
	 */
	public ToString appendID(String description, Object value, boolean addNL) {
		addDescription(description, addNL);
		if (value != null) {
			buf.append('@').append( Integer.toHexString( System.identityHashCode(value) ) );
		}
		else
			buf.append("null");
		return this;
	}
	/**
	 * Points and Rectangles use their compact forms, while nested collections and arrays decide
	 * their own layout from their first element; anything else falls back to toString.
	 */
	private ToString appendElement(String description, Object value, boolean addNL) {
		if (value instanceof Point)
			append(description, (Point)value, addNL);
		else if (value instanceof Rectangle)
			append(description, (Rectangle) value, addNL);
		else if (value instanceof Collection<?>) {
			final Collection<?> collection = (Collection<?>) value;
			append(description, collection, addNL, checkAddNL(collection) );
		}
		else if (value instanceof Object[]) {
			final Object array[] = (Object[])value;
			append(description, array, addNL, checkAddNL(array) );
		}
		else {
			addDescription(description, addNL);
			buf.append(value);
		}
		return this;
	}
	/**
	 * Each node starts a new line, with text nodes shown as their quoted data and other nodes by
	 * name; attributes and children go one level deeper, so the recursion depth equals the tree
	 * depth.
	 */
	private void appendNode(Node node) {
		addIndent(true);
		final int typeNode = node.getNodeType( );
		if (typeNode == Node.TEXT_NODE)
			buf.append("\"").append( ( (Text)node).getData( ) ).append("\"");
		else
			buf.append(node.getNodeName( ));
		more( );
		if (node.hasAttributes( )) {
			final NamedNodeMap listAttrib = node.getAttributes( );
			appendAttributes(listAttrib, true);
		}
		// print children recursively
		final NodeList children = node.getChildNodes( );
		for (int i = 0; i < children.getLength( ); i++) {
			final Node nodeCur = children.item(i);
			appendNode(nodeCur);
		}
		less( );
	}
	
	
	/**
	 * Stops at zero, so extra calls cannot make the indent negative.
	 */
	public ToString less( ) {
		if (indent > 0)
			indent--;
		return this;
	}
	/**
	 * Has no upper bound, but addIndent prints at most 32 tabs.
	 */
	public ToString more( ) {
		indent++;
		return this;
	}
	
	@Override
	public String toString( ) {
		// Returns all text so far; the buffer is kept, so later appends extend the same text.
		return buf.toString( );
	}
}
