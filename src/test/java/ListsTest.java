import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The stored lists and the settings in the running browser (Harness): bookmarks, speed dials,
 * history, search engines and the settings page, used through their pages, dialogs and keys, and
 * their records read back as a new start reads them.
 */
public class ListsTest {
	/**
	 * Key code sent for the select key; it is negative, unlike the character keys sent elsewhere.
	 */
	static final int FIRE = -5;

	@Test
	public void bookmarks() throws Throwable {
		Harness.run(this, "bookmarksBody");
	}

	public void bookmarksBody() {
		ready();
		String page = "http://localhost/bookmarked";
		Harness.open(page);
		// #7 saves the page as a bookmark, prefilled from it
		Harness.key('#');
		Harness.key('7');
		Document dialog = Harness.doc();
		assertEquals(Utils.encodeInternalURL(89), dialog.url);
		assertEquals(page, dialog.formValues.get(""));
		Harness.key(Application.KEY_SOFT1);
		// A new bookmark is appended, so it has the last index.
		int n = Utils.bookmarks.size() - 1;
		assertEquals(page, Utils.getEntry(Utils.bookmarks, n)[0]);
		// edited (101, as the manage menu opens it), moved up, deleted after the question (99)
		Document list = Harness.open(Utils.encodeInternalURL(90));
		Harness.focus(list, "bookmark:" + n);
		// The focus set just before chooses which bookmark this dialog edits.
		Browser.app.getFocusedWindow().open("dialog:" + Utils.encodeInternalURL(101), list.url, null);
		type(Harness.doc(), "t", "Mine");
		Harness.key(Application.KEY_SOFT1);
		assertEquals("Mine", Utils.getEntry(Utils.bookmarks, n)[1]);
		assertTrue(Harness.text(Harness.doc()).indexOf("Mine") >= 0);
		Browser.app.getFocusedWindow().open(Utils.encodeInternalURL(97), list.url, null);
		// Moved up one, the same bookmark now sits at n - 1.
		assertEquals("Mine", Utils.getEntry(Utils.bookmarks, n - 1)[1]);
		Browser.app.openURL("dialog:" + Utils.encodeInternalURL(99));
		Harness.key(Application.KEY_SOFT1);
		// The delete reaches both the list in memory and the record "b1".
		assertEquals(n, Utils.bookmarks.size());
		assertEquals(n, Utils.readVector(true, "b1", 0).size());
	}

	@Test
	public void speedDials() throws Throwable {
		Harness.run(this, "speedDialsBody");
	}

	public void speedDialsBody() {
		ready();
		// Read before the editor fills it; the *N shortcut below uses this same slot.
		int slot = Utils.firstAvailableSpeedDial();
		Object[] bookmark = Utils.getEntry(Utils.bookmarks, 0);
		// an empty speed dial opens its editor, which copies from the bookmarks (54)
		Document list = Harness.open(Utils.encodeInternalURL(91));
		// The trailing colon is part of an empty slot's link.
		Harness.focus(list, "speeddial:" + slot + ":");
		Harness.key(FIRE);
		Window editor = Browser.app.getFocusedWindow();
		assertEquals(Utils.encodeInternalURL(52), editor.document.url);
		editor.open("dialog:" + Utils.encodeInternalURL(54) + "b", editor.document.url, null);
		Window chooser = Browser.app.getFocusedWindow();
		assertTrue(chooser.document.isSelectList);
		// Choosing entry 0 copies the first bookmark into the editor's field.
		chooser.open("0", chooser.document.url, null);
		assertEquals(bookmark[0], editor.document.formValues.get(""));
		Harness.key(Application.KEY_SOFT1);
		assertEquals(bookmark[0], Utils.getEntry(Utils.speedDials, slot)[0]);
		// its shortcut *N opens it
		Harness.open(Utils.encodeInternalURL(65));
		Harness.key('*');
		// Slots count from 0 and their keys from '1', so slot 0 is *1.
		Harness.key('1' + slot);
		Harness.waitForPage((String) bookmark[0]);
		// the page saved as a bookmark with a speed dial (54 "s") goes to that speed dial instead
		int bookmarks = Utils.bookmarks.size(), next = Utils.firstAvailableSpeedDial();
		Harness.key('#');
		Harness.key('7');
		Window dialog = Browser.app.getFocusedWindow();
		dialog.open("dialog:" + Utils.encodeInternalURL(54) + "s", dialog.document.url, null);
		// The chooser lists slots from 1, hence next + 1.
		Browser.app.getFocusedWindow().open(String.valueOf(next + 1), null, null);
		Harness.key(Application.KEY_SOFT1);
		assertEquals(bookmark[0], Utils.getEntry(Utils.speedDials, next)[0]);
		// The bookmark count is unchanged: the page went to the speed dial only.
		assertEquals(bookmarks, Utils.bookmarks.size());
	}

