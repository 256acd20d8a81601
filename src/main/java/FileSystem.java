import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file system through JSR-75 FileConnection: the file browser's working folder,
 * files picked for upload, downloads and saved pages.
 */
class FileSystem {
	/** The folder the file browser shows, as a file:/// URL ending in '/'; null lists the roots. */
	static String workingDir;

	int downloadProgress = -1;
	int downloadSize;
	boolean cancelDownload;

	/** The file picked for a form's file field. */
	private FileConnection sourceFile;
	/** The data that put() writes. */
	byte[] downloadData;

	FileSystem() {
		FileSystemRegistry.listRoots();
	}

	void cd(String dir) {
		if (dir.equals("..")) {
			int i = workingDir.lastIndexOf('/', workingDir.length() - 2);
			workingDir = i < "file:///".length() ? null : workingDir.substring(0, i + 1);
		} else {
			workingDir = dir.startsWith("file:") ? dir : (workingDir == null ? "file:///" : workingDir) + dir;
		}
	}

	void mkdir(String name) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(workingDir + name + "/");
			fc.mkdir();
		} catch (Exception e) {
			Browser.app.showError(e.toString());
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
			return 0;
		} finally {
			Utils.closeGeneric(fc);
		}
	}

	/**
	 * Writes the downloaded data to path; true when it is done.
	 */
	boolean put(String path) {
		if (downloadData == null) {
			return false;
		}
		return write(path, downloadData, 0, downloadData.length) == 0;
	}

	/**
	 * Writes data to a new file, reporting progress; 0 is done, 1 an error.
	 */
	private int write(String path, byte[] data, int off, int len) {
		FileConnection fc = null;
		OutputStream os = null;
		cancelDownload = false;
		downloadSize = len;
		try {
			fc = (FileConnection) Connector.open(path);
			if (!fc.exists()) {
				fc.create();
			}
			fc.truncate(0);
			os = fc.openOutputStream();
			for (downloadProgress = 0; downloadProgress < len && !cancelDownload; downloadProgress += 1024) {
				os.write(data, off + downloadProgress, Math.min(1024, len - downloadProgress));
				Browser.app.repaintProgress();
			}
			return cancelDownload ? 1 : 0;
		} catch (Exception e) {
			return 1;
		} finally {
			downloadProgress = -1;
			Utils.closeGeneric(os);
			Utils.closeGeneric(fc);
		}
	}

	/**
	 * With adopt, the working folder becomes the page folder; otherwise tells whether the page
	 * folder can be written.
	 */
	boolean setPageFolder(boolean adopt) {
		if (adopt) {
			Utils.pageDir = workingDir;
			Utils.writeSettings(false);
			return workingDir != null;
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(Utils.pageDir, Connector.READ);
			return fc.exists() && fc.isDirectory() && fc.canWrite();
		} catch (Exception e) {
			return false;
		} finally {
			Utils.closeGeneric(fc);
		}
	}

	/**
	 * Drops the saved pages whose files are gone from dir.
	 */
	void refreshSavePages(String dir) {
		for (int i = Utils.savedPages.size() - 1; i >= 0; i--) {
			String path = (String) ((Object[]) Utils.savedPages.elementAt(i))[0];
			if (!path.startsWith(dir) || getSize(path) == 0) {
				Utils.savedPages.removeElementAt(i);
			}
		}
	}

	/**
	 * Saves a page into dir; 0 is done, 1 an error, 2 the file exists (mode -1 does not replace it).
	 */
	int save(Document doc, String dir, int mode, String path) {
		return 1;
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

	boolean openSourcefile(String url, String current) {
		closeSourcefile();
		try {
			sourceFile = (FileConnection) Connector.open(url, Connector.READ);
			return sourceFile.exists();
		} catch (Exception e) {
			return false;
		}
	}

	void closeSourcefile() {
		Utils.closeGeneric(sourceFile);
		sourceFile = null;
	}
}
