/**
 * Opens the overlay page with s=0 on a separate thread; FileOpenThread passes s=1 instead.
 */
class OverlayThread extends Thread {
  private final Document document;

  OverlayThread(Document document) {
    this.document = document;
  }

  public void run() {
    document.window.open("overlay:" + Utils.encodeInternalURL(60), document.url, "s=0");
  }
}