	@Test
	public void history() throws Throwable {
		Harness.run(this, "historyBody");
	}

	public void historyBody() {
		ready();
		Harness.open("http://localhost/first");
		Harness.open("http://localhost/second");
		// newest first, each a history:N link that opens the page again
		Document h = Harness.open(Utils.encodeInternalURL(86));
		String text = Harness.text(h);
		assertTrue(text.indexOf("http://localhost/second") < text.indexOf("http://localhost/first"));
		// The second page is newest, the first one just before it.
		int first = Application.pageHistory.size() - 2;
		assertEquals("http://localhost/first", ((Object[]) Application.pageHistory.elementAt(first))[0]);
		Browser.app.getFocusedWindow().open("history:" + first, h.url, null);
		Harness.waitForPage("http://localhost/first");
		// the record written at exit reads back as the next start reads it
		Utils.writeVector("h1", Application.pageHistory);
		Vector back = Utils.readVector(true, "h1", 0);
		assertEquals(Application.pageHistory.size(), back.size());
		// The page reopened from history is the newest entry.
		assertEquals("http://localhost/first", ((Object[]) back.lastElement())[0]);
	}

	@Test
	public void searchEngines() throws Throwable {
		Harness.run(this, "searchEnginesBody");
	}

	public void searchEnginesBody() {
		ready();
		// added (44), edited (45), searched through, deleted (43)
		Document list = Harness.open(Utils.encodeInternalURL(109));
		Browser.app.getFocusedWindow().open("dialog:" + Utils.encodeInternalURL(44), list.url, null);
		type(Harness.doc(), "t", "Mine");
		// %s in the address is where the search words go.
		type(Harness.doc(), "", "http://localhost/find?q=%s");
		Harness.key(Application.KEY_SOFT1);
		int n = Utils.searchEngines.size() - 1;
		assertEquals("Mine", Utils.getEntry(Utils.searchEngines, n)[1]);
		// Saving returns to a list laid out again, so the document is fetched anew before
		// focusing.
		list = Harness.doc();
		Harness.focus(list, "search:" + n);
		Browser.app.getFocusedWindow().open("dialog:" + Utils.encodeInternalURL(45), list.url, null);
		type(Harness.doc(), "t", "Mine too");
		Harness.key(Application.KEY_SOFT1);
		assertEquals("Mine too", Utils.getEntry(Utils.searchEngines, n)[1]);
		// the store "u" reads back whole
		Vector back = Utils.readVector(true, "u", 0);
		assertEquals(n + 1, back.size());
		assertEquals("http://localhost/find?q=%s", ((Object[]) back.elementAt(n))[0]);
		list = Harness.doc();
		Harness.focus(list, "search:" + n);
		Harness.key(FIRE);
		TextBox box = (TextBox) Browser.display.getCurrent();
		box.setString("c++ words");
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		// The words are URL-encoded: each '+' as %2b and the space as '+'.
		Harness.waitForPage("http://localhost/find?q=c%2b%2b+words");
		// The words are also kept among the entered searches.
		assertTrue(Application.enteredSearches.contains("c++ words"));
		list = Harness.open(Utils.encodeInternalURL(109));
		Harness.focus(list, "search:" + n);
		Browser.app.openURL("dialog:" + Utils.encodeInternalURL(43));
		Harness.key(Application.KEY_SOFT1);
		assertEquals(n, Utils.searchEngines.size());
		// with the engine last searched with gone, a text box's OK on the list (# 1's) searches
		// with the first one
		Harness.waitForPage(Utils.encodeInternalURL(109), list);
		Harness.key('#');
		Harness.key('1');
		box = (TextBox) Browser.display.getCurrent();
		box.setString("x");
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		Harness.waitForPage(Utils.replaceString((String) Utils.getEntry(Utils.searchEngines, 0)[0], "%s", "x"));
	}

