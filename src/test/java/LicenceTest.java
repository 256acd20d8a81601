import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

/**
 * Before the licence is accepted its ACCEPT is the one way in: the client's own pages lead nowhere
 * past it.
 */
public class LicenceTest {
	@Test
	public void errorPageOffersNoWayPastTheLicence() throws Throwable {
		Harness.run(this, "errorPageBody");
	}

	public void errorPageBody() {
		Harness.waitFor("the licence page", new Harness.Condition() {
			public boolean holds() {
				Document d = Browser.app == null ? null : Harness.doc();
				// Browser.app is checked first because this condition can be polled before the
				// MIDlet has set it.
				return d != null && Config.FIRST_TIME_START_URL.equals(d.url) && d.state == 5;
			}
		});
		// no proxy answers: the connection error page, whose left soft key is Menu
		Config.PROXY_URLS = new String[] { "socket://localhost:7071" };
		SocketMaster.setPreferredProxy(Config.PROXY_URLS[0]);
		Window page = Browser.app.getFocusedWindow();
		Harness.open("http://localhost/unreachable");
		Harness.key(Application.KEY_SOFT1);
		assertEquals(Utils.encodeInternalURL(66), Harness.doc().url);
		Vector links = OwnPagesTest.links(Harness.doc());
		// the submenus, help with its shortcuts, and the shortcut list (Tools > More > Shortcuts)
		int[] codes = { 67, 105, 74, 76 };
		for (int i = 0; i < codes.length; i++) {
			// The menu opened last is closed first, so each code's page opens in the page window
			// alone.
			Browser.app.closeWindow(Browser.app.getFocusedWindow());
			// 74 opens as a plain page, 76 as an overlay and the rest as menus.
			page.open((codes[i] == 74 ? "" : codes[i] == 76 ? "overlay:" : "menu:") + Utils.encodeInternalURL(codes[i]), null, null);
			links.addAll(OwnPagesTest.links(Harness.doc()));
		}
		String[] past = { Config.START_URL, Utils.encodeInternalURL(65), Utils.encodeInternalURL(86),
				Utils.encodeInternalURL(90), Utils.encodeInternalURL(91), Utils.encodeInternalURL(73) };
		for (int i = 0; i < links.size(); i++) {
			String href = (String) links.elementAt(i);
			for (int k = 0; k < past.length; k++) {
				assertFalse(href, href.equals(past[k]));
			}
			// No link into a stored list may appear, whatever its index.
			assertFalse(href, href.startsWith("speeddial:") || href.startsWith("bookmark:") || href.startsWith("history:"));
		}
		// Opening every one of these pages must not count as accepting.
		assertFalse(Utils.everAcceptedEULA);
	}
}
