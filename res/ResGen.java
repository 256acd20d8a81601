import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Builds the client's packed resource files from the plain sources in res/.
 * Usage: java res/ResGen.java RESDIR OUTDIR. Writes OUTDIR/v (slots 64..92, bundled in the jar) and
 * OUTDIR/t.rec (the RMS "r" record: u16 plain length + raw deflate of the packed t-file, slots 0..12);
 * slot 70 of v is the SHA-256 of t.rec. Packed file: int table off[0..K] then the slots back to back,
 * slot k starting at 4k + 8 + off[k] (see Utils.getResourceData).
 */
public class ResGen {

	static File dir;
	static Map<Integer, BufferedImage> images = new HashMap<>();
	static Map<Integer, Boolean> cFormat = new HashMap<>();
	static Map<Character, Integer> palette = new HashMap<>();
	/**
	 * The 72 colours of skin.txt by index; the "skin" image operation writes them as one pixel
	 * row.
	 */
	static int[] skinColours = new int[72];

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		List<String> skin = lines("skin.txt");
		// skin.txt must hold at least 72 colour lines in index order; a line whose first field is
		// not its own index stops the build.
		for (int i = 0; i < 72; i++) {
			String[] f = skin.get(i).split("\\s+");
			if (Integer.parseInt(f[0]) != i) throw new IOException("skin.txt: line " + i + " is colour " + f[0]);
			skinColours[i] = colour(f[1]);
		}
		// Runs after skinColours is filled, since the "skin" operation reads it.
		readImages();

		// Slots 0..12 of the t-file. fillImages below puts images 0..12 into the slots left null,
		// and any slot still null is packed as empty.
		byte[][] t = new byte[13][];
		t[1] = jpegTables();
		t[4] = font(true);
		t[5] = font(false);
		t[6] = miniJpeg();
		fillImages(t, 0);
		byte[] plain = pack(t);
		// The record keeps the plain length as an unsigned 16-bit value, so 65535 bytes and more
		// are refused.
		if (plain.length >= 65535) throw new IOException("t-file too large: " + plain.length);
		byte[] packed = deflate(plain);
		byte[] rec = new byte[packed.length + 2];
		// Big-endian length header: a plain length of 40000 gives the bytes 0x9C, 0x40.
		rec[0] = (byte) (plain.length >> 8);
		rec[1] = (byte) plain.length;
		System.arraycopy(packed, 0, rec, 2, packed.length);

