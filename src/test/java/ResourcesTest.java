import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the output of res/ResGen.java (/v and /t.rec in the build output) through the client's own
 * readers, without a display: the v-file as if downloaded (Utils.vResData), the t-record inflated by
 * Zup as Utils.loadTRes does (its RMS step is skipped).
 */
public class ResourcesTest {

	static byte[] rec;

	@BeforeClass
	public static void load() throws Exception {
		Utils.vResData = read("/v");
		rec = read("/t.rec");
		// The first two bytes are the inflated length, high byte first, e.g. 0x01 0x2C gives 300.
		byte[] t = new byte[(rec[0] & 0xFF) << 8 | (rec[1] & 0xFF)];
		Zup z = new Zup(t);
		// The compressed data starts after those two bytes.
		z.setInput(rec, 2, rec.length - 2);
		z.read(null, 0, t.length);
		Field f = Utils.class.getDeclaredField("tResData");
		f.setAccessible(true);
		// tResData is private, so it is set by reflection.
		f.set(null, t);
	}

	static byte[] read(String name) throws Exception {
		InputStream in = ResourcesTest.class.getResourceAsStream(name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at the first read that returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void everyStringIdHasText() throws Exception {
		for (Field f : Utils.class.getDeclaredFields()) {
			if (f.getName().startsWith("STR_ID_") && Modifier.isStatic(f.getModifiers())) {
				assertTrue(f.getName(), Utils.getString(f.getInt(null)).length() > 0);
			}
		}
		// The TLD list ends with a comma.
		assertTrue(Utils.tlds.endsWith(","));
	}

	@Test
	public void bitmapFontAndZoomIcon() {
		BitmapFont f = new BitmapFont(false);
		assertTrue(BitmapFont.getHeight() > 8);
		assertTrue(f.charWidth('W') > f.charWidth('i'));
		// A character the font lacks is as wide as '?'.
		assertEquals(f.charWidth('?'), f.charWidth('\u4e00'));
		assertEquals(f.charWidth('a') + f.charWidth('\u00e9'), f.stringWidth("a\u00e9"));
		// The 'C' zoom-out icon decodes with white pixels (recoloured by the skin).
		Object[] icon = new Object[3];
		byte[] data = Utils.getResourceData(8);
		Utils.decodeImage(data, 0, data.length, 256, icon);
		boolean white = false;
		// 0xFFFFFFFF is opaque white in ARGB.
		for (int p : (int[]) icon[0]) white |= p == 0xFFFFFFFF;
		assertTrue(white);
	}

	@Test
	public void jpegTablesDecodeLikeTheJdk() throws Exception {
		// A grey ramp with a constant tint: the chroma is flat, so the JDK's chroma smoothing plays no part.
		// The same ramp stored as grey alone is a single-component scan, compared by its samples.
		for (int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY }) {
			BufferedImage img = new BufferedImage(24, 16, type);
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 24; x++) img.setRGB(x, y, (x * 5 + y * 4 + 40) << 16 | (x * 5 + y * 4) << 8 | (x * 5 + y * 4 + 20));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", b);
			byte[] jpg = b.toByteArray();
			BufferedImage ref = ImageIO.read(new java.io.ByteArrayInputStream(jpg));
			JaypegDecoder j = new JaypegDecoder();
			assertEquals(0, j.decode(jpg, 0, jpg.length, 0, false));
			assertEquals(24, j.resultWidth);
			for (int i = 0; i < 24 * 16; i++) {
				int p = j.imageData[i], q = type == BufferedImage.TYPE_INT_RGB ? ref.getRGB(i % 24, i / 24)
						: ref.getRaster().getSample(i % 24, i / 24, 0) * 0x010101;
				for (int s = 0; s < 24; s += 8) {
					// Blue, green and red may each differ by up to 2.
					assertTrue("pixel " + i, Math.abs(((p >> s) & 0xFF) - ((q >> s) & 0xFF)) <= 2);
				}
			}
		}
	}
}
