/*
 * The test runs the client's SocketMaster against a Proxy started in this JVM, twice, building a
 * new Proxy from the same key file for the second run so that it no longer knows the temporary key
 * the client keeps in SocketMaster's static state. emulator() must run first so that the fonts and
 * the record store exist. In each run, the first open ends with no data and asks for a new public
 * key. The second open then reads a body that starts with 'K', followed by 'P' and the requested
 * URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The client's SocketMaster against the proxy stand-in (stubs/Proxy.java) when the proxy restarts: the
 * temporary key the client holds is then unknown there, so the proxy sends a new public key, and the
 * request made again with it gets the page.
 */
public class ProxyHandshakeTest {

	@Test
	public void newTemporaryKeyAfterProxyRestart() throws Exception {
		emulator();
		Proxy proxy = new Proxy("stubs/proxy-key.txt", "none", false, true);
		// The proxy's signing modulus goes into the system property "key" before any open is made.
		System.setProperty("key", proxy.signingModulus());
		SocketMaster.connectionTest = false;
		Utils.useEncryption = true;
		// Not secure: the connection closes after the request.
		Utils.entropy = 0;
		Utils.isResourcesDownloaded = true;
		// Run 1 uses a fresh Proxy object. The client's temporary key from run 0 therefore meets a
		// proxy that has never seen it.
		for (int run = 0; run < 2; run++) {
			if (run > 0) {
				proxy = new Proxy("stubs/proxy-key.txt", "none", false, true);
			}
			proxy.start(0, 0);
			try {
				// The port is read from the server socket bound by start, so start must come
				// before this line.
				Config.PROXY_URLS = new String[] { "socket://localhost:" + proxy.server.getLocalPort() };
				SocketMaster.setPreferredProxy(Config.PROXY_URLS[0]);
				Object[] headers = new Object[79];
				int[] intHeaders = new int[79];
				headers[Const.HDR_URL] = "http://example.com/";
				intHeaders[Const.HDR_SCREEN_WIDTH] = 176;
				SocketStream ss = SocketMaster.open(headers, intHeaders, 0);
				// The reply is an immediate end of stream. Its reconnect flags must carry
				// RECONNECT_NEW_PUBLIC_KEY, and the open that follows then succeeds with the new
				// key.
				assertEquals(-1, ss.read());
				assertTrue((ss.reconnect & SocketMaster.RECONNECT_NEW_PUBLIC_KEY) != 0);

				ss = SocketMaster.open(headers, intHeaders, 0);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[256];
				int n;
				// The loop reads until read returns a negative count. Only after that does
				// finishRequest release the connection.
				while ((n = ss.read(buf, 0, buf.length)) >= 0) {
					body.write(buf, 0, n);
				}
				ss.socketMaster.finishRequest(ss);
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
				// The body holds a 'K' byte, one byte that is skipped, a UTF string, then 'P' and
				// the URL sent in headers.
				assertEquals('K', d.read());
				d.read();
				d.readUTF();
				assertEquals('P', d.read());
				assertEquals("http://example.com/", d.readUTF());
				if (run == 0) {
					// Past 255 keys with one secret, the seed's high byte is that of the short sent.
					Field seq = SocketMaster.class.getDeclaredField("keySeqNumber");
					seq.setAccessible(true);
					// Setting the static counter to 0x100 puts the next key just past 255 uses of
					// one secret. The 'K' read back shows the proxy still accepts it.
					seq.setInt(null, 0x100);
					ss = SocketMaster.open(headers, intHeaders, 0);
					assertEquals('K', ss.read());
					// Closes this connection now, so the next run does not reuse it on the stopped proxy.
					ss.socketMaster.finishRequest(ss);
				}
			} finally {
				// The stop is in finally, so a failed assertion still frees the proxy before the
				// next run.
				proxy.stop();
			}
		}
	}

	/** MicroEmulator's fonts (the font header) and an in-memory record store (the settings). */
	private static void emulator() throws Exception {
		final FontManager fonts = new J2SEFontManager();
		final InputMethod input = new J2SEInputMethod();
		// A one-element array lets the context return the display, because J2SEDeviceDisplay needs
		// the context to be built first.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return ProxyHandshakeTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
		final RecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext c) { }
			public void destroyMIDletContext(MIDletContext c) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
		Utils.disableBitmapFonts = true;
		Utils.fonts = new Font[6];
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		// Even i gives plain and odd i gives bold, with size sizes[i / 2]. For example, i = 3
		// gives bold medium.
		for (int i = 0; i < 6; i++) {
			Utils.fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, (i & 1) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, sizes[i / 2]);
		}
	}
}
