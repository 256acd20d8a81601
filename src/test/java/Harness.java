import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the browser for the tests as a user meets it: the stand-in proxy (stubs/) and MicroEmulator
 * with the MIDlet, in this JVM (each test class gets its own JVM, see pom.xml). A test body runs
 * inside the MIDlet's class loader, where Browser.app is the running browser:
 *
 *   @Test public void x() throws Throwable { Harness.run(this, "xBody"); }
 *   public void xBody() { Harness.accepted(); ... }
 */
public class Harness {
	private static ClassLoader midletLoader;

	/** Runs test.method() inside the MIDlet's class loader. */
	public static void run(Object test, String method) throws Throwable {
		ClassLoader loader = start();
		// Loading the class again through the MIDlet's loader lets the body see the MIDlet's
		// Browser and classes, not copies from the test loader.
		Object t = loader.loadClass(test.getClass().getName()).newInstance();
		try {
			t.getClass().getMethod(method).invoke(t);
		} catch (InvocationTargetException e) {
			// Unwrapped so an AssertionError from the body fails the test as itself.
			throw e.getCause();
		}
	}

	/**
	 * Synchronized and cached: one proxy and one emulator per JVM, shared by every test in the
	 * class.
	 */
	private static synchronized ClassLoader start() throws Exception {
		if (midletLoader == null) {
			Proxy proxy = new Proxy("stubs/proxy-key.txt", "target/classes/t.rec", true, true);
			proxy.start(7070, 7080);
			// Set before the emulator starts, so it is in place before the MIDlet runs.
			System.setProperty("key", proxy.signN.toString(16));
			Thread host = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Main.main(new String[] {"--rms", "memory", "--logCallLocation", "false", "--impl",
							"org.microemu.cldc.file.FileSystem", "Browser"});
				}
			});
			// Daemon, so the emulator thread does not keep the JVM alive after the tests.
			host.setDaemon(true);
			host.start();
			MIDlet midlet = null;
			// Polls for up to 30 s.
			for (int i = 0; i < 300 && midlet == null; i++) {
				Thread.sleep(100);
				midlet = MIDletBridge.getCurrentMIDlet();
			}
			midletLoader = midlet.getClass().getClassLoader();
		}
		return midletLoader;
	}

	// ------------------------------------------------ inside the MIDlet

	/** Waits until the condition holds, for at most 30 s. */
	static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			// A timeout throws rather than returns, so a caller never goes on with the condition
			// unmet.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(50);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Waits for the browser; on the first call for the licence page, presses ACCEPT and waits for the start page. */
	static void accepted() {
		waitFor("the browser", new Condition() {
			public boolean holds() {
				return Browser.app != null && Boolean.TRUE.equals(field(Browser.app, "isLoaded"))
						&& doc() != null && doc().state >= 4;
			}
		});
		if (!Utils.everAcceptedEULA) {
			waitFor("the licence page", new Condition() {
				public boolean holds() {
					Document d = doc();
					return d != null && Config.FIRST_TIME_START_URL.equals(d.url) && d.state == 5;
				}
			});
			pause(500);
			key(Application.KEY_SOFT1);
			waitForPage(Config.START_URL);
		}
		// the tests meet pages at 1:1, as with the overview setting off (ZoomTest turns it on)
		Utils.showOverView = false;
	}

	/** Opens a URL as the program does and waits until its new page is shown. */
	static Document open(final String url) {
		Document old = doc();
		Browser.app.openURL(url);
		return waitForPage(url, old);
	}

	/** Waits until the focused window shows a complete page of that URL. */
	static Document waitForPage(final String url) {
		return waitForPage(url, null);
	}

	/** Waits until the focused window shows a complete page of that URL other than old. */
	static Document waitForPage(final String url, final Document old) {
		waitFor(url, new Condition() {
			public boolean holds() {
				Document d = doc();
				// d != old keeps a reload of the same URL from matching the page shown before;
				// state 5 or more is a complete page.
				return d != null && d != old && url.equals(d.url) && d.state >= 5;
			}
		});
		return doc();
	}

	/** Moves the focus with the keys to the link or field of that target or name. */
	static void focus(Document d, String name) {
		// Up to 30 presses of key -2, then up to 30 of key -1 for targets the first pass did not
		// reach.
		for (int i = 0; i < 30 && !name.equals(focused(d)); i++) {
			key(-2);
		}
		for (int i = 0; i < 30 && !name.equals(focused(d)); i++) {
			key(-1);
		}
		if (!name.equals(focused(d))) {
			throw new AssertionError("no focus on " + name + " but on " + focused(d));
		}
	}

	/** The target or name of the focused link or field. */
	static Object focused(Document d) {
		int focus = ((Integer) field(d, "focus")).intValue();
		// Each element is an Object[] whose [1] holds the link target or field name; a negative
		// focus means nothing is focused.
		return focus < 0 ? null : ((Object[]) ((Vector) field(d, "elements")).elementAt(focus))[1];
	}

	static Document doc() {
		Window w = Browser.app.getFocusedWindow();
		return w == null ? null : w.document;
	}

	/** Presses and releases a key as the user does. */
	static void key(int keyCode) {
		Browser.app.keyPressed(keyCode);
		Browser.app.keyReleased(keyCode);
		// Gives the browser 100 ms to act on the key before the next step.
		pause(100);
	}

	/** The text of a page, its runs joined by spaces. */
	static String text(Document d) {
		StringBuffer sb = new StringBuffer();
		Vector elements = (Vector) field(d, "elements");
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = (Object[]) elements.elementAt(i);
			// Text runs are the elements whose int[] descriptor starts with 'T'.
			if (((int[]) e[0])[0] == 'T') {
				sb.append(e[1]).append(' ');
			}
		}
		return sb.toString();
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared by the object's own class, not inherited
			// ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e.toString());
		}
	}
}
