import java.util.TimerTask;

/**
 * The client's timer jobs; the kind picks what run() does.
 */
class Task extends TimerTask {
	static boolean disableImageDecoder;

	private final int kind;
	String platformRequestURL;
	Window inputWindow;

	Task(int kind) {
		this.kind = kind;
	}

	public void run() {
		Application app = Browser.app;
		// Without the application there is nothing to update, so a repeating task stops itself.
		if (app == null) {
			cancel();
			return;
		}
		switch (kind) {
		case 0:
			app.keyRepeat();
			break;
		case 1:
			app.repaintProgress();
			break;
		case 2:
			app.updateClock();
			app.repaintProgress();
			break;
		case 4:
			app.openURL("overlay:" + Utils.encodeInternalURL(76));
			break;
		case 6:
			try {
				Browser.browser.platformRequest(platformRequestURL);
			} catch (Exception e) {
				app.showError(e.toString());
			}
			break;
		case 12:
			Browser.display.setCurrent(app);
			// Painted after setCurrent so the canvas shows at once.
			repaintCanvas();
			break;
		case 24:
			Application.hintTimePassed = true;
			Application.hintTask = null;
			app.repaintProgress();
			break;
		case 33:
			// A blink task whose window is closed, or that a newer task has replaced, stops
			// itself.
			if (inputWindow.closed || inputWindow.inputBlinkTask != this) {
				cancel();
			} else {
				// a multitap letter left alone for a second is taken, and the completions follow it
				if (inputWindow.processPendingChar(false)) {
					inputWindow.updateCompletionList(true);
					inputWindow.updateInputVariables();
				}
				// Flipped every tick, which makes the caret blink.
				inputWindow.inputBlankCaret = !inputWindow.inputBlankCaret;
				inputWindow.repaint();
			}
			break;
		case 7:
			app.repaint();
			break;
		}
	}

	/**
	 * Repaints the canvas from the timer thread, outside the caller's locks.
	 */
	static void repaintCanvas() {
		// Delay 0: run as soon as the timer thread is free.
		Browser.app.timer.schedule(new Task(7), 0);
	}

	/**
	 * Resumes the decoding of the document's images: they are decoded as it is painted.
	 */
	static void decodeImage(Document d) {
		// While decoding is disabled, the painting that would decode the images is not asked for.
		if (d != null && !disableImageDecoder) {
			d.window.repaint();
		}
	}
}
