import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file system through JSR-75 FileConnection: the file browser's working folder,
 * files picked for upload, downloads and saved pages. A saved page is a file "<name>.page" in
 * the page folder: UTF address, then the page record as the proxy sent it ('P' ... 'E', see
 * Document), which Document.loadFromFS reads back.
 */
class FileSystem {
	static final String PAGE_EXTENSION = ".page";

	/** The folder the file browser shows, as a file:/// URL ending in '/'; null lists the roots. */
	static String workingDir;

	/**
	 * -1 means no download is running. put() sets it to 0 and resets it to -1 when done.
	 */
	int downloadProgress = -1;
	/**
	 * 0, or -1 from an unknown ContentConnection length. Either value turns off the short-download
	 * check.
	 */
	int downloadSize;
	boolean cancelDownload;

	/** The download that put() saves, opened by openSourcefile(). */
	private InputConnection source;

	FileSystem() {
		// Only lists the roots; the result is not kept.
		FileSystemRegistry.listRoots();
	}

	void cd(String dir) {
		if (dir.equals("..")) {
			int i = workingDir.lastIndexOf('/', workingDir.length() - 2);
			workingDir = i < "file:///".length() ? null : workingDir.substring(0, i + 1);
		} else {
			// Names from list() already end in '/', so the working folder keeps its trailing '/'.
			workingDir = (workingDir == null ? "file:///" : workingDir) + dir;
		}
	}

	/**
	 * The names in the working folder (folders end in '/'), or the roots; null when the folder
	 * can't be read.
	 */
	Vector list() {
		Vector v = new Vector();
		FileConnection fc = null;
		try {
			Enumeration e;
			if (workingDir == null) {
				e = FileSystemRegistry.listRoots();
			} else {
				// Read-only access is enough for listing.
				fc = (FileConnection) Connector.open(workingDir, Connector.READ);
				e = fc.list();
			}
			while (e.hasMoreElements()) {
				v.addElement(e.nextElement());
			}
		} catch (Exception e) {
			// null, unlike an empty vector, tells the caller the folder could not be read.
			v = null;
		}
		Utils.closeGeneric(fc);
		return v;
	}

