import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The client's own pages in the running browser (Harness): the start page, the menus, the dialogs
 * and the information pages, opened as the program opens them and answered with its keys.
 */
public class OwnPagesTest {

	@Test
	public void startPage() throws Throwable {
		Harness.run(this, "startPageBody");
	}

	public void startPageBody() {
		Harness.accepted();
		// a link the server pushed shows; an operator speed dial that is a speed dial already does not
		Utils.startPageLinks.addElement(new Object[] { "Pushed", "http://localhost/pushed", null, null });
		Utils.operatorSpeedDials.addElement(new Object[] { "Operator", "http://localhost/op", null, "" });
		Document d = Harness.open(Utils.encodeInternalURL(65));
		// Emptied as soon as the page is built, so later tests do not see them; the links are read
		// from d.
		Utils.startPageLinks.removeAllElements();
		Utils.operatorSpeedDials.removeAllElements();
		Vector links = links(d);
		assertEquals("the address line comes first", Utils.encodeInternalURL(80), links.elementAt(0));
		assertTrue(links.contains("http://localhost/pushed"));
		// The operator link is left out, as the comment above says.
		assertFalse(links.contains("http://localhost/op"));
		assertTrue(Harness.text(d).indexOf(Utils.getString(33)) >= 0);
		// the speed dials, an empty one opens the speed-dial editor
		int empty = Utils.firstAvailableSpeedDial();
		assertTrue(links.contains("speeddial:" + empty + ":"));
		Browser.app.getFocusedWindow().open("speeddial:" + empty + ":", d.url, null);
		Window editor = Browser.app.getFocusedWindow();
		// An empty slot opens a dialog window, not a page.
		assertTrue(editor.isType(Window.WINDOW_TYPE_DIALOG));
		assertEquals(Utils.encodeInternalURL(52), editor.document.url);
		Browser.app.closeWindow(editor);
		// Back to the start page so the next test begins there.
		Harness.open(Config.START_URL);
	}

	@Test
	public void menus() throws Throwable {
		Harness.run(this, "menusBody");
	}

	public void menusBody() {
		Harness.accepted();
		Harness.open(Utils.encodeInternalURL(65));
		// the left soft key opens the main menu over the page, Select and Cancel on the bar
		Harness.key(Application.KEY_SOFT1);
		Window menu = Browser.app.getFocusedWindow();
		assertTrue(menu.isType(Window.WINDOW_TYPE_MENU));
		assertEquals(Utils.encodeInternalURL(66), menu.document.url);
		assertEquals(Application.COMMAND_SELECT, menu.document.leftBarCommand);
		assertTrue(links(menu.document).contains("menu:" + Utils.encodeInternalURL(67)));
		// an item goes to the window below: About opens there and the menu closes
		menu.open(Utils.encodeInternalURL(88), menu.document.url, null);
		Document about = Harness.waitForPage(Utils.encodeInternalURL(88));
		assertTrue(Browser.app.getFocusedWindow().isType(Window.WINDOW_TYPE_NORMAL));
		assertEquals(Utils.getString(2), about.title);
		// the context menu at the cursor, and Cancel closes it
		Harness.key('1');
		menu = Browser.app.getFocusedWindow();
		assertEquals(Utils.encodeInternalURL(123), menu.document.url);
		Harness.key(Application.KEY_SOFT2);
		Window page = Browser.app.getFocusedWindow();
		assertTrue(page.isType(Window.WINDOW_TYPE_NORMAL));
		// the input menu of the address input (its Menu command): Cancel closes both
		Browser.app.openWindow("", null, Window.WINDOW_TYPE_INPUT, page);
		Browser.app.getFocusedWindow().open("menu:" + Utils.encodeInternalURL(128), null, null);
		menu = Browser.app.getFocusedWindow();
		assertEquals(Utils.encodeInternalURL(128), menu.document.url);
		menu.open(Utils.encodeInternalURL(129), menu.document.url, null);
		// Cancel closes both the menu and the input.
		assertTrue(Browser.app.getFocusedWindow() == page);
		Harness.open(Config.START_URL);
	}

	@Test
	public void dialogs() throws Throwable {
		Harness.run(this, "dialogsBody");
	}

	public void dialogsBody() {
		Harness.accepted();
		Window page = Browser.app.getFocusedWindow();
		// the alert, as a proxy 'D' command or a server message opens it; OK closes it
		Browser.app.openAlert("Server says", "Hello there");
		Window alert = Browser.app.getFocusedWindow();
		assertTrue(alert.isType(Window.WINDOW_TYPE_OVERLAY));
		assertTrue(Harness.text(alert.document).indexOf("Hello there") >= 0);
		Harness.key(Application.KEY_SOFT1);
		assertTrue(Browser.app.getFocusedWindow() == page);
		// page too wide: No closes it and asks no more
		page.open("overlay:" + Utils.encodeInternalURL(126), null, null);
		assertEquals(Application.COMMAND_YES, Browser.app.getFocusedDocument().leftBarCommand);
		Harness.key(Application.KEY_SOFT2);
		assertTrue(Browser.app.getFocusedWindow() == page);
		// No also turns the question off.
		assertFalse(Utils.askForReload);
		// Turned back on so the question is asked in later tests.
		Utils.askForReload = true;
		Harness.open(Config.START_URL);
	}

	@Test
	public void infoPages() throws Throwable {
		Harness.run(this, "infoPagesBody");
	}

	public void infoPagesBody() {
		Harness.accepted();
		Harness.open("http://localhost/info");
		// page info tells of the page below it, also when laid out again
		Document info = Harness.open(Utils.encodeInternalURL(77));
		assertTrue(Harness.text(info).indexOf("http://localhost/info") >= 0);
		// Reloading lays the info page out again; it must still describe the page beneath.
		Browser.app.getFocusedWindow().reload();
		info = Harness.waitForPage(Utils.encodeInternalURL(77));
		assertTrue(Harness.text(info).indexOf("http://localhost/info") >= 0);
		// Back leaves it for the page
		Harness.key(Application.KEY_SOFT2);
		Harness.waitForPage("http://localhost/info");
		// help lists the shortcuts by their labels
		Document help = Harness.open(Utils.encodeInternalURL(74));
		// The help text gives each shortcut followed by its label.
		assertTrue(Harness.text(help).indexOf("#1 " + Utils.getString(24)) >= 0);
		assertTrue(links(help).contains(Utils.encodeInternalURL(88)));
		Document about = Harness.open(Utils.encodeInternalURL(88));
		assertTrue(Harness.text(about).indexOf(Application.VERSION_TEXT) >= 0);
		Harness.open(Config.START_URL);
	}

	/** The link targets of a page, in order. */
	static Vector links(Document d) {
		Vector v = new Vector();
		Vector elements = (Vector) Harness.field(d, "elements");
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = (Object[]) elements.elementAt(i);
			// Each element's first item is an int array with the kind code first; 'L' marks a
			// link, whose target is the second item.
			if (((int[]) e[0])[0] == 'L') {
				v.addElement(e[1]);
			}
		}
		return v;
	}
}
