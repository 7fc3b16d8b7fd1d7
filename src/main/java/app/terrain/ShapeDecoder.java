/*
 * Decodes a binary vector-shape resource into edges handed to a Target, scaled and optionally
 * rotated so the shape spans the target's width around its centre. load opens the stream through
 * the Platform, reads a header and bounding box to build a fixed-point transform, then readTags
 * walks tagged records. Shape tags go through readStyles and readShapeRecord, which move a cursor
 * by deltas and emit edges through lineTo or curveTo. Every read shares one buffered byte source
 * and a bit buffer, and byte-level reads drop leftover bits so that later bit fields start on a
 * byte boundary. The three-argument load uses the target field, so the overload that sets it must
 * run first.
 */
package app.terrain;

import java.io.IOException;
import java.io.InputStream;

public class ShapeDecoder extends MathUtil {

	/**
	 * Holds the unread low bits of the current byte; bitCount says how many of them are valid.
	 */
	int bitBuffer;
	int bitCount;
	int[] colours = new int[16];
	Target target;
	int bytesRead;
	int fillColour0;
	int fillColour1;
	InputStream input;
	int fillBits;
	int lineBits;
	/**
	 * Value of bytesRead at which the current tag's body ends.
	 */
	int tagEnd;
	int screenX;
	int screenY;
	int minX;
	int maxX;
	int minY;
	int maxY;
	/**
	 * Screen centre in units of 1/32768 pixel; moveBy adds the transformed cursor to it.
	 */
	int originX;
	int originY;
	int scaleX;
	int skewX;
	int scaleY;
	int skewY;
	/**
	 * Cursor in shape units, relative to the centre of the shape's bounds.
	 */
	int cursorX;
	int cursorY;
	int startX;
	int startY;
	byte[] buffer = new byte[128];
	int bufferPos;
	int bufferLength;

	// Squared distance from (px, py) to the segment (x1, y1)-(x2, y2); 0 when the point is one of its ends.
	private final int segmentDistanceSq(int px, int py, int x1, int y1, int x2, int y2) {
		int dx = px - x1;
		int dy = py - y1;
		if ((dx != 0 || dy != 0) && (px != x2 || py != y2)) {
			int segX = x2 - x1;
			int segY = y2 - y1;
			if (segX != 0 || segY != 0) {
				int t = (((dx * segX + dy * segY) << 15)
						/ (segX * segX + segY * segY));
				if (t >= 0 && t < 32768) {
					int nearX = x1 + ((t * segX) >> 15);
					int nearY = y1 + ((t * segY) >> 15);
					int offX = nearX - px;
					int offY = nearY - py;
					return offX * offX + offY * offY;
				}
				return Integer.MAX_VALUE;
			}
			return Integer.MAX_VALUE;
		}
		return 0;
	}

	private final int readByte() {
		resetBits();
		return nextByte();
	}

	/**
	 * Bits are taken most significant first. Example: 3 bits 101 buffered and count 5 give 10100,
	 * then a new byte 0xC3 adds its top 2 bits (11) for 10111, leaving its low 6 bits buffered.
	 */
	private final int readBits(int count) {
		int value = 0;
		int shift;
		while ((shift = count - bitCount) > 0) {
			value |= bitBuffer << shift;
			count -= bitCount;
			bitBuffer = nextByte();
			bitCount = 8;
		}
		value |= bitBuffer >> -shift;
		bitCount -= count;
		bitBuffer &= 255 >> 8 - bitCount;
		return value;
	}

	private final int readColour(int shapeVersion) {
		int red = readByte();
		int green = readByte();
		int blue = readByte();
		int alpha = shapeVersion == 3 ? readByte() : 0;
		// Packs the channels as alpha, red, green, blue from high byte to low; alpha stays 0
		// unless shapeVersion is 3.
		return red << 16 | green << 8 | blue | alpha << 24;
	}

	private final int readInt() {
		// Little-endian: the low 16 bits come first.
		return (readShort() | nextByte() << 16 | nextByte() << 24);
	}

	// Reads a transform matrix and discards it.
	private final void skipMatrix() {
		resetBits();
		if (readBits(1) != 0) {
			int bits = readBits(5);
			readSignedBits(bits);
			readSignedBits(bits);
		}
		if (readBits(1) != 0) {
			int bits = readBits(5);
			readSignedBits(bits);
			readSignedBits(bits);
		}
		int bits = readBits(5);
		readSignedBits(bits);
		readSignedBits(bits);
	}

	private final void readBounds() {
		resetBits();
		int bits = readBits(5);
		minX = readSignedBits(bits);
		maxX = readSignedBits(bits);
		minY = readSignedBits(bits);
		maxY = readSignedBits(bits);
	}

	private final int readSignedBits(int count) {
		int value = readBits(count);
		// Sign-extends from the field's top bit: 4 bits holding 1110 become -2.
		if ((value & 1 << count - 1) != 0)
			value |= -1 << count;
		return value;
	}

	private final int readShort() {
		resetBits();
		return nextByte() | nextByte() << 8;
	}

