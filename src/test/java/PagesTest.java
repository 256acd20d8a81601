import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Pages through the stand-in proxy: the first run, loading a page, following a link, back and forward.
 */
public class PagesTest {
	@Test
	public void firstRunAcceptsTheLicenceAndLoadsAPage() throws Throwable {
		Harness.run(this, "firstRunBody");
	}

	public void firstRunBody() {
		Harness.accepted();
		assertTrue("the resources came from the proxy", Utils.isResourcesDownloaded);
		assertTrue("ACCEPT is remembered", Utils.everAcceptedEULA);

		Document d = Harness.open("http://localhost/first");
		assertEquals("http://localhost/first", d.title);
		assertTrue(Harness.text(d).indexOf("http://localhost/first") >= 0);
		assertNotNull("the page sets a cookie", Utils.getCookie(2));
		// a favicon whose bytes don't decode gives the default icon, when the title bar paints it
		d.icon = new byte[] { 1, 2, 3 };
		// Cleared so a non-null value can only come from the repaint.
		d.decodedIcon = null;
		Browser.app.repaint();
		Harness.waitFor("the default icon", new Harness.Condition() {
			public boolean holds() {
				return d.decodedIcon != null;
			}
		});
		Vector codes = new Vector();
		Vector elements = (Vector) Harness.field(d, "elements");
		for (int i = 0; i < elements.size(); i++) {
			// The kind code of each element, as OwnPagesTest.links reads it.
			codes.addElement(new Integer(((int[]) ((Object[]) elements.elementAt(i))[0])[0]));
		}
		assertTrue("links", codes.contains(new Integer('L')));
		assertTrue("an image", codes.contains(new Integer('I')));
		assertTrue("a form", codes.contains(new Integer('F')));
	}

	@Test
	public void linkBackAndForward() throws Throwable {
		Harness.run(this, "linkBody");
	}

	public void linkBody() {
		Harness.accepted();
		Document d = Harness.open("http://localhost/a");
		// the focus moves down to the first link, fire follows it
		for (int i = 0; i < 20 && !"http://localhost/a/1".equals(d.getFocusTargetURL()); i++) {
			Harness.key(Browser.app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		}
		Harness.key(Application.KEY_FIRE);
		Harness.waitForPage("http://localhost/a/1");
		Browser.app.openURL(Utils.encodeInternalURL(81));
		Harness.waitForPage("http://localhost/a");
		Browser.app.openURL(Utils.encodeInternalURL(82));
		Harness.waitForPage("http://localhost/a/1");
		// # 3 (next link) shows the focus at once, the page scrolled to the form below the screen
		Window w = Browser.app.getFocusedWindow();
		for (int i = 0; i < 12; i++) {
			Harness.key(Canvas.KEY_POUND);
			Harness.key(Canvas.KEY_NUM3);
		}
		// Gives the repaint time to scroll the window.
		Harness.pause(300);
		assertTrue(w.document.getScaledScrollY() > 0);
		// The window's yb follows the document's scroll with no lag.
		assertEquals(w.document.getScaledScrollY(), ((Integer) Harness.field(w, "yb")).intValue());

		// the same over the http:// kind of proxy
		String[] proxies = Config.PROXY_URLS;
		Config.PROXY_URLS = new String[] { "http://localhost:7080/" };
		SocketMaster.setPreferredProxy(Config.PROXY_URLS[0]);
		// Restored in finally so a failure here does not leave later tests on the http proxy.
		try {
			assertTrue(Harness.text(Harness.open("server:setup")).indexOf("over http") >= 0);
		} finally {
			Config.PROXY_URLS = proxies;
			SocketMaster.setPreferredProxy(proxies[0]);
		}
	}

	@Test
	public void serverPingAndMessage() throws Throwable {
		Harness.run(this, "serverBody");
	}

	public void serverBody() {
		Harness.accepted();
		// HTTP_PING: the browser fetches the stand-in's URL, which the next ping page counts
		assertTrue(Harness.text(Harness.open("server:ping")).indexOf("so far: 0.") >= 0);
		// MESSAGE: an alert over the page; OK closes it
		Browser.app.openURL("server:message");
		Document alert = Harness.waitForPage(Utils.encodeInternalURL(70));
		assertTrue(Harness.text(alert).indexOf("Hello from the stand-in proxy.") >= 0);
		Harness.key(Application.KEY_SOFT1);
		Harness.waitForPage("server:message");
		assertTrue(Harness.text(Harness.open("server:ping")).indexOf("so far: 1.") >= 0);
	}

	@Test
	public void alertOverALoadingPage() throws Throwable {
		Harness.run(this, "alertBody");
	}

	public void alertBody() throws Exception {
		Harness.accepted();
		Method paintSoftKeyBar = Application.class.getDeclaredMethod("paintSoftKeyBar", Graphics.class);
		paintSoftKeyBar.setAccessible(true);
		Window page = Browser.app.getFocusedWindow();
		// Holding the window's lock keeps the load from changing state until the alert is open and
		// checked.
		synchronized (page) {
			// the page loads below the alert (its state changes wait for the window); the soft bar
			// shows the alert's commands, and it sets no right one
			Browser.app.openURL("http://localhost/behind");
			Browser.app.openAlert("Alert", "over a loading page");
			assertEquals(Application.COMMAND_NULL, Harness.doc().rightBarCommand);
			// Painting the bar must not fail when no right command is set.
			paintSoftKeyBar.invoke(Browser.app, Image.createImage(Application.canvasWidth, Application.canvasHeight)
					.getGraphics());
		}
		Harness.key(Application.KEY_SOFT1);
		Harness.waitForPage("http://localhost/behind");
	}

	@Test
	public void progressIsThePageSize() throws Throwable {
		Harness.run(this, "progressBody");
	}

	public void progressBody() {
		Harness.accepted();
		Window page = Browser.app.getFocusedWindow();
		Document loading;
		// The lock keeps page data from arriving before the size is read as 0.
		synchronized (page) {
			Browser.app.openURL("http://localhost/progress");
			loading = page.getLoadingDocument();
			assertEquals("no size before the page data", 0, loading.getProgressMax());
		}
		Document d = Harness.waitForPage("http://localhost/progress");
		// The document shown is the same object that was loading.
		assertTrue(d == loading);
		assertEquals("the size in the page data", d.page.length, d.getProgressMax());
		// Once loaded, the progress equals its maximum.
		assertEquals(d.getProgressMax(), d.getProgressValue());
	}

	@Test
	public void ownPageIsReadyInsideLoad() throws Throwable {
		Harness.run(this, "ownPageBody");
	}

	public void ownPageBody() {
		Harness.accepted();
		Window w = Browser.app.getFocusedWindow();
		w.open(Utils.encodeInternalURL(88), null, null);
		// no waiting: the client's own page is laid out inside load()
		Document d = w.document;
		assertEquals(Utils.encodeInternalURL(88), d.url);
		assertTrue(d.state >= 4 && d.getHeight() > 0);
		// The cache entry's metadata holds the document itself at index 8.
		assertTrue("the cache finds it", d.getMetadata()[8] == d);
	}
}
