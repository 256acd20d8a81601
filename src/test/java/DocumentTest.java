import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/**
 * Document without a display: fonts of fixed metrics (6 pixels a char, 12 high), and a Window and
 * an Application made without their constructors.
 */
public class DocumentTest {

	/** A window that records what its document opens. */
	static class RecordingWindow extends Window {
		RecordingWindow() {
			super(0, null);
		}

		String opened, referrer, vars;

		void open(String url, String referrer, String formVariables) {
			opened = url;
			this.referrer = referrer;
			vars = formVariables;
		}

		void open(String url, String referrer, String formVariables, java.util.Hashtable files) {
			open(url, referrer, formVariables);
		}
	}

	private static Object make(Class c) throws Exception {
		Class u = Class.forName("sun.misc.Unsafe");
		Field f = u.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return u.getMethod("allocateInstance", Class.class).invoke(f.get(null), c);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = Window.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static Window window(Class c) throws Exception {
		Window w = (Window) make(c);
		set(w, "navigationStack", new Vector());
		set(w, "currentNavigationIndex", new Integer(-1));
		set(w, "newNavigationIndex", new Integer(-1));
		set(w, "windowType", new Integer(Window.WINDOW_TYPE_NORMAL));
		set(w, "width", new Integer(240));
		set(w, "height", new Integer(300));
		set(w, "contentWidth", new Integer(234));
		set(w, "maxContentWidth", new Integer(234));
		return w;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		final FontManager fm = (FontManager) Proxy.newProxyInstance(DocumentTest.class.getClassLoader(),
				new Class[] { FontManager.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getHeight":
						return 12;
					case "getBaselinePosition":
						return 10;
					case "stringWidth":
						return 6 * ((String) a[1]).length();
					case "charsWidth":
						return 6 * (Integer) a[3];
					case "charWidth":
						return 6;
					default:
						return null;
					}
				});
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(DocumentTest.class.getClassLoader(),
				new Class[] { Device.class }, (p, m, a) -> m.getName().equals("getFontManager") ? fm : null));
		Utils.fonts = new Font[8];
		for (int i = 0; i < 8; i++) {
			Utils.fonts[i] = Font.getFont(Font.FACE_SYSTEM, i & 1, Font.SIZE_SMALL);
		}
		Utils.disableBitmapFonts = true;
		Browser.app = (Application) make(Application.class);
		Application.pageHistory = new Vector();
		Application.canvasWidth = 240;
		Application.canvasHeight = 320;
	}

	@Test
	public void internalPageIsReadyInsideLoad() throws Exception {
		Application.delaySplash = true;
		Window w = window(Window.class);
		w.open(Utils.encodeInternalURL(70), null, "a=Hello&b=There%26more");
		Document d = w.document;
		assertEquals(5, d.state);
		assertSame(d, d.getMetadata()[8]);
		assertEquals("Hello", d.title);
		assertEquals(Application.COMMAND_OK, d.leftBarCommand);
		assertTrue(d.getHeight() > 2 * 12);
		assertSame(d.getMetadata(), w.navigationStack.elementAt(0));
	}

	@Test
	public void longTextWrapsToTheWidth() throws Exception {
		Window w = window(Window.class);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			b.append("word").append(i).append(' ');
		}
		w.open(Utils.encodeInternalURL(70), null, "a=T&b=" + b);
		// 40 words of 6-7 chars in lines of (234 - 6) / 6 = 38 chars
		assertTrue(w.document.getHeight() > 7 * 12);
		assertEquals(234, w.document.getWidth());
	}

	private static byte[] page() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeByte('K');
		o.writeByte(2);
		o.writeUTF("state-cookie");
		o.writeByte('C');
		o.writeByte(1);
		o.writeByte('P');
		o.writeUTF("A page");
		o.writeShort(200);
		o.writeInt(500);
		o.writeByte(3);
		o.writeByte(-1);
		o.writeByte(13);
		o.writeByte(-1);
		o.writeInt(0xffffff);
		o.writeInt(0);
		o.writeByte('T');
		o.writeShort(3);
		o.writeInt(3);
		o.writeByte(0);
		o.writeInt(0);
		o.writeUTF("Hello link");
		o.writeByte('L');
		o.writeByte('L');
		o.writeShort(3);
		o.writeInt(3);
		o.writeShort(60);
		o.writeShort(12);
		o.writeUTF("http://example.com/next");
		o.writeByte('F');
		o.writeByte('t');
		o.writeShort(3);
		o.writeInt(20);
		o.writeShort(100);
		o.writeShort(14);
		o.writeUTF("q");
		o.writeUTF("a b");
		o.writeByte('F');
		o.writeByte('s');
		o.writeShort(3);
		o.writeInt(40);
		o.writeShort(100);
		o.writeShort(14);
		o.writeUTF("s");
		o.writeUTF("");
		o.writeByte(2);
		o.writeUTF("1");
		o.writeUTF("One");
		o.writeBoolean(false);
		o.writeUTF("2");
		o.writeUTF("Two");
		o.writeBoolean(true);
		o.writeByte('A');
		o.writeUTF("end");
		o.writeInt(400);
		o.writeByte('F');
		o.writeByte('b');
		o.writeShort(3);
		o.writeInt(420);
		o.writeShort(50);
		o.writeShort(14);
		o.writeUTF("go");
		o.writeUTF("Go");
		o.writeUTF("Send");
		o.writeByte('E');
		return bo.toByteArray();
	}

	private static Document parsed(Window w) throws Exception {
		Document d = new Document(w);
		Object[] m = new Object[Document.NUM_METADATA_FIELDS];
		m[0] = "http://example.com/";
		m[7] = new int[6];
		d.setMetadata(m);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(page()));
		d.readResponse(in);
		assertEquals(-1, in.read());
		return d;
	}

	@Test
	public void responseIsReadIntoTheModel() throws Exception {
		Document d = parsed(window(Window.class));
		assertEquals("state-cookie", Utils.getCookie(2));
		assertTrue(d.noPageHistory);
		assertEquals("A page", d.title);
		assertEquals(200, d.getWidth());
		assertEquals(500, d.getHeight());
		assertEquals(3, d.securityLevel);
		assertEquals(13, d.rightBarCommand);
		assertEquals(-1, d.leftBarCommand);
		assertEquals("a b", d.formValues.get("q"));
		assertEquals("2", d.formValues.get("s"));
		assertNull("a button is sent only when pressed", d.formValues.get("go"));
	}

	@Test
	public void linksAndFieldsTakeTheFocusInTurn() throws Exception {
		RecordingWindow w = (RecordingWindow) window(RecordingWindow.class);
		Document d = parsed(w);
		w.document = d;
		d.setScroll();
		assertEquals("http://example.com/next", d.getCurrentFocusTargetURL('L'));
		assertNull(d.getCurrentFocusTargetURL('W'));
		d.cursorFireEvent();
		assertEquals("http://example.com/next", w.opened);
		assertEquals("http://example.com/", w.referrer);

		d.cursorMoveEvent(0, 1, 0);
		assertTrue(d.isTextboxFocused());
		d.cursorMoveEvent(0, 1, 0);
		d.cursorFireEvent();
		assertEquals("the select opens its list", "overlay:" + Utils.encodeInternalURL(112), w.opened);

		// the button is below the 300 pixel window: the view scrolls to it
		d.cursorMoveEvent(0, 1, 0);
		assertEquals(434 - 300, d.getScaledScrollY());
		assertNull(d.getFocusTargetURL());
		d.cursorFireEvent();
		assertEquals("the button submits (93)", Utils.encodeInternalURL(93), w.opened);
		assertTrue(("&" + d.getFormVariables() + "&").indexOf("&q=a b&s=2&") >= 0);
	}

	@Test
	public void metadataCopyKeepsTheScrollApart() throws Exception {
		Document d = parsed(window(Window.class));
		d.updateMetadata();
		Object[] copy = d.duplicateMetadata();
		((int[]) copy[7])[3] = 99;
		assertEquals(0, ((int[]) d.getMetadata()[7])[3]);
		assertSame(d.getMetadata()[0], copy[0]);
	}
}
