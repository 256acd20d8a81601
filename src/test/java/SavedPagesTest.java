import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Saved pages and the file browser in the running browser (Harness), over MicroEmulator's
 * file system: a stand-in page saved and opened again from its file, a folder made,
 * entered, left and chosen as the page folder in the file browser, and a download saved.
 */
public class SavedPagesTest {
	@Test
	public void saveAndReopen() throws Throwable {
		Harness.run(this, "saveAndReopenBody");
	}

	public void saveAndReopenBody() throws Exception {
		Harness.accepted();
		Document page = Harness.open("http://localhost/saved");
		// JSR-75 directory URLs end in "/", which mkdir needs; the root name from listRoots
		// already ends in one.
		String dir = "file:///" + FileSystemRegistry.listRoots().nextElement() + "saved-test/";
		FileConnection fc = (FileConnection) Connector.open(dir);
		if (!fc.exists()) {
			fc.mkdir();
		}
		// The save goes to this folder, and clearing the list makes this save its entry 0.
		Utils.pageDir = dir;
		Utils.savedPages.removeAllElements();
		// Tools > Save page: the dialog, its name field, Save, then OK on "Page saved."
		Browser.app.openURL(Utils.encodeInternalURL(134));
		Document dialog = Harness.waitForPage(Utils.encodeInternalURL(135));
		dialog.formValues.put("", "My page");
		Harness.key(Application.KEY_SOFT1);
		Harness.waitForPage(Utils.encodeInternalURL(70));
		Harness.key(Application.KEY_SOFT1);
		// The file name is the dialog's text plus ".page", in the page folder.
		assertEquals(dir + "My page.page", Utils.getEntry(Utils.savedPages, 0)[0]);
		// the saved pages list, its first link opened with Fire
		Harness.open(Utils.encodeInternalURL(136));
		Harness.key(Application.KEY_FIRE);
		// The saved pages list also reaches state 5, so loadedFromFS is what tells the reopened
		// page apart.
		Harness.waitFor("the page from its file", new Harness.Condition() {
			public boolean holds() {
				Document d = Harness.doc();
				return d.loadedFromFS && d.state == 5;
			}
		});
		Document saved = Harness.doc();
		assertEquals("http://localhost/saved", saved.url);
		assertEquals(page.title, saved.title);
		assertEquals(Harness.text(page), Harness.text(saved));
		// The file goes first, because FileConnection.delete fails on a folder that is not empty.
		delete(dir + "My page.page");
		delete(dir);
	}

	@Test
	public void folderActions() throws Throwable {
		Harness.run(this, "folderActionsBody");
	}

