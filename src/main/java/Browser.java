import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one Application canvas on the first start and saves on exit what
 * nothing else saves: the settings (with the typed URLs and searches) and the page history.
 */
public class Browser extends MIDlet {
	static Application app;
	static Display display;
	static MIDlet browser;

	protected void startApp() {
		// startApp comes again after a pause. Only the first call builds the Application; later
		// calls just show the canvas when nothing is shown.
		if (app == null) {
			browser = this;
			display = Display.getDisplay(this);
			new Application();
		} else if (display.getCurrent() == null) {
			display.setCurrent(app);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (app != null) {
			app.timer.cancel();
			Utils.writeSettings(false);
			if (Application.pageHistory != null) {
				Utils.writeVector("h1", Application.pageHistory);
			}
			// With app null, a second destroyApp (after exit()) saves nothing again.
			app = null;
		}
	}

	/**
	 * notifyDestroyed does not call destroyApp, so exit() calls it first to save.
	 */
	static void exit() {
		((Browser) browser).destroyApp(true);
		browser.notifyDestroyed();
	}
}
