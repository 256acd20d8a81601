/**
 * Calls openSourcefile on a separate thread. If it succeeds, it opens the overlay page with s=1
 * and the file name after the last slash. It then clears blockClicks whether or not the open
 * succeeded.
 */
class FileOpenThread extends Thread {
  private final String fileURL;
  private final Document document;

  FileOpenThread(Document document, String fileURL) {
    this.document = document;
    this.fileURL = fileURL;
  }

  public void run() {
    if (Browser.app.filesys.openSourcefile(fileURL, document.lastFormFocusText)) {
      String name = fileURL.substring(fileURL.lastIndexOf('/') + 1);
      document.window.open("overlay:" + Utils.encodeInternalURL(60), document.url, "s=1&u=" + name);
    }
    document.blockClicks = false;
  }
}