	public void folderActionsBody() throws Exception {
		Harness.accepted();
		final String root = "file:///" + FileSystemRegistry.listRoots().nextElement();
		// A folder left by an earlier run would already be listed, and the check after mkdir would
		// pass without it.
		delete(root + "folder-test/");
		// the page folder chosen from the saved pages list (140), after the one-time warning
		Harness.open(Utils.encodeInternalURL(136));
		Browser.app.openURL(Utils.encodeInternalURL(140));
		Window browser = browseTo(root.substring(8));
		// a new folder, named in the text box
		Document before = browser.document;
		browser.open(Utils.URL_ACTION_MKDIR, null, null);
		Harness.waitFor("the text box", new Harness.Condition() {
			public boolean holds() {
				return Browser.display.getCurrent() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) Browser.display.getCurrent();
		box.setString("folder-test");
		Browser.app.commandAction(Application.commands[Application.COMMAND_OK], box);
		next(before);
		// A new folder is listed with its trailing slash.
		assertTrue(Harness.text(browser.document).indexOf("folder-test/") >= 0);
		// into it, and up again with its entry ".."
		before = browser.document;
		browser.open(Utils.URL_ACTION_CWD + "folder-test/", null, null);
		next(before);
		assertEquals(root + "folder-test/", FileSystem.workingDir);
		before = browser.document;
		Harness.focus(before, Utils.URL_ACTION_CWD + "..");
		Harness.key(-5);
		next(before);
		assertEquals(root, FileSystem.workingDir);
		// Set folder makes it the page folder
		browser.open(Utils.URL_ACTION_SET_ROOT, null, null);
		Harness.waitFor("the page folder", new Harness.Condition() {
			public boolean holds() {
				return root.equals(Utils.pageDir);
			}
		});
		// The folder is empty again here, so it can be deleted.
		delete(root + "folder-test/");
	}

	@Test
	public void download() throws Throwable {
		Harness.run(this, "downloadBody");
	}

	public void downloadBody() throws Exception {
		Harness.accepted();
		Document page = Harness.open("http://localhost/download");
		String root = (String) FileSystemRegistry.listRoots().nextElement();
		delete("file:///" + root + "note.txt");
		// the file browser starts at the roots, as on a fresh phone (the other tests move it)
		FileSystem.workingDir = null;
		// Fire on the stand-in's download link opens the file browser over the page
		for (int i = 0; i < 20 && !String.valueOf(page.getFocusTargetURL()).endsWith("/note.txt"); i++) {
			Harness.key(Browser.app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		}
		Harness.key(Application.KEY_FIRE);
		browseTo(root);
		// Save: the progress in the soft bar, then the alert
		assertEquals("put:file:///" + root + "note.txt", Harness.doc().getFocusTargetURL());
		Harness.key(Application.KEY_SOFT1);
		Harness.waitFor("the progress", new Harness.Condition() {
			public boolean holds() {
				return Browser.app.filesys.downloadProgress > 0;
			}
		});
		Document alert = Harness.waitForPage(Utils.encodeInternalURL(70));
		assertTrue(Harness.text(alert).indexOf(Utils.getString(167)) >= 0);
		FileConnection fc = (FileConnection) Connector.open("file:///" + root + "note.txt");
		// About 60 bytes a line times 100 lines, roughly 6,000 bytes, so this is more than the
		// first piece.
		assertTrue(fc.fileSize() > 1024);
		fc.close();
		delete("file:///" + root + "note.txt");
		// Later tests expect the browser to start at the roots.
		FileSystem.workingDir = null;
	}

	@Test
	public void failedDownloadKeepsTheFile() throws Throwable {
		Harness.run(this, "failedDownloadBody");
	}

	public void failedDownloadBody() throws Exception {
		Harness.accepted();
		Document page = Harness.open("http://localhost/failed");
		String root = (String) FileSystemRegistry.listRoots().nextElement();
		// A file with known content, which the failed download must leave as it is.
		FileConnection fc = (FileConnection) Connector.open("file:///" + root + "note.txt");
		if (!fc.exists()) {
			fc.create();
		}
		java.io.OutputStream out = fc.openOutputStream();
		out.write("an earlier download".getBytes());
		out.close();
		FileSystem.workingDir = null;
		// the download as Fire on a download link starts it, from a stand-in that is gone
		new FileOpenThread(page, "http://localhost:7081/files/note.txt").start();
		browseTo(root);
		Harness.key(Application.KEY_SOFT1);
		Document alert = Harness.waitForPage(Utils.encodeInternalURL(70));
		assertTrue(Harness.text(alert).indexOf(Utils.getString(165)) >= 0);
		// The same length shows the file was neither truncated nor overwritten.
		assertEquals("an earlier download".length(), fc.fileSize());
		fc.delete();
		fc.close();
		FileSystem.workingDir = null;
	}

	@Test
	public void cutShortDownloadLeavesNoFile() throws Throwable {
		Harness.run(this, "cutShortDownloadBody");
	}

	public void cutShortDownloadBody() throws Exception {
		Harness.accepted();
		Document page = Harness.open("http://localhost/cut");
		String root = (String) FileSystemRegistry.listRoots().nextElement();
		delete("file:///" + root + "note.txt");
		FileSystem.workingDir = null;
		// a server that tells a length of 5192 bytes and ends the connection after 2048
		final java.net.ServerSocket server = new java.net.ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					java.net.Socket s = server.accept();
					java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					// Reads the request headers up to their blank line before answering.
					while (request.readLine().length() > 0) {
					}
					// 2048 NUL chars come out as 2048 bytes, short of the 5192 announced.
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: 5192\r\n\r\n" + new String(new char[2048])).getBytes());
					s.close();
					server.close();
				} catch (Exception e) {
				}
			}
		}.start();
		new FileOpenThread(page, "http://localhost:" + server.getLocalPort() + "/files/note.txt").start();
		browseTo(root);
		Harness.key(Application.KEY_SOFT1);
		Document alert = Harness.waitForPage(Utils.encodeInternalURL(70));
		assertTrue(Harness.text(alert).indexOf(Utils.getString(165)) >= 0);
		FileConnection fc = (FileConnection) Connector.open("file:///" + root + "note.txt");
		// The cut-short download must not leave a partial file.
		assertFalse(fc.exists());
		fc.close();
		FileSystem.workingDir = null;
	}

	/** The file browser just opened, past its one-time warning, in the folder dir (a root's name). */
	static Window browseTo(String dir) {
		// A null old accepts any file browser page.
		Window browser = next(null);
		Document before = browser.document;
		// The warning shows only once per run, so later calls skip it.
		if (Window.showFileBrowserWarning) {
			Harness.key(Application.KEY_SOFT1);
			next(before);
		}
		before = browser.document;
		browser.open(Utils.URL_ACTION_CWD + dir, null, null);
		next(before);
		return browser;
	}

	/** Waits for a file browser page other than old in the focused window. */
	static Window next(final Document old) {
		Harness.waitFor("the file browser", new Harness.Condition() {
			public boolean holds() {
				Document d = Harness.doc();
				return d != null && d != old && Utils.encodeInternalURL(60).equals(d.url) && d.state == 5;
			}
		});
		return Browser.app.getFocusedWindow();
	}

	static void delete(String url) throws Exception {
		FileConnection fc = (FileConnection) Connector.open(url);
		if (fc.exists()) {
			fc.delete();
		}
		fc.close();
	}
}