	// Reads a tag header, remembers where the tag ends and returns the tag code.
	private final int readTagHeader() {
		int header = readShort();
		// The low 6 bits give the length and the upper bits the code; at end of stream the header
		// reads as -1, which yields code -1.
		int length = header & 63;
		int code = header >> 6;
		if (length == 63)
			length = readInt();
		tagEnd = bytesRead + length;
		return code;
	}

	private final void resetBits() {
		bitBuffer = 0;
		bitCount = 0;
	}

	private final void lineTo(int dx, int dy) {
		int fromX = screenX;
		int fromY = screenY;
		moveBy(dx, dy);
		target.addEdge(fromX, fromY, screenX, screenY, fillColour0, fillColour1);
	}

	/**
	 * Sets the target before the three-argument load, which reads its size and sends edges to it.
	 */
	public final void load(Platform platform, Target target, String name, int x,
			int y, int width, int height, int angle) {
		this.target = target;
		target.setArea(x, y, width, height);
		if (!load(platform, name, angle))
			System.out.println("Could not open ");
	}

	public final boolean load(Platform platform, String name, int angle) {
		bytesRead = 0;
		bufferPos = 0;
		bufferLength = 0;
		StringBuffer path = new StringBuffer("/");
		path.append(name);
		input = platform.openResource(path.toString());
		if (input == null)
			return false;
		// Skips four header bytes and a 32-bit value before the bounds.
		nextByte();
		nextByte();
		nextByte();
		nextByte();
		readInt();
		readBounds();
		int width = maxX - minX;
		int height = maxY - minY;
		// Starting at minus half the size centres the shape on the origin.
		cursorX = -width >> 1;
		startX = cursorX;
		cursorY = -height >> 1;
		startY = cursorY;
		int targetWidth = target.getWidth() << 15;
		int targetHeight = target.getHeight() << 15;
		originX = targetWidth >> 1;
		originY = targetHeight >> 1;
		// Maps one shape unit to target pixels in 1/32768 units: a width of 5120 on a 256-pixel
		// target gives 1638, so 5120 units span about 256<<15.
		int scale = targetWidth / width;
		if (angle != 0) {
			int cos = MathUtil.cosFixed(angle);
			int sin = MathUtil.sinFixed(angle);
			scaleX = MathUtil.multiplyFixed(scale, cos);
			skewX = MathUtil.multiplyFixed(scale, -sin);
			scaleY = MathUtil.multiplyFixed(scale, cos);
			skewY = MathUtil.multiplyFixed(scale, sin);
		} else {
			scaleX = scale;
			skewX = 0;
			scaleY = scale;
			skewY = 0;
		}
		// Two 16-bit header values follow the bounds and are skipped.
		readShort();
		readShort();
		readTags(false, 0);
		target.finish();
		try {
			input.close();
		} catch (IOException ioexception) {
		}
		input = null;
		return true;
	}

	private final void readShape(int shapeVersion) {
		fillColour0 = 0;
		fillColour1 = 0;
		cursorX = startX;
		cursorY = startY;
		// Skips a 16-bit value; readBounds then overwrites the header bounds, which no longer
		// matter because the scale was fixed in load.
		readShort();
		readBounds();
		boolean done = false;
		readStyles(shapeVersion);
		fillBits = readBits(4);
		lineBits = readBits(4);
		// A shape cut short by the end of the stream ends when its reads pass tagEnd.
		while (!done && bytesRead <= tagEnd) {
			done = readShapeRecord(shapeVersion);
		}
	}

	// Returns true when the end of the shape has been reached.
	private final boolean readShapeRecord(int shapeVersion) {
		boolean isEdge = (readBits(1) != 0);
		if (!isEdge) {
			// Flag bits: 1 moves the cursor to an offset from the shape start, 2 and 4 pick the
			// two fill colours, 8 skips a line style, 16 reads a new style table.
			int flags = readBits(5);
			if (flags == 0)
				return true;
			if ((flags & 0x1) != 0) {
				cursorX = startX;
				cursorY = startY;
				readDelta(readBits(5));
			}
			if ((flags & 0x2) != 0)
				fillColour0 = colours[readBits(fillBits)];
			if ((flags & 0x4) != 0)
				fillColour1 = colours[readBits(fillBits)];
			if ((flags & 0x8) != 0)
				readBits(lineBits);
			if ((flags & 0x10) != 0) {
				readStyles(shapeVersion);
				fillBits = readBits(4);
				lineBits = readBits(4);
			}
			if ((flags & 0x80) != 0)
				return true;
			return false;
		}
		boolean isStraight = readBits(1) != 0;
		if (isStraight) {
			// Delta widths are stored minus 2.
			int bits = readBits(4) + 2;
			boolean general = readBits(1) != 0;
			if (general) {
				int dx = readSignedBits(bits);
				int dy = readSignedBits(bits);
				lineTo(dx, dy);
			} else {
				boolean vertical = readBits(1) != 0;
				if (vertical) {
					lineTo(0, readSignedBits(bits));
				} else {
					lineTo(readSignedBits(bits), 0);
				}
			}
		} else {
			// A curve stores the control point as a delta from the current point and the end point
			// as a delta from the control point.
			int bits = readBits(4) + 2;
			int fromX = screenX;
			int fromY = screenY;
			readDelta(bits);
			int controlX = screenX;
			int controlY = screenY;
			readDelta(bits);
			curveTo(fromX, fromY, controlX, controlY, screenX, screenY);
		}
		return false;
	}

