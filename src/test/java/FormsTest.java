import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Forms, text entry and find in page in the running browser (Harness), on the stand-in's page
 * (a field of every kind the page format has): fields edited and
 * chosen with the keys and the phone's text box, the file picked in the file browser, and the stand-in's answer page showing what it received.
 */
public class FormsTest {
	static final String PAGE = "http://localhost/forms";
	/**
	 * Key codes the tests press for down and fire; Harness.focus presses -2 as well.
	 */
	static final int DOWN = -2, FIRE = -5;

	@Test
	public void textEntry() throws Throwable {
		// Harness finds the body with getMethod, so it must be public and take no arguments, and
		// the class needs a public no-argument constructor.
		Harness.run(this, "textEntryBody");
	}

	public void textEntryBody() {
		Document d = load(PAGE);
		// the phone's text box: Edit on the focused field, OK takes the text
		Harness.focus(d, "text");
		assertTrue(d.isTextboxFocused());
		Harness.key(FIRE);
		TextBox box = textBox();
		box.setString("two words");
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		assertEquals("two words", d.formValues.get("text"));
		// The answer lists name=value pairs each followed by a space, so the trailing space checks
		// the whole value arrived.
		assertTrue(submit(d).indexOf("text=two words ") >= 0);
	}

	@Test
	public void choices() throws Throwable {
		Harness.run(this, "choicesBody");
	}

	public void choicesBody() {
		Document d = load(PAGE);
		Harness.focus(d, "check");
		Harness.key(FIRE);
		assertEquals("on", d.formValues.get("check"));
		// the select list over the page, the chosen option focused; Down and Fire choose the next
		Harness.focus(d, "choice");
		Harness.key(FIRE);
		Window list = Browser.app.getFocusedWindow();
		assertEquals(Utils.encodeInternalURL(112), list.document.url);
		Harness.key(DOWN);
		Harness.key(FIRE);
		// Fire closes the list, so another window has the focus.
		assertTrue(Browser.app.getFocusedWindow() != list);
		assertEquals("b", d.formValues.get("choice"));
		// the untouched text field is sent empty
		String answer = submit(d);
		assertTrue(answer, answer.indexOf("text= check=on choice=b ") >= 0);
	}

	@Test
	public void otherKinds() throws Throwable {
		Harness.run(this, "otherKindsBody");
	}

	/** The other kinds on the stand-in's page: radio, multiple select, text area, password, hidden. */
	public void otherKindsBody() {
		Document d = load(PAGE);
		// The page preselects l; Fire on the focused radio picks s.
		assertEquals("l", d.formValues.get("size"));
		Harness.focus(d, "size");
		Harness.key(FIRE);
		assertEquals("s", d.formValues.get("size"));
		// the multiple select: its list ticks the chosen options; untick a, tick b, OK
		Harness.focus(d, "pick");
		Harness.key(FIRE);
		assertEquals(Utils.encodeInternalURL(112), Browser.app.getFocusedWindow().document.url);
		Harness.key(FIRE);
		Harness.key(DOWN);
		Harness.key(FIRE);
		Harness.key(Application.KEY_SOFT1);
		// The chosen options are joined by new lines and sent as separate pick pairs.
		assertEquals("b\nc", d.formValues.get("pick"));
		// in the phone's text box a text area keeps its new lines, and a password is hidden
		Harness.focus(d, "note");
		Harness.key(FIRE);
		TextBox box = textBox();
		box.setString("one\ntwo");
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		assertEquals("one\ntwo", d.formValues.get("note"));
		Harness.focus(d, "pw");
		Harness.key(FIRE);
		box = textBox();
		assertEquals(javax.microedition.lcdui.TextField.PASSWORD, box.getConstraints());
		box.setString("secret");
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		String answer = submit(d);
		assertTrue(answer, answer.indexOf("size=s pick=b pick=c note=one") >= 0);
		// sid=42 is the hidden field, sent without being shown or edited.
		assertTrue(answer, answer.indexOf("pw=secret sid=42 ") >= 0);
	}

	@Test
	public void upload() throws Throwable {
		Harness.run(this, "uploadBody");
	}

