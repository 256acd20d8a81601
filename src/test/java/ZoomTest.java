import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The overview zoom: with the overview setting a page opens zoomed out, fire (the Zoom soft key)
 * zooms in at the zoom cursor, o:117 (the zoom-out soft key) zooms out and key 5 toggles.
 */
public class ZoomTest {
	@Test
	public void zoomOutAndIn() throws Throwable {
		Harness.run(this, "zoomBody");
	}

	public void zoomBody() {
		Harness.accepted();
		Utils.showOverView = true;
		Document d = Harness.open("http://localhost/zoom");
		Window w = Browser.app.getFocusedWindow();
		assertTrue("a page opens as the overview", d.isZoomedOut() && d.showZoomCursor());
		// the stand-in lays pages out as wide as the window: the overview is half size
		assertEquals(d.getWidth() / 2, d.getScaledWidth());
		assertEquals(d.getHeight() / 2, d.getScaledHeight());

		// the zoom cursor goes down the page, and zooming in centres the view on it
		for (int i = 0; i < 30; i++) {
			Harness.key(Browser.app.getKeyCode(Canvas.DOWN));
		}
		int y = (Integer) Harness.field(d, "cursorY");
		// The cursor must be past one screen so that zooming in has to scroll.
		assertTrue(y > w.getContentHeight());
		Harness.key(Application.KEY_FIRE);
		assertFalse(d.isZoomedOut());
		assertTrue("Back zooms out", d.canZoomOut());
		// Centred on the cursor but clamped at the bottom of the page: y 600, screen 200, page
		// 1000 gives 500; with a page 650 high it gives 450.
		assertEquals(Math.min(y - w.getContentHeight() / 2, d.getHeight() - w.getContentHeight()),
				d.getScaledScrollY());

		w.open(Utils.encodeInternalURL(117), null, null);
		assertTrue(d.isZoomedOut());
		Harness.key(Canvas.KEY_NUM5);
		assertFalse(d.isZoomedOut());
		Harness.key(Canvas.KEY_NUM5);
		assertTrue(d.isZoomedOut());
	}
}