		// v slot k is resource 64 + k, so v[6] is resource 70 and v[23] is resource 87.
		byte[][] v = new byte[29][];
		v[0] = config();
		v[1] = strings();
		v[2] = entries("bookmarks.txt");
		v[3] = entries("search-engines.txt");
		// Hashes the finished record, length header included, so it must come after the copy
		// above.
		v[6] = MessageDigest.getInstance("SHA-256").digest(rec);
		v[23] = typedUrls();
		fillImages(v, 64);
		Files.write(new File(out, "v").toPath(), pack(v));
		Files.write(new File(out, "t.rec").toPath(), rec);
		// pack(v) runs again here only for the printed size.
		System.out.println("ResGen: t-file " + plain.length + " bytes (record " + rec.length + "), v-file " + pack(v).length + " bytes");
	}

	static List<String> lines(String name) throws IOException {
		List<String> r = new ArrayList<>();
		for (String s : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			// Blank lines and lines whose first character is '#' are dropped. Kept lines are not
			// trimmed, so an indented '#' line is kept.
			if (s.trim().length() > 0 && !s.startsWith("#")) r.add(s);
		}
		return r;
	}

	/** The index table (slots + sentinel) followed by the slots; absent slots are empty. */
	static byte[] pack(byte[][] slots) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The table has slots.length + 1 entries, so the first slot begins right after it. Entry k
		// is the slot's start minus (4k + 8), which the reader adds back. Example, slots of 5 and
		// 3 bytes: the table is 12 bytes and holds 4, 5, 4, giving starts 12 and 17 and the end
		// 20.
		int start = 4 * (slots.length + 1);
		for (int k = 0; k <= slots.length; k++) {
			d.writeInt(start - 4 * k - 8);
			// A null slot adds no bytes, so its start equals the next one and its length reads as
			// 0.
			if (k < slots.length && slots[k] != null) start += slots[k].length;
		}
		for (byte[] s : slots) {
			if (s != null) d.write(s);
		}
		return b.toByteArray();
	}

	static byte[] deflate(byte[] in) {
		// Level 9 with nowrap: raw deflate, with no zlib header or checksum.
		Deflater z = new Deflater(9, true);
		z.setInput(in);
		z.finish();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!z.finished()) b.write(buf, 0, z.deflate(buf));
		z.end();
		return b.toByteArray();
	}

	/** config.txt: "TYPE NAME = VALUE" lines (int, utf, bool) in the order readCustomizations reads them. */
	static byte[] config() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Only the type before the first space and the value after the first '=' are written,
		// never the name, so the order of the lines is the record's layout. A line without a space
		// fails in substring.
		for (String s : lines("config.txt")) {
			String type = s.substring(0, s.indexOf(' '));
			String value = s.substring(s.indexOf('=') + 1).trim();
			if (type.equals("int")) d.writeInt(Integer.parseInt(value));
			else if (type.equals("bool")) d.writeBoolean(Boolean.parseBoolean(value));
			else if (type.equals("utf")) d.writeUTF(value);
			else throw new IOException("config.txt: bad type " + type);
		}
		return b.toByteArray();
	}

	/** strings-en.txt: "locale", "name" and "tlds" lines, then "ID text"; ids not listed are empty. */
	static byte[] strings() throws IOException {
		Map<String, String> head = new HashMap<>();
		Map<Integer, String> text = new HashMap<>();
		int count = 0;
		for (String s : lines("strings-en.txt")) {
			int sp = s.indexOf(' ');
			// A line of one word gets the empty value.
			String key = sp < 0 ? s : s.substring(0, sp), value = sp < 0 ? "" : s.substring(sp + 1);
			// A key starting with a digit is a string id; a repeated id keeps its last text.
			if (Character.isDigit(key.charAt(0))) {
				int id = Integer.parseInt(key);
				text.put(id, value);
				count = Math.max(count, id + 1);
			} else {
				head.put(key, value);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(1);
		d.writeUTF(head.get("locale"));
		// The written count is one more than the number of id strings that follow: ids up to 149
		// give count 150, and 151 is written.
		d.writeShort(count + 1);
		d.writeUTF(head.get("name"));
		d.writeUTF(head.get("tlds"));
		for (int i = 0; i < count; i++) d.writeUTF(text.containsKey(i) ? text.get(i) : "");
		return b.toByteArray();
	}

	/** "FLAGS | URL | TITLE" lines as the entry vector readVector(false, ...) reads. */
	static byte[] entries(String name) throws IOException {
		List<String> l = lines(name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The count is one byte, so there are 255 lines at most; writeByte keeps only the low 8
		// bits.
		d.writeByte(l.size());
		for (String s : l) {
			String[] f = s.split("\\|");
			// URL comes before TITLE, unlike the line's order, and the flag byte sits between two
			// zero shorts. A '|' inside the title splits it further, and only the part before it
			// is kept.
			d.writeUTF(f[1].trim());
			d.writeUTF(f[2].trim());
			d.writeShort(0);
			d.writeByte(Integer.parseInt(f[0].trim()));
			d.writeShort(0);
		}
		return b.toByteArray();
	}

	static byte[] typedUrls() throws IOException {
		List<String> l = lines("typed-urls.txt");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// One-byte count, as in entries().
		d.writeByte(l.size());
		for (String s : l) d.writeUTF(s.trim());
		return b.toByteArray();
	}

	static int colour(String s) {
		// Parsed as a long, so an 8-digit value above 7FFFFFFF does not overflow. Up to 6 digits
		// get an opaque alpha: "336699" gives 0xFF336699, while "80336699" stays as it is.
		long c = Long.parseLong(s, 16);
		return (int) (s.length() <= 6 ? c | 0xFF000000L : c);
	}

	/** images.txt: see the comment at its top. */
	static void readImages() throws IOException {
		BufferedImage img = null;
		int[] art = null;
		for (String s : lines("images.txt")) {
			String[] f = s.trim().split("\\s+");
			// Inside an art block every line up to "end" is a pixel row.
			if (art != null) {
				if (f[0].equals("end")) {
					art = null;
				} else {
					// The untrimmed line is used: character i is pixel art[0] + i. A '.' leaves
					// the pixel, and any other character must be a palette key.
					for (int i = 0; i < s.length(); i++) {
						if (s.charAt(i) != '.') img.setRGB(art[0] + i, art[1], palette.get(s.charAt(i)));
					}
					// Each row moves down one line.
					art[1]++;
				}
				continue;
			}
			// Numeric fields land in n by position; n[0] stays 0, and a word gives 0.
			int[] n = new int[f.length];
			for (int i = 1; i < f.length; i++) {
				n[i] = f[i].matches("-?\\d+") ? Integer.parseInt(f[i]) : 0;
			}
			// The last field counts as a colour whenever it is all hex digits, so a plain number
			// there yields one too. Only the operations that draw with c read it.
			int c = f[f.length - 1].matches("[0-9a-fA-F]+") ? colour(f[f.length - 1]) : 0;
			switch (f[0]) {
			case "image":
				// Later operations draw into the image declared last; its id picks the file and
				// the slot in fillImages.
				img = new BufferedImage(n[2], n[3], BufferedImage.TYPE_INT_ARGB);
				images.put(n[1], img);
				cFormat.put(n[1], f.length > 4 && f[4].equals("C"));
				break;
			case "copy":
				// The source image must be declared earlier in the file.
				img.getGraphics().drawImage(images.get(n[1]), 0, 0, null);
				break;
			case "pal":
				palette.put(f[1].charAt(0), c);
				break;
			case "art":
				art = new int[] { n[1], n[2] };
				break;
			case "fill":
				for (int y = 0; y < n[4]; y++)
					for (int x = 0; x < n[3]; x++) img.setRGB(n[1] + x, n[2] + y, c);
				break;
			case "rect":
				for (int x = 0; x < n[3]; x++) {
					img.setRGB(n[1] + x, n[2], c);
					img.setRGB(n[1] + x, n[2] + n[4] - 1, c);
				}
				for (int y = 0; y < n[4]; y++) {
					img.setRGB(n[1], n[2] + y, c);
					img.setRGB(n[1] + n[3] - 1, n[2] + y, c);
				}
				break;
			case "vgrad":
				// vgrad X Y W H FROM TO: row 0 is FROM and row H-1 is TO. max(1, ...) keeps a
				// one-row gradient from dividing by zero.
				int c2 = colour(f[6]);
				c = colour(f[5]);
				for (int y = 0; y < n[4]; y++) {
					int m = mix(c, c2, y, Math.max(1, n[4] - 1));
					for (int x = 0; x < n[3]; x++) img.setRGB(n[1] + x, n[2] + y, m);
				}
				break;
			case "oval":
				// A pixel is set when its centre lies in the ellipse inscribed in the W x H box.
				double rx = n[3] / 2.0, ry = n[4] / 2.0;
				for (int y = 0; y < n[4]; y++)
					for (int x = 0; x < n[3]; x++) {
						double dx = (x + 0.5 - rx) / rx, dy = (y + 0.5 - ry) / ry;
						if (dx * dx + dy * dy <= 1) img.setRGB(n[1] + x, n[2] + y, c);
					}
				break;
			case "line":
				// line X0 Y0 X1 Y1: one point per step along the longer axis, both ends included;
				// a zero-length line sets one pixel.
				int steps = Math.max(Math.abs(n[3] - n[1]), Math.abs(n[4] - n[2]));
				for (int i = 0; i <= steps; i++) {
					img.setRGB(n[1] + Math.round((n[3] - n[1]) * (float) i / Math.max(1, steps)),
							n[2] + Math.round((n[4] - n[2]) * (float) i / Math.max(1, steps)), c);
				}
				break;
			case "shadow":
				// shadow X Y W H X0 Y0 X1 Y1 RADIUS ALPHA: black whose alpha falls off with the
				// distance from the core rectangle X0..X1 x Y0..Y1.
				for (int y = n[2]; y < n[2] + n[4]; y++)
					for (int x = n[1]; x < n[1] + n[3]; x++) {
						// dx and dy are 0 inside the core, so the core gets the full ALPHA. At
						// RADIUS from it the alpha reaches 0 and is clamped there. Example: ALPHA
						// 80, RADIUS 4, distance 2 gives alpha 0x40.
						int dx = Math.max(0, Math.max(n[5] - x, x - n[7]));
						int dy = Math.max(0, Math.max(n[6] - y, y - n[8]));
						double a = Integer.parseInt(f[10], 16) * (1 - Math.sqrt(dx * dx + dy * dy) / n[9]);
						// The RGB bits are zero: the pixel becomes black of that alpha, replacing
						// what was there.
						img.setRGB(x, y, Math.max(0, (int) Math.round(a)) << 24);
					}
				break;
			case "text":
				// text CENTRE_X BASELINE SIZE plain|bold COLOUR WORDS...
				String words = s.trim().split("\\s+", 7)[6];
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(new Font("DejaVu Sans", f[4].equals("bold") ? Font.BOLD : Font.PLAIN, n[3]));
				g.setColor(new java.awt.Color(colour(f[5]), true));
				// The text starts half its measured width to the left of CENTRE_X.
				g.drawString(words, n[1] - g.getFontMetrics().stringWidth(words) / 2, n[2]);
				g.dispose();
				break;
			case "skin":
				// Writes x 0..71 of row n[1]; the image must be at least 72 wide.
				for (int x = 0; x < 72; x++) img.setRGB(x, n[1], skinColours[x]);
				break;
			default:
				throw new IOException("images.txt: unknown operation " + s);
			}
		}
	}

	/**
	 * Works per byte, alpha included: a + (b - a) * i / n, truncated toward zero. Halfway from 00
	 * to FF (i 1, n 2) gives 7F.
	 */
	static int mix(int a, int b, int i, int n) {
		int r = 0;
		for (int sh = 0; sh < 32; sh += 8) {
			int x = (a >>> sh) & 0xFF, y = (b >>> sh) & 0xFF;
			r |= ((x + (y - x) * i / n) & 0xFF) << sh;
		}
		return r;
	}

	/** Encodes the images whose ids lie in base..base+slots-1 as PNG or 'C'. */
	static void fillImages(byte[][] slots, int base) throws IOException {
		for (int id : images.keySet()) {
			// Images outside this file's id range are skipped: ids 13..63 and from 93 up land in
			// neither file.
			if (id < base || id >= base + slots.length) continue;
			BufferedImage img = images.get(id);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Every declared image has an entry in cFormat, so this unboxing never sees null.
			if (cFormat.get(id)) {
				// 'C', w, h, then raw deflate of w*h ARGB4444 pixels (a,r | g,b nibbles).
				int w = img.getWidth(), h = img.getHeight();
				byte[] px = new byte[w * h * 2];
				for (int i = 0; i < w * h; i++) {
					int p = img.getRGB(i % w, i / w);
					// Only the high nibbles are kept. Example: 0xFF336699 packs to 0xF3, 0x69.
					px[2 * i] = (byte) (((p >>> 24) & 0xF0) | ((p >> 20) & 0x0F));
					px[2 * i + 1] = (byte) (((p >> 8) & 0xF0) | ((p >> 4) & 0x0F));
				}
				b.write('C');
				// Width and height go out as single bytes (OutputStream.write keeps the low 8
				// bits), so a 'C' image must be under 256 pixels each way.
				b.write(w);
				b.write(h);
				b.write(deflate(px));
			} else {
				ImageIO.write(img, "png", b);
			}
			slots[id - base] = b.toByteArray();
		}
	}

	/**
	 * The tables of JaypegDecoder.init, each as big-endian shorts of deltas from the previous value
	 * (starting at 0): clamp (index 256+v gives v clamped to 0..255), Cr->R and Cb->B (1.402 and
	 * 1.772 times c-128, as in the JFIF conversion), natural-to-zigzag order, and the AAN inverse
	 * DCT prescale 256*s(u)*s(v) with s(0)=1, s(k)=sqrt(2)*cos(k*pi/16): the decoder's IDCT then
	 * yields 8*256 times the sample, which its final >>11 removes.
	 */
	static byte[] jpegTables() throws IOException {
		int[] zigzag = { 0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18,
				24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34, 37, 47, 50, 56,
				59, 61, 35, 36, 48, 49, 57, 58, 62, 63 };
		int[][] tables = { new int[768], new int[256], new int[256], zigzag, new int[64] };
		// Index 256 + v gives v clamped: 0 below index 256, and 255 from index 511 on.
		for (int i = 0; i < 768; i++) tables[0][i] = Math.max(0, Math.min(255, i - 256));
		for (int i = 0; i < 256; i++) {
			// 91881 / 65536 is about 1.402 and 116130 / 65536 about 1.772; adding 32768 rounds the
			// result. At i = 255: (91881 * 127 + 32768) >> 16 = 178.
			tables[1][i] = (91881 * (i - 128) + 32768) >> 16;
			tables[2][i] = (116130 * (i - 128) + 32768) >> 16;
		}
		for (int i = 0; i < 64; i++) {
			// Entry i is column i % 8 and row i / 8, so entry 0 is 256.
			tables[4][i] = (int) Math.round(256 * aan(i % 8) * aan(i / 8));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (int[] t : tables) {
			int last = 0;
			for (int x : t) {
				// Deltas are written as shorts, so each step must lie in -32768..32767.
				d.writeShort(x - last);
				last = x;
			}
		}
		return b.toByteArray();
	}

	static double aan(int k) {
		return k == 0 ? 1 : Math.sqrt(2) * Math.cos(k * Math.PI / 16);
	}

	/** A JPEG of one pixel, which detectJPEGDecoder asks the platform to decode. */
	static byte[] miniJpeg() throws IOException {
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xFFFFFF);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	/**
	 * A BitmapFont: u8 height, u8 first char (32), u8 count, count x u8 advance (0 = no glyph),
	 * u16 strip width, then height rows of the 1-bit strip (MSB first, rows padded to a byte); the
	 * glyphs lie side by side in char order. Chars 32..255 without 127..159, from DejaVu Sans.
	 */
	static byte[] font(boolean bold) throws IOException {
		Font f = new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, 12);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(f);
		int ascent = fm.getAscent(), height = ascent + fm.getDescent();
		// Chars 32..255: index i is char 32 + i.
		int[] widths = new int[224];
		int total = 0;
		for (int i = 0; i < 224; i++) {
			char ch = (char) (32 + i);
			// Width 0 marks a char with no glyph, so 127..159 take no strip space.
			widths[i] = (ch >= 127 && ch < 160) ? 0 : fm.charWidth(ch);
			total += widths[i];
		}
		BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = strip.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		// Integer metrics keep each drawn advance equal to charWidth, which sizes the cells.
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(f);
		g.setColor(java.awt.Color.WHITE);
		for (int i = 0, x = 0; i < 224; x += widths[i++]) {
			if (widths[i] > 0) {
				// The clip keeps a glyph that overhangs its advance out of its neighbours' cells.
				g.setClip(x, 0, widths[i], height);
				g.drawString(String.valueOf((char) (32 + i)), x, ascent);
			}
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(height);
		d.writeByte(32);
		d.writeByte(224);
		// Each advance must fit in a byte.
		for (int w : widths) d.writeByte(w);
		// The strip width is stored as u16, so the total width must stay below 65536.
		d.writeShort(total);
		int stride = (total + 7) / 8;
		for (int y = 0; y < height; y++) {
			byte[] row = new byte[stride];
			for (int x = 0; x < total; x++) {
				// The text is white on black, so a pixel is set when its blue byte is above 127.
				// Bit 7 of byte x / 8 is the leftmost column of that byte.
				if ((strip.getRGB(x, y) & 0xFF) > 127) row[x >> 3] |= 0x80 >> (x & 7);
			}
			d.write(row);
		}
		return b.toByteArray();
	}
}