	public void uploadBody() throws Exception {
		String root = (String) FileSystemRegistry.listRoots().nextElement();
		// Written anew on every run; exists() lets a file left from an earlier run be reused.
		String path = "file:///" + root + "forms-upload.txt";
		FileConnection fc = (FileConnection) Connector.open(path);
		if (!fc.exists()) {
			fc.create();
		}
		OutputStream out = fc.openOutputStream();
		out.write("twelve bytes".getBytes());
		out.close();
		Document d = load(PAGE);
		Harness.focus(d, "file");
		Harness.key(FIRE);
		// the file browser over the page (after its one-time warning), as its links pick the file
		Harness.waitForPage(Utils.encodeInternalURL(60));
		// The warning shows only once; Soft1 takes it away and the file browser page loads again.
		if (Window.showFileBrowserWarning) {
			Harness.key(Application.KEY_SOFT1);
			Harness.waitForPage(Utils.encodeInternalURL(60));
		}
		Window browser = Browser.app.getFocusedWindow();
		browser.open(Utils.URL_ACTION_CWD + root, null, null);
		// The get: link picks the file and closes the browser, after which the focused window is a
		// normal one again.
		browser.open("get:" + path, null, null);
		Harness.waitFor("the pick", new Harness.Condition() {
			public boolean holds() {
				return Browser.app.getFocusedWindow().isType(Window.WINDOW_TYPE_NORMAL);
			}
		});
		assertEquals("forms-upload.txt", d.formValues.get("file"));
		String answer = submit(d);
		assertTrue(answer, answer.indexOf("file (forms-upload.txt, 12 bytes)") >= 0);
		// the answer's form sent without a file, Back to the answer, and its form again: the
		// file is not sent again
		final Document first = Harness.doc();
		// The first answer's own form has no file field, so nothing is uploaded.
		assertTrue(submit(first).indexOf("Uploads:") < 0);
		Browser.app.openURL(Utils.encodeInternalURL(81));
		Harness.waitFor("the first answer", new Harness.Condition() {
			public boolean holds() {
				// Back brings the same Document object back, not a reloaded copy.
				return Harness.doc() == first;
			}
		});
		assertTrue(submit(first).indexOf("Uploads:") < 0);
		fc.delete();
		fc.close();
	}

	@Test
	public void find() throws Throwable {
		Harness.run(this, "findBody");
	}

	public void findBody() {
		Document d = load(PAGE);
		Window w = Browser.app.getFocusedWindow();
		find("LINK");
		assertTrue(w.searchMode);
		assertEquals("LINK", w.lastSearchTerm);
		assertEquals(Application.COMMAND_NEXT_MATCH, d.leftBarCommand);
		// The first match focused is the link ending in /1.
		assertEquals(PAGE + "/1", Harness.focused(d));
		// Next goes to the next match, Stop leaves find in page
		Harness.key(Application.KEY_SOFT1);
		assertEquals(PAGE + "/2", Harness.focused(d));
		Harness.key(Application.KEY_SOFT2);
		assertFalse(w.searchMode);
		// -1 means no left bar command.
		assertEquals(-1, d.leftBarCommand);
		// a word that is not there: the no-results overlay, No closes it
		find("zebra");
		assertEquals(Utils.encodeInternalURL(46), Browser.app.getFocusedWindow().document.url);
		Harness.key(Application.KEY_SOFT2);
		// The focus returns to the page window itself.
		assertTrue(Browser.app.getFocusedWindow() == w);
	}

	@Test
	public void copy() throws Throwable {
		Harness.run(this, "copyBody");
	}

	public void copyBody() {
		Document d = load(PAGE);
		Harness.focus(d, PAGE + "/1");
		Browser.app.openURL(Utils.encodeInternalURL(94));
		TextBox box = textBox();
		// The box holds the focused link's target.
		assertEquals(d.getFocusTargetURL(), box.getString());
		Browser.app.commandAction(Application.commands[Application.COMMAND_CANCEL], box);
	}

	// ------------------------------------------------ helpers (inside the MIDlet)

	/** Opens the page once the licence is accepted; loads through the stand-in can be slow. */
	static Document load(final String url) {
		// Waits up to 300 s (600 * 500 ms) for a complete page other than the one at internal URL
		// 34.
		for (int i = 0; i < 600 && !(Browser.app != null && Harness.doc() != null && Harness.doc().state >= 5
				&& !Utils.encodeInternalURL(34).equals(Harness.doc().url)); i++) {
			Harness.pause(500);
		}
		if (!Utils.everAcceptedEULA) {
			Harness.accepted();
		}
		return Harness.open(url);
	}

	/** Presses the Submit button and returns the text of the stand-in's answer page. */
	static String submit(Document d) {
		Harness.focus(d, "go");
		Harness.key(FIRE);
		return Harness.text(Harness.waitForPage(PAGE, d));
	}

	/** Find in page as the program asks for it: its text box, OK. */
	static void find(String term) {
		Browser.app.openURL(Utils.encodeInternalURL(127));
		TextBox box = textBox();
		box.setString(term);
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		Harness.pause(300);
	}

	/**
	 * The last box returned, kept so that a box still current from an earlier step is not taken
	 * for the new one.
	 */
	static TextBox lastBox;

	/** The phone's text box just opened, once it is shown. */
	static TextBox textBox() {
		Harness.waitFor("the text box", new Harness.Condition() {
			public boolean holds() {
				return Browser.display.getCurrent() instanceof TextBox && Browser.display.getCurrent() != lastBox;
			}
		});
		return lastBox = (TextBox) Browser.display.getCurrent();
	}
}
