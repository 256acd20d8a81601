import javax.microedition.lcdui.Graphics;

/**
 * A 1-bit font from t-resource 5 (regular) or 4 (bold), drawn in the current colour of the Graphics.
 * Data: u8 height, u8 first char, u8 count, count x u8 advance (0 = no glyph), u16 strip width, then
 * height rows of a 1-bit strip (MSB first, each row padded to a byte) holding the glyphs side by side
 * in char order. A char without a glyph is drawn as '?'.
 */
class BitmapFont {

	// Both faces have the same height.
	private static int height;

	private final boolean bold;
	private final int first;
	private final int[] widths;
	private final int[] offsets;
	private final int stride;
	private final byte[] data;
	private final int bitsStart;

	BitmapFont(boolean bold) {
		this.bold = bold;
		data = Utils.getResourceData(bold ? 4 : 5);
		first = data[1] & 0xFF;
		int count = data[2] & 0xFF;
		widths = new int[count];
		offsets = new int[count];
		int x = 0;
		for (int i = 0; i < count; i++) {
			widths[i] = data[3 + i] & 0xFF;
			offsets[i] = x;
			x += widths[i];
		}
		// The strip width rounded up to whole bytes: 1001 pixels give 126 bytes per row.
		stride = (((data[3 + count] & 0xFF) << 8 | (data[4 + count] & 0xFF)) + 7) >> 3;
		// Skips 3 header bytes, count advances and 2 bytes of strip width.
		bitsStart = 5 + count;
		// Set by every construction; the last font built sets the shared height.
		height = data[0] & 0xFF;
	}

	static int getHeight() {
		return height;
	}

	// The glyph index of c, or that of '?' when c has none.
	private int glyph(char c) {
		int i = c - first;
		if (i < 0 || i >= widths.length || widths[i] == 0) {
			// The font must have a glyph for '?', which every char without one borrows.
			i = '?' - first;
		}
		return i;
	}

	int charWidth(char c) {
		return widths[glyph(c)];
	}

	int charsWidth(char[] s, int offset, int len) {
		int w = 0;
		for (int i = offset; i < offset + len; i++) {
			w += widths[glyph(s[i])];
		}
		return w;
	}

	int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += widths[glyph(s.charAt(i))];
		}
		return w;
	}

	/**
	 * Anchors: LEFT, HCENTER or RIGHT with TOP, BOTTOM or BASELINE (the baseline is 2 rows above the bottom).
	 */
	void drawChars(Graphics g, char[] s, int offset, int len, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= charsWidth(s, offset, len) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= charsWidth(s, offset, len);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			// Two rows above the bottom: for height 14 the top ends up 12 rows above the baseline
			// point.
			y -= height - 2;
		}
		for (int i = offset; i < offset + len; i++) {
			int k = glyph(s[i]);
			drawGlyph(g, offsets[k], widths[k], x, y);
			x += widths[k];
		}
	}

	/**
	 * As drawChars; the last argument is not used (the callers pass 0).
	 */
	void drawString(Graphics g, String s, int x, int y, int anchor, int extra) {
		char[] c = s.toCharArray();
		drawChars(g, c, 0, c.length, x, y, anchor);
	}

	// Draws each run of set bits in a glyph row as a 1-pixel-high rectangle.
	private void drawGlyph(Graphics g, int gx, int w, int x, int y) {
		for (int row = 0; row < height; row++) {
			int p = bitsStart + row * stride;
			int run = -1;
			// i runs to w, one past the glyph, so a run that reaches the right edge is closed and
			// drawn.
			for (int i = 0; i <= w; i++) {
				int b = gx + i;
				// Bits are read at strip column gx + i: the glyph's offset plus the column.
				boolean set = i < w && (data[p + (b >> 3)] & (0x80 >> (b & 7))) != 0;
				if (set && run < 0) {
					run = i;
				} else if (!set && run >= 0) {
					g.fillRect(x + run, y + row, i - run, 1);
					run = -1;
				}
			}
		}
	}

	public String toString() {
		return "BitmapFont[" + (bold ? "bold" : "regular") + ", height " + height + "]";
	}
}