	void mkdir(String name) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(workingDir + name + "/");
			fc.mkdir();
		} catch (Exception e) {
			Browser.app.showError(Utils.getString(152));
		}
		Utils.closeGeneric(fc);
	}

	InputConnection get(String path) throws IOException {
		return (InputConnection) Connector.open(path, Connector.READ);
	}

	int getSize(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path, Connector.READ);
			return (int) fc.fileSize();
		} catch (Exception e) {
			// An unreadable file counts as empty.
			return 0;
		} finally {
			Utils.closeGeneric(fc);
		}
	}

	/**
	 * Opens a download (any URL the phone can read) for put(); false when it can't be opened.
	 */
	boolean openSourcefile(String url, String current) {
		// Only one source is open at a time.
		closeSourcefile();
		try {
			source = (InputConnection) Connector.open(url, Connector.READ);
			return true;
		} catch (Exception e) {
			Browser.app.showError(Utils.getString(165));
			return false;
		}
	}

	void closeSourcefile() {
		Utils.closeGeneric(source);
		source = null;
	}

	/**
	 * Saves the download into the file path, showing the progress in the soft bar; Stop ends
	 * it. True when it is over (saved, stopped or failed, which an alert tells).
	 */
	boolean put(String path) {
		if (source == null) {
			return false;
		}
		FileConnection fc = null;
		InputStream in = null;
		OutputStream out = null;
		// The success message, kept unless a failure or Stop changes it.
		int message = 167;
		cancelDownload = false;
		downloadProgress = 0;
		try {
			downloadSize = source instanceof ContentConnection ? (int) ((ContentConnection) source).getLength()
					: source instanceof FileConnection ? (int) ((FileConnection) source).fileSize() : 0;
			// the source opens first: a download that can't be fetched leaves the file as it was
			in = source.openInputStream();
			fc = (FileConnection) Connector.open(path);
			if (!fc.exists()) {
				fc.create();
			}
			// An existing longer file would otherwise keep its old tail.
			fc.truncate(0);
			out = fc.openOutputStream();
			byte[] b = new byte[1024];
			// Stop is checked between 1 KB blocks. A read of -1 (end) or 0 ends the copy.
			for (int n; !cancelDownload && (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
				downloadProgress += n;
				Browser.app.repaintProgress();
			}
			// stopped, or ended by the server short of its known size: no partial file is left
			if (cancelDownload || downloadProgress < downloadSize) {
				message = cancelDownload ? 166 : 165;
				Utils.closeGeneric(out);
				fc.delete();
			}
		} catch (Exception e) {
			message = 165;
		} finally {
			// Reset on every path so the soft bar stops showing progress, even after a failure.
			downloadProgress = -1;
			Utils.closeGeneric(out);
			Utils.closeGeneric(in);
			Utils.closeGeneric(fc);
			// A source is used for one put() only.
			closeSourcefile();
		}
		Browser.app.openAlert(Utils.getString(173), Utils.getString(message));
		return true;
	}

	/**
	 * With adopt, the working folder becomes the page folder; otherwise tells whether the page
	 * folder is there.
	 */
	boolean setPageFolder(boolean adopt) {
		if (adopt) {
			Utils.pageDir = workingDir;
			Utils.writeSettings(false);
			// Adopting while the roots are shown stores null and reports false.
			return workingDir != null;
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(Utils.pageDir, Connector.READ);
			return fc.isDirectory();
		} catch (Exception e) {
			return false;
		} finally {
			Utils.closeGeneric(fc);
		}
	}

	/**
	 * Makes the saved pages those in dir: entries of other folders or of deleted files go, files
	 * not yet listed are added with the title of their page.
	 */
	void refreshSavePages(String dir) {
		Vector files = new Vector();
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(dir, Connector.READ);
			for (Enumeration e = fc.list(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (name.endsWith(PAGE_EXTENSION)) {
					files.addElement(dir + name);
				}
			}
		} catch (Exception e) {
		}
		Utils.closeGeneric(fc);
		// Walking backwards keeps removeElementAt from shifting entries not yet visited. Each
		// listed file that matches an entry is taken out of files, so only new files remain.
		for (int i = Utils.savedPages.size() - 1; i >= 0; i--) {
			if (!files.removeElement(((Object[]) Utils.savedPages.elementAt(i))[0])) {
				Utils.savedPages.removeElementAt(i);
			}
		}
		for (int i = 0; i < files.size(); i++) {
			String path = (String) files.elementAt(i);
			// Entries are {path, title, byte[]}, the same shape save() adds.
			Utils.savedPages.addElement(new Object[] { path, readTitle(path), new byte[0] });
		}
		Utils.writeSettings(false);
	}

	/**
	 * The title of the saved page in the file: the first field of its page record.
	 */
	private String readTitle(String path) {
		InputConnection c = null;
		DataInputStream in = null;
		try {
			c = get(path);
			in = c.openDataInputStream();
			// Skips the address, then the one marker byte ('P') that starts the page record.
			in.readUTF();
			in.read();
			return in.readUTF();
		} catch (Exception e) {
			// An unreadable page is listed under its path.
			return path;
		} finally {
			Utils.closeGeneric(in);
			Utils.closeGeneric(c);
		}
	}

	/**
	 * Saves the page under the name into dir and lists it as a saved page; mode 0 replaces a file
	 * of that name, -1 picks a free name. 0 is done, 1 an error, 2 access denied.
	 */
	int save(Document doc, String dir, int mode, String name) {
		if (doc == null || doc.page == null) {
			return 1;
		}
		if (name == null || name.trim().length() == 0) {
			name = doc.title;
		}
		StringBuffer sb = new StringBuffer(name.trim());
		for (int i = 0; i < sb.length(); i++) {
			// Characters that common file systems reject become '_', so "a/b?" is saved as
			// "a_b_.page".
			if ("/\\:*?\"<>|".indexOf(sb.charAt(i)) >= 0) {
				sb.setCharAt(i, '_');
			}
		}
		FileConnection fc = null;
		DataOutputStream out = null;
		try {
			String path = dir + sb + PAGE_EXTENSION;
			fc = (FileConnection) Connector.open(path);
			// Mode -1 tries "news.page", then "news 2.page", "news 3.page" and so on. The old
			// connection is closed before the next name is opened.
			for (int n = 2; mode == -1 && fc.exists(); n++) {
				fc.close();
				path = dir + sb + " " + n + PAGE_EXTENSION;
				fc = (FileConnection) Connector.open(path);
			}
			if (!fc.exists()) {
				fc.create();
			}
			fc.truncate(0);
			out = fc.openDataOutputStream();
			out.writeUTF(doc.url);
			out.write(doc.page);
			// Closed before the page is listed, so a write failure leaves no entry.
			out.close();
			int i = Utils.savedPages.size();
			// Looks for an entry with the same path. i ends at -1 when there is none.
			while (--i >= 0 && !path.equals(((Object[]) Utils.savedPages.elementAt(i))[0])) {
			}
			// The entry keeps the name as given, not the sanitized file name.
			Object[] entry = { path, name, new byte[0] };
			if (i >= 0) {
				Utils.replaceEntry(Utils.savedPages, entry, i);
			} else {
				Utils.addEntry(Utils.savedPages, entry);
			}
			return 0;
		} catch (SecurityException e) {
			// A denied file permission is reported apart from other errors.
			return 2;
		} catch (Exception e) {
			return 1;
		} finally {
			Utils.closeGeneric(out);
			Utils.closeGeneric(fc);
		}
	}

	void rm(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path);
			fc.delete();
		} catch (Exception e) {
		}
		Utils.closeGeneric(fc);
	}
}
