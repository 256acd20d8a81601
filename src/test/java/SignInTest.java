import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stand-in's sign-in form in the running browser (Harness): sent short of entropy, it waits
 * while the browser collects it (page 40), then goes out and sets the user cookie.
 */
public class SignInTest {
	@Test
	public void signInCollectsEntropyFirst() throws Throwable {
		Harness.run(this, "signInBody");
	}

	public void signInBody() {
		Harness.accepted();
		Document form = Harness.open("http://localhost/signin");
		form.formValues.put("name", "ann");
		form.formValues.put("password", "secret");
		// Zero entropy makes Log in start the collection first.
		Utils.entropy = 0;
		// Log in: the collection over the form, and the request waits for it
		Harness.key(Application.KEY_SOFT1);
		Harness.waitForPage(Utils.encodeInternalURL(40));
		Harness.pause(500);
		assertTrue(Utils.collectingEntropy);
		// The form's request stays unsent while collection runs.
		assertEquals(0, Browser.app.findWindow(1).getLoadingDocument().state);
		// Each key press adds entropy until the collection ends.
		while (Utils.collectingEntropy) {
			Harness.key(Browser.app.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		}
		Harness.waitForPage("http://localhost/signin", form);
		String cookie = Utils.getCookie(1);
		assertEquals(64, cookie.length());
		assertTrue(Harness.text(Harness.doc()).indexOf("Signed in as ann, user cookie " + cookie.substring(0, 16)) >= 0);
	}
}
