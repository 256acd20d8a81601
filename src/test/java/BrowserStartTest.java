/*
 * Starts MicroEmulator with the Browser MIDlet on a daemon thread, then polls until the MIDlet's
 * static app field is set, the Application is shown and its loadingStage leaves 0. It then checks
 * the app is not yet loaded, paints it into an off-screen image and counts distinct colours. Last,
 * it calls startApp again and requires the same app object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator as its host does and checks that the one Application
 * is created, made current and paints the splash screen.
 */
public class BrowserStartTest {
	@Test
	public void startsAndPaintsSplash() throws Exception {
		Thread host = new Thread(() -> org.microemu.app.Main.main(new String[] {"--rms", "memory", "Browser"}));
		// Daemon, so the JVM can exit after the test without stopping the emulator.
		host.setDaemon(true);
		host.start();
		Object app = null;
		// Polls every 100 ms, up to 200 times (about 20 s).
		for (int i = 0; i < 200 && app == null; i++) {
			Thread.sleep(100);
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				app = appOf(midlet);
			}
		}
		assertNotNull("Browser.app is set", app);
		Canvas canvas = (Canvas) app;
		for (int i = 0; i < 100 && !canvas.isShown(); i++) {
			Thread.sleep(100);
		}
		assertTrue("the Application is the current screen", canvas.isShown());
		// it is shown before run() has measured it; the splash is painted once it has
		Field stage = app.getClass().getDeclaredField("loadingStage");
		stage.setAccessible(true);
		for (int i = 0; i < 100 && ((Integer) stage.get(app)).intValue() == 0; i++) {
			Thread.sleep(100);
		}
		Field loaded = app.getClass().getDeclaredField("isLoaded");
		loaded.setAccessible(true);
		assertEquals("still on the splash: the resources come from the proxy", false, loaded.get(app));

		// Paints directly by reflection into an image of the canvas's size, so its pixels can be
		// read back.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Method paint = app.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		paint.invoke(app, image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		Set<Integer> colours = new HashSet<Integer>();
		for (int c : rgb) {
			colours.add(c);
		}
		// More than 10 distinct ARGB values rules out a blank or one-colour screen.
		assertTrue("the splash is drawn", colours.size() > 10);

		// a resume does not create a second Application
		Method start = MIDlet.class.getDeclaredMethod("startApp");
		start.setAccessible(true);
		// Reflection is needed because startApp is protected.
		start.invoke(MIDletBridge.getCurrentMIDlet());
		// Compares identity, not equality.
		assertTrue(app == appOf(MIDletBridge.getCurrentMIDlet()));
	}

	private static Object appOf(MIDlet midlet) throws Exception {
		Field f = midlet.getClass().getDeclaredField("app");
		f.setAccessible(true);
		// The null target works because app is a static field.
		return f.get(null);
	}
}