	@Test
	public void settings() throws Throwable {
		Harness.run(this, "settingsBody");
	}

	public void settingsBody() {
		ready();
		boolean images = Utils.loadImages;
		// Cancel leaves the settings, Save takes them
		Document s = Harness.open(Utils.encodeInternalURL(73));
		Harness.focus(s, "img");
		Harness.key(FIRE);
		Harness.key(Application.KEY_SOFT2);
		assertEquals(images, Utils.loadImages);
		s = Harness.open(Utils.encodeInternalURL(73));
		Harness.focus(s, "img");
		Harness.key(FIRE);
		// the clock set an hour ahead of the phone's
		Calendar c = Utils.getCalendar(false, false);
		// Mod 24 wraps 23 to 0, e.g. 23:40 becomes 0:40.
		int h = (c.get(Calendar.HOUR_OF_DAY) + 1) % 24, m = c.get(Calendar.MINUTE);
		// Minutes below 10 get a leading zero, e.g. 9:05.
		type(s, "time", h + ":" + (m < 10 ? "0" : "") + m);
		Harness.key(Application.KEY_SOFT1);
		assertEquals(!images, Utils.loadImages);
		// Folds the adjustment into 0..1439 minutes even when negative, e.g. -23 h gives 60. One
		// minute either way is allowed, since the minute may turn between reading the clock and
		// saving.
		int ahead = ((Utils.hourAdjustment * 60 + Utils.minuteAdjustment) % 1440 + 1440) % 1440;
		assertTrue("adjusted by " + ahead, ahead >= 59 && ahead <= 61);
		// the settings record with the typed addresses: written, then read back as at a start
		Browser.app.openUserEnteredURL("localhost/typed");
		// its load ends here, not in the next test's first page (a stop while the request is being
		// sent breaks the connection for the next one)
		Harness.waitForPage("localhost/typed");
		Utils.writeSettings(false);
		// Clears what the record holds, so only the read below can bring it back.
		Utils.loadImages = images;
		Utils.hourAdjustment = Utils.minuteAdjustment = 0;
		Application.enteredURLs.removeAllElements();
		Utils.readSettings();
		assertEquals(!images, Utils.loadImages);
		assertEquals(ahead, ((Utils.hourAdjustment * 60 + Utils.minuteAdjustment) % 1440 + 1440) % 1440);
		assertEquals("localhost/typed", Application.enteredURLs.lastElement());
		// The defaults are written back so later tests start with them.
		Utils.loadImages = images;
		Utils.hourAdjustment = Utils.minuteAdjustment = 0;
		Utils.writeSettings(false);
	}

	// ------------------------------------------------ helpers (inside the MIDlet)

	/** Accepts the licence, starts on the start page and uses the phone's text box. */
	static void ready() {
		Harness.accepted();
		Harness.open(Config.START_URL);
		// Selects the phone's text box, which type() casts the current screen to.
		Utils.inputMethodUserSelection = 1;
		Window.initInputMethod();
	}

	/** Types into a text field as the user does: Edit, the phone's text box, OK. */
	static void type(Document d, String field, String text) {
		Harness.focus(d, field);
		Harness.key(FIRE);
		TextBox box = (TextBox) Browser.display.getCurrent();
		box.setString(text);
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		// The field holds the text once OK is given.
		assertEquals(text, d.formValues.get(field));
	}
}