	private final void readStyles(int shapeVersion) {
		// A count of 255 means the real count follows as a 16-bit value.
		int fillCount = readByte();
		if (fillCount == 255)
			fillCount = readShort();
		// Fill indices start at 1 and colours[0] is never written, so index 0 keeps its initial 0.
		if (colours.length <= fillCount)
			colours = new int[fillCount + 1];
		for (int index = 1; index <= fillCount; index++) {
			int fillType = readByte();
			if ((fillType & 0x10) != 0) {
				// gradient fills are skipped
				skipMatrix();
				int stops = readByte();
				// Each stop is a ratio byte followed by a colour, with alpha in version 3.
				for (int stop = 0; stop < stops; stop++) {
					readByte();
					readColour(shapeVersion);
				}
			} else if ((fillType & 0x40) != 0)
				skipMatrix();
			else {
				int colour = readColour(shapeVersion);
				// Only solid fills get a colour, converted through the target.
				this.colours[index] = this.target.mapColour(colour);
			}
		}
		int lineCount = readByte();
		if (lineCount == 255)
			lineCount = readShort();
		// Line styles are read only to skip them: each is a width and a colour, with alpha in
		// version 3.
		for (int index = 1; index <= lineCount; index++) {
			readShort();
			readColour(shapeVersion);
		}
	}

	private final void readTags(boolean skipHeader, int reserved) {
		if (skipHeader) {
			readShort();
			readShort();
		}
		boolean done = false;
		while (!done) {
			int code = readTagHeader();
			switch (code) {
				case 2:
					readShape(0);
					break;
				case 32:
					readShape(3);
					break;
				case 22:
					readShape(2);
					break;
				case 0:
				case -1:
					done = true;
					break;
				// Unhandled tags are skipped byte by byte up to tagEnd.
				default: {
					while (bytesRead < tagEnd)
						nextByte();
				}
			}
		}
	}

	// Splits a quadratic curve until each piece can be drawn as a straight edge.
	private final void curveTo(int x0, int y0, int controlX, int controlY, int x1, int y1) {
		// Coordinates are in 1/32768 pixel, so shifting by 15 gives pixel rows.
		int row0 = y0 >> 15;
		int controlRow = controlY >> 15;
		int row1 = y1 >> 15;
		int rows = row0 - row1;
		// One straight edge is enough when the ends lie within a row of each other and the control
		// point shares a row with one end; otherwise the curve is halved at its midpoint.
		if (rows >= -1 && rows <= 1 && (row0 == controlRow || row1 == controlRow))
			target.addEdge(x0, y0, x1, y1, fillColour0, fillColour1);
		else {
			int midX0 = x0 + controlX >> 1;
			int midX1 = controlX + x1 >> 1;
			int midX = midX0 + midX1 >> 1;
			int midY0 = y0 + controlY >> 1;
			int midY1 = controlY + y1 >> 1;
			int midY = midY0 + midY1 >> 1;
			// Example: ends on row 0 and control on row 3 put the midpoint on row 1, at distance 1
			// from the chord, so both halves recurse.
			int distance = segmentDistanceSq(midX >> 15, midY >> 15, x0 >> 15,
					row0, x1 >> 15, row1);
			if (distance == 0)
				target.addEdge(x0, y0, x1, y1, fillColour0, fillColour1);
			else {
				curveTo(x0, y0, midX0, midY0, midX, midY);
				curveTo(midX, midY, midX1, midY1, x1, y1);
			}
		}
	}

	private final int nextByte() {
		try {
			// Counted even at end of stream, so bytesRead keeps growing and readShape's loop ends
			// once it passes tagEnd.
			bytesRead++;
			if (bufferPos == bufferLength) {
				bufferLength = input.read(buffer, 0, buffer.length);
				bufferPos = 0;
				if (bufferLength <= 0) {
					// Emptied, so every later call reads the stream again and also gets -1.
					bufferLength = 0;
					return -1;
				}
			}
			return buffer[bufferPos++] & 0xff;
		} catch (IOException ioexception) {
			return -1;
		}
	}

	private final void readDelta(int bits) {
		moveBy(readSignedBits(bits), readSignedBits(bits));
	}

	private final void moveBy(int dx, int dy) {
		cursorX += dx;
		cursorY += dy;
		// screen = origin + cursor times the scale and skew terms, all in 1/32768 pixel.
		screenX = originX + cursorX * scaleX + cursorY * skewX;
		screenY = originY + cursorY * scaleY + cursorX * skewY;
	}
}
