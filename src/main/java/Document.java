import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One page shown in a Window: loaded through the proxy, or laid out here for the client's own
 * internal pages ("o:" + code), both into the same element model, so painting, focus, links and
 * forms are written once. States go 1 connecting, 2 waiting, 3 receiving, 4 displayable,
 * 5 complete, 6 failed, 7 cancelled, each reported through window.stateChanged(this).
 *
 * Page format (response body; integers big-endian, UTF = DataOutput.writeUTF). Records, each a
 * one-byte code, until 'E' or the end of the stream. Commands come first:
 *   'R' i32 n, n bytes   t-resource record          'K' u8 slot, UTF value   cookie
 *   'n' i32 n, n bytes PNG skin, UTF name           'f'                      send full font
 *       metrics and repeat the request              'D' UTF title, UTF text  alert
 *   'C' u8 flags: 1 no history, 2 reload on back    'r' UTF url              redirect
 *   'S' UTF url template (%s), UTF title  search    's' UTF number, UTF text SMS
 *   'p' UTF url  platform request                   'd' i32 n, n bytes       v-file
 *   'e' i32 seconds, UTF url  meta refresh
 *   'c' u8 channel, i32 version, then: 0/15 pushed vector (Utils.readPushedVector); 4 UTF
 *       campaign header; 5 i32 checksum, bool useHttp, u8 n x (UTF id, UTF name, UTF auth,
 *       u16 ruleCount, u8 currentRule)
 * then optionally the page: 'P' UTF title, u16 width, i32 height, i32 size (of the page, 'P' to
 * 'E', in bytes), u8 securityLevel, s8 left/right/middle bar command (-1 none), i32 bgColor,
 * i32 n + n bytes favicon, then elements until 'E':
 *   'T' u16 x, i32 y, u8 fontId, i32 color, UTF text             text run, y = top of line
 *   'L' u8 type ('L'/'W'; 'D' a download, saved through the file browser), u16 x, i32 y,
 *       u16 w, u16 h, UTF href                                   link area ("#name" = anchor)
 *   'A' UTF name, i32 y                                         anchor
 *   'I' u16 x, i32 y, u16 w, u16 h, i32 n, n bytes              image (as Utils.decodeImage)
 *   'B' u16 x, i32 y, u16 w, u16 h, i32 color                   filled rectangle
 *   'F' u8 kind, u16 x, i32 y, u16 w, u16 h, UTF name, UTF value, then 'c'/'r': bool checked;
 *       's'/'m': u8 n x (UTF value, UTF label, bool selected); 'b': UTF label; 't' 'p' 'a'
 *       'f' 'h': nothing. Kinds: 't' text, 'p' password, 'a' text area, 'c' checkbox, 'r' radio,
 *       's' select, 'm' multiple select, 'b' submit button, 'f' file, 'h' hidden. A submit (a
 *       button, or the Submit/Login/Sign up soft key) posts url with getFormVariables() and the
 *       files picked for 'f' fields as the upload.
 *
 * An element is an Object[]: [0] int[] {code, x, y, w, h, attribute, color}, [1] the text,
 * href, anchor or field name, [2] image bytes or field value, [3] the decoded image, the
 * options (a Vector of String[] {value, label}) or the button label. Field state lives in
 * formValues (a multiple select's chosen values joined by '\n').
 */
class Document implements Runnable {
	/**
	 * Metadata fields used here: [0] url, [1] title, [2] favicon bytes, [3] form variables ("" for
	 * none), [7] scroll state int[6], [8] this Document once displayable, [10] the files to
	 * upload.
	 */
	static int NUM_METADATA_FIELDS = 11;
	/**
	 * The entry that the editor pages (and the chooser over them) work on, and its index in its
	 * list (-1 for a new one). Both are shared across their layouts.
	 */
	static Object[] entryToEdit;
	static int entryToEditIndex = -1;
	static Vector entryList;
	static int selectedEntryIndex;
	static Image[] staticImages;
	static Image[] cursors;

	private static final int MARGIN = 3;
	private static final int LINK_COLOR = 0x0033aa;

	Window window;
	String url, title, referrer, formVariables;
	byte[] icon;
	Image decodedIcon;
	Hashtable formValues = new Hashtable();
	Hashtable files;
	int state;
	boolean reload, requestLoadedDocument, overrideLoadImages, loadedFromFS, isLocal;
	boolean isSelectList, noPageHistory, noPageNavigation, blockClicks;
	boolean sharingAllowed = true;
	int[] scroll;
	long lastAccess;
	int securityLevel;
	int leftBarCommand = -1, rightBarCommand = -1, middleBarCommand = -1;
	int prevLeftBarCommand, prevRightBarCommand;
	String lastFormName, lastFormFocusText;
	int lastFormType;
	/**
	 * The font size chosen on the settings page; saveSettings applies it.
	 */
	int realFontSize = Utils.currentFontSize;
	/**
	 * The last invalidated area in screen coordinates, set by prepareInvalidatedArea.
	 */
	int nx, ny, nw, nh;

	private Object[] metadata;
	private Vector elements = new Vector();
	private int width, height, requestedWidth, bgColor = 0xffffff;
	private int focus = -1, scrollX, scrollY, cursorX, cursorY;
	/** While a scroll animates: the shown page's offset from the scroll position, its start, the start time. */
	private int animX, animY, animStartX, animStartY, animTime;
	/** The zoom, 8.8 fixed point: 256 is 1:1, less is the overview. Positions stay unscaled. */
	private int scale = 256;
	/**
	 * The area to repaint, in page coordinates; it is empty while x2 <= x.
	 */
	private int dirtyX, dirtyY, dirtyX2, dirtyY2;
	/**
	 * Where a press began and the scroll at that moment; drags scroll relative to these.
	 */
	private int pressX, pressY, pressScrollX, pressScrollY;
	private boolean dragged, cancelled;
	private SocketStream ss;
	/**
	 * The bytes of the page read (its Recorder counts them while it is read), and the size the page
	 * data gives (0 before it comes): the progress.
	 */
	private int bytesLoaded, pageSize;
	private Recorder recorder;
	// flow layout of internal pages: the pen position, the current line height, the width
	private int lx, ly, lineH, layoutWidth, maxX;

	Document(Window w) {
		window = w;
		if (w.isType(Window.WINDOW_TYPE_OVERLAY)) {
			// Application.paintSoftKeyBar shows an overlay's own commands while a page loads below
			// it, so the ones it does not set are none
			leftBarCommand = rightBarCommand = Application.COMMAND_NULL;
		}
	}

	static Document getDocument(Object[] m) {
		// Metadata with fewer than 9 fields holds no Document.
		return m != null && m.length > 8 ? (Document) m[8] : null;
	}

	void setMetadata(Object[] m) {
		metadata = m;
		url = (String) m[0];
		title = (String) m[1];
		icon = (byte[]) m[2];
		// The empty string stands for no form variables.
		formVariables = "".equals(m[3]) ? null : (String) m[3];
		scroll = (int[]) m[7];
		files = (Hashtable) m[10];
	}

	Object[] getMetadata() {
		return metadata;
	}

	Object[] duplicateMetadata() {
		Object[] m = new Object[metadata.length];
		System.arraycopy(metadata, 0, m, 0, m.length);
		// The scroll state is copied, so the duplicate scrolls on its own, and a missing one
		// starts at zeros. The other fields are shared.
		int[] s = new int[6];
		if (metadata[7] != null) {
			System.arraycopy(metadata[7], 0, s, 0, 6);
		}
		m[7] = s;
		return m;
	}

	void updateMetadata() {
		metadata[1] = title;
		metadata[2] = icon;
		if (metadata[7] == null) {
			metadata[7] = new int[6];
		}
		scroll = (int[]) metadata[7];
		scroll[0] = cursorX;
		scroll[1] = cursorY;
		scroll[2] = scrollX;
		scroll[3] = scrollY;
		// Records whether the overview was on; scroll[5] is left as it was.
		scroll[4] = scale < 256 ? 1 : 0;
	}

	/**
	 * Applies the scroll state of the metadata to the view, and focuses the link under the cursor
	 * or else the first one in view.
	 */
	void setScroll() {
		// Clamped by scrollTo, so a saved position past the end of a shorter page lands at its
		// end.
		lastAccess = System.currentTimeMillis();
		if (scroll != null) {
			cursorX = scroll[0];
			cursorY = scroll[1];
			scrollX = scroll[2];
			scrollY = scroll[3];
		}
		scrollTo(scrollX, scrollY);
		focus = hit(cursorX, cursorY);
		if (focus < 0) {
			setFocus(next(-1, true));
		}
	}

	boolean isInternal() {
		return Utils.decodeInternalURL(url) != -1;
	}

	int getRequestedWidth() {
		return requestedWidth;
	}

	// ---------------------------------------------------------------- loading

	void load(String referrer, boolean backNavigation) {
		this.referrer = referrer;
		requestLoadedDocument = true;
		if (!isInternal()) {
			// a sign-in form (a page whose soft keys are Log in or Sign up) is sent on a secure
			// connection, the one that carries the user cookie: short of entropy, it is collected first
			Document page = window.document;
			collectEntropy = formVariables != null && page != null && Utils.entropy < Utils.WANTED_ENTROPY
					&& (page.leftBarCommand == Application.COMMAND_LOGIN
							|| page.rightBarCommand == Application.COMMAND_SIGNUP);
			new Thread(this).start();
			return;
		}
		int code = Utils.decodeInternalURL(url);
		if (code == 94 || code == 104 || code == 129) {
			// actions, not pages
			state = 7;
			// State 7 ends the load at once; only 94 then does something.
			window.stateChanged(this);
			if (code == 94) {
				copyLink();
			}
			return;
		}
		// Internal pages are laid out on the caller's thread and are complete at once.
		isLocal = noPageHistory = true;
		layoutInternal(code);
		setState(4);
		setState(5);
	}

	/**
	 * Opens a saved page (FileSystem.save) from its file, without the network: the page takes
	 * the address it was saved from.
	 */
	void loadFromFS(final String path) {
		// m[0] holds the path until readFromFS replaces it with the saved address.
		loadedFromFS = noPageHistory = requestLoadedDocument = true;
		Object[] m = new Object[NUM_METADATA_FIELDS];
		m[0] = path;
		m[7] = new int[6];
		setMetadata(m);
		Utils.runAsNewThread(new Runnable() {
			public void run() {
				readFromFS(path);
			}
		});
	}

	void cancel() {
		// Once complete, failed or cancelled, there is nothing left to cancel.
		if (state > 4) {
			return;
		}
		cancelled = true;
		// Closing the socket ends a read that is blocked in the loading thread.
		if (ss != null) {
			ss.close();
		}
		state = 7;
		window.stateChanged(this);
	}

	int getProgressMax() {
		return pageSize;
	}

	int getProgressValue() {
		return getBytesLoaded();
	}

	int getBytesLoaded() {
		// Read once, because readResponse sets recorder to null when the page ends.
		Recorder r = recorder;
		return r != null ? r.copy.size() : bytesLoaded;
	}

	private void setState(int s) {
		// A cancelled load changes no state, so its thread reports nothing after cancel().
		if (cancelled) {
			return;
		}
		state = s;
		if (s == 4) {
			// From here on, getDocument(metadata) finds this page.
			metadata[8] = this;
		}
		if (s >= 4 && Application.delaySplash && (Utils.isResourcesDownloaded || !isInternal())) {
			// the splash waits for the first page, or for its failure; before the resources are
			// there an internal page (the font wait overlay) does not end it, else Application.run
			// goes on without them
			Application.delaySplash = false;
			Utils.mutexNotify(Browser.app);
		}
		window.stateChanged(this);
	}

	/**
	 * The network load: requests the page, reads the commands and the page, and repeats the
	 * request after a reconnect, a font request or a redirect.
	 */
	public void run() {
		if (collectEntropy) {
			// page 40 collects it; the request waits until the collection ends
			window.open("overlay:" + Utils.encodeInternalURL(40), null, null);
			while (Utils.collectingEntropy) {
				Utils.mutexWait(Utils.randDigest, 1000);
			}
		}
		int tries = 0;
		String error = null;
		while (!cancelled) {
			SocketStream s = null;
			boolean retry = false;
			// Each pass starts from scratch, because a retry reads a whole new response.
			gotPage = gotCommands = needFont = false;
			redirect = null;
			setState(1);
			try {
				s = SocketMaster.open(getHeaders(tries), intHeaders, 0);
				if (s == null) {
					// No socket means there is nothing to retry.
					break;
				}
				ss = s;
				if (!cancelled) {
					setState(2);
					readResponse(new DataInputStream(s));
				}
			} catch (IOException e) {
				Utils.log(e, "Document.run");
			} finally {
				if (s != null) {
					// The error is taken before close and finishRequest.
					error = s.socketMaster.getError();
					retry = s.reconnect != 0 || SocketMaster.connectionTest;
					s.close();
					s.socketMaster.finishRequest(s);
				}
			}
			if (cancelled || gotPage) {
				break;
			}
			if (redirect != null) {
				// A redirect is requested without the form and the files of the first request.
				referrer = url;
				url = redirect;
				metadata[0] = url;
				formVariables = null;
				files = null;
			} else if (needFont) {
				// The font wait overlay (34) shows while updateFontHeader works; the request is
				// then sent again.
				window.open("overlay:" + Utils.encodeInternalURL(34), null, null);
				try {
					Utils.updateFontHeader(true);
				} catch (IOException e) {
					Utils.log(e, "Document.run");
				}
				Window w = Browser.app.findWindow(Utils.encodeInternalURL(34));
				if (w != null) {
					Browser.app.closeWindow(w);
				}
			} else if (!retry || gotCommands) {
				// A retry happens only when the socket asks for a reconnect (or a connection test
				// runs) and no command came. Commands without a page are the answer.
				break;
			}
			// Five passes at most, redirects and font requests included; a connection test has no
			// limit.
			if (++tries > 4 && !SocketMaster.connectionTest) {
				break;
			}
		}
		ss = null;
		if (cancelled) {
			return;
		}
		// A title fetch for the entry editor is never shown itself.
		if (gotPage && url.startsWith("server:gettitle?u=") && entryToEdit != null) {
			titleFetched();
		} else if (gotPage) {
			setState(4);
			setState(5);
		} else if (gotCommands) {
			setState(6);
		} else {
			// connection error page, in place: Reload repeats the request
			noPageHistory = noPageNavigation = true;
			// Done under the lock, as readPage swaps the same fields.
			synchronized (this) {
				layoutInternal(36);
				if (error != null) {
					text(error, 0, 0, null);
				}
				endLayout();
			}
			setState(4);
			setState(6);
		}
	}

	private boolean gotPage, gotCommands, needFont;
	private boolean collectEntropy;
	private String redirect;

	/**
	 * Reads a response: carries out its commands, keeping 'f' and 'r' for run(), and reads its
	 * page.
	 */
	void readResponse(DataInputStream in) throws IOException {
		int c = in.read();
		// An empty response leaves the state at 2.
		if (c >= 0) {
			setState(3);
		}
		// Commands run until 'P'; the stream may end without a page.
		for (; c >= 0 && c != 'P'; c = in.read()) {
			gotCommands = true;
			if (c == 'f') {
				needFont = true;
			} else if (c == 'r') {
				redirect = in.readUTF();
			} else {
				command(c, in);
			}
		}
		if (c == 'P') {
			// The 'P' is already read; Recorder adds it to its copy, so page holds the whole
			// record from 'P' to 'E'.
			Recorder r = recorder = new Recorder(in);
			readPage(new DataInputStream(r));
			page = r.copy.toByteArray();
			bytesLoaded = page.length;
			recorder = null;
			gotPage = true;
		}
	}

	private int[] intHeaders;

	/**
	 * intHeaders gets the integer headers at the same indices as the object ones.
	 */
	private Object[] getHeaders(int tries) {
		Object[] h = new Object[Const.HDR_COUNT];
		int[] i = intHeaders = new int[Const.HDR_COUNT];
		h[Const.HDR_MICROEDITION_CONFIG] = System.getProperty("microedition.configuration");
		h[Const.HDR_MICROEDITION_PROFILES] = System.getProperty("microedition.profiles");
		h[Const.HDR_MICROEDITION_PLATFORM] = System.getProperty("microedition.platform");
		h[Const.HDR_MICROEDITION_LOCALE] = System.getProperty("microedition.locale");
		h[Const.HDR_MICROEDITION_ENCODING] = System.getProperty("microedition.encoding");
		h[Const.HDR_PAYLOAD] = files;
		i[Const.HDR_FAIL_SEARCH_SAVE] = Utils.failedSaveSearch ? 1 : 0;
		// Inverted: 1 while the licence is not accepted.
		i[Const.HDR_EULA_NOT_ACCEPTED] = Utils.everAcceptedEULA ? 0 : 1;
		i[Const.HDR_DEFAULT_FONT] = Utils.currentFontSize;
		i[Const.HDR_SCREEN_WIDTH] = requestedWidth = layoutWidth();
		i[Const.HDR_SCREEN_HEIGHT] = window.getContentHeight();
		i[Const.HDR_SCREEN_MODE] = Utils.forceSSR ? 1 : 0;
		i[Const.HDR_MEMORY] = (int) Utils.availableMemory;
		// 0 means no images, else quality + 1, so quality 0 is not taken for off.
		i[Const.HDR_IMAGES] = Utils.loadImages || overrideLoadImages ? Utils.imageQuality + 1 : 0;
		h[Const.HDR_FEATURES] = Utils.detectCapabilities();
		i[Const.HDR_DYNAMICCONFIG_VERSION] = Utils.dynamicConfigVersion;
		h[Const.HDR_BRANDING] = Config.BRANDING;
		// "keep" is the client's own marker for a relayout and is not sent.
		h[Const.HDR_REFERRER] = "keep".equals(referrer) ? null : referrer;
		i[Const.HDR_UPGRADE] = Utils.upgradingClient ? 1 : 0;
		h[Const.HDR_PHONE_UA] = Utils.phoneUA;
		h[Const.HDR_VARIABLES] = formVariables;
		i[Const.HDR_DEBUG_MODE] = Utils.debugMode ? 1 : 0;
		i[Const.HDR_RETRY] = tries;
		h[Const.HDR_LANGUAGE] = Utils.locale;
		i[Const.HDR_MEMORY_SIZE] = (int) Runtime.getRuntime().totalMemory();
		i[Const.HDR_MANUFACTURER] = Utils.manufacturer;
		h[Const.HDR_URL] = overrideLoadImages ? "<imgs>" + url : url;
		h[Const.HDR_CLIENT_VERSION] = Application.VERSION_SHORT;
		i[Const.HDR_RELOAD] = reload ? 1 : 0;
		h[Const.HDR_COUNTRY] = Config.COUNTRY;
		h[Const.HDR_PRODUCT_NAME] = Config.PRODUCT_NAME;
		i[Const.HDR_SKIN_RESOLUTION] = Const.SKIN_RESOLUTION_MINI4;
		// Channel=version pairs, e.g. "0=3&4=0&5=12&15=1".
		h[Const.HDR_DYNAMIC_CONTENT_CHECKSUMS] = "0=" + Utils.startPageLinksVersion + "&4="
				+ Utils.campaignVersionNumber + "&5=" + ZeroRating.checksum + "&15="
				+ Utils.operatorSpeedDialsVersion;
		h[Const.HDR_CAMPAIGN] = Utils.campaignHeader;
		return h;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	/**
	 * Carries out one command of the response (all but 'P', 'f' and 'r').
	 */
	private void command(int c, DataInputStream in) throws IOException {
		switch (c) {
		case 'R':
			Utils.saveDataToBlob(-1, readBytes(in), "r", true);
			Utils.loadTRes();
			// The splash is waiting for the resources, so it is released here.
			if (Utils.isResourcesDownloaded && Application.delaySplash) {
				Application.delaySplash = false;
				Utils.mutexNotify(Browser.app);
			} else if (Utils.isResourcesDownloaded) {
				// the start went on without them (Application.run): their images are set up now
				Utils.detectJPEGDecoder();
				Browser.app.setupGlobalImages();
			}
			break;
		case 'K':
			Utils.setCookie(in.readUnsignedByte(), in.readUTF(), true);
			break;
		case 'n':
			// The skin is saved as a blob and its id becomes the current skin; the settings are
			// written along with it.
			Utils.currentSkinId = Utils.saveDataToBlob(-1, readBytes(in), "b", true);
			Utils.currentSkinName = in.readUTF();
			Utils.useBuiltInSkin = false;
			Browser.app.setupFontsAndSkin();
			Utils.writeSettings(false);
			break;
		case 'D':
			Browser.app.openAlert(in.readUTF(), in.readUTF());
			break;
		case 'C':
			c = in.readUnsignedByte();
			// These flags only ever turn on; a later response cannot clear them.
			noPageHistory |= (c & 1) != 0;
			window.reloadOnBack |= (c & 2) != 0;
			break;
		case 'S':
			Object[] entry = Utils.createNewEntry();
			entry[0] = in.readUTF();
			entry[1] = in.readUTF();
			Utils.addEntry(Utils.searchEngines, entry);
			break;
		case 's':
			platformRequest("sms:" + in.readUTF());
			// The text is read and dropped; it must still be consumed to keep the stream in step.
			in.readUTF();
			break;
		case 'p':
			platformRequest(in.readUTF());
			break;
		case 'c':
			readDynamicContent(in);
			Utils.writeSettings(false);
			break;
		case 'd':
			Utils.saveDataToBlob(-1, readBytes(in), "d", true);
			Utils.vResData = null;
			Utils.newVFileReceived = true;
			Utils.readCustomizations();
			break;
		case 'e':
			int seconds = in.readInt();
			// Only one refresh waits at a time; the older one is stopped.
			if (Application.refreshThread != null) {
				Application.refreshThread.stopRunning();
			}
			Application.refreshThread = new RefreshThread(window, seconds, in.readUTF());
			Application.refreshThread.start();
			break;
		default:
			// An unknown code cannot be skipped because its length is unknown, so the response
			// ends here.
			throw new IOException("command " + c);
		}
	}

	private static void platformRequest(String u) {
		Task t = new Task(6);
		t.platformRequestURL = u;
		Utils.runAsNewThread(t);
	}

	private static void readDynamicContent(DataInputStream in) throws IOException {
		int channel = in.readUnsignedByte(), version = in.readInt();
		switch (channel) {
		case Const.CHANNEL_START_PAGE_LINKS:
			Utils.startPageLinksVersion = version;
			Utils.startPageLinks = Utils.readPushedVector(in);
			break;
		case Const.CHANNEL_OPERATOR_SPEEDDIALS:
			Utils.operatorSpeedDialsVersion = version;
			Utils.operatorSpeedDials = Utils.readPushedVector(in);
			Utils.updateOperatorSpeedDialVisibility();
			break;
		case Const.CHANNEL_CAMPAIGN:
			Utils.campaignVersionNumber = version;
			Utils.campaignHeader = in.readUTF();
			break;
		case Const.CHANNEL_ZERO_RATING:
			ZeroRating.checksum = in.readInt();
			ZeroRating.useHttpForNonDefaultSlot = in.readBoolean();
			Object[][] rules = new Object[in.readUnsignedByte()][];
			for (int i = 0; i < rules.length; i++) {
				// the same order as the settings record: id, name, authorization, count, current
				rules[i] = new Object[5];
				rules[i][0] = in.readUTF();
				rules[i][1] = in.readUTF();
				// Stored as [0] id, [1] name, [2] count, [3] authorization, [4] current.
				rules[i][3] = in.readUTF();
				rules[i][2] = new Integer(in.readUnsignedShort());
				rules[i][4] = new Integer(in.readUnsignedByte());
			}
			ZeroRating.ruleTable = rules;
			break;
		default:
			throw new IOException("channel " + channel);
		}
	}

	/**
	 * Reads the page after its 'P' into the element model and makes it current.
	 */
	private void readPage(DataInputStream in) throws IOException {
		String t = in.readUTF();
		int w = in.readUnsignedShort(), h = in.readInt();
		// Set at once, so the progress has its maximum while the elements arrive.
		pageSize = in.readInt();
		int sec = in.readUnsignedByte();
		int left = in.readByte(), right = in.readByte(), middle = in.readByte(), bg = in.readInt();
		byte[] fav = readBytes(in);
		// Everything is read into locals first and replaces the shown page in one step below. A
		// read that fails midway leaves the old page.
		Vector v = new Vector();
		Hashtable values = new Hashtable();
		for (int c = in.readUnsignedByte(); c != 'E'; c = in.readUnsignedByte()) {
			Object[] e = new Object[4];
			int[] g;
			switch (c) {
			case 'T':
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), 0, 0, in.readUnsignedByte(),
						in.readInt() };
				// Width 0 for now; paint measures it when the overview needs it.
				g[4] = Utils.getFontHeight(g[5]);
				e[1] = in.readUTF();
				break;
			case 'L':
				// The link type comes before the geometry in the stream.
				int type = in.readUnsignedByte();
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), in.readUnsignedShort(),
						in.readUnsignedShort(), type, 0 };
				e[1] = in.readUTF();
				break;
			case 'A':
				e[1] = in.readUTF();
				// An anchor has no area, so it is never hit or focused.
				g = new int[] { c, 0, in.readInt(), 0, 0, 0, 0 };
				break;
			case 'I':
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), in.readUnsignedShort(),
						in.readUnsignedShort(), 0, 0 };
				e[2] = readBytes(in);
				break;
			case 'B':
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), in.readUnsignedShort(),
						in.readUnsignedShort(), 0, in.readInt() };
				break;
			case 'F':
				int kind = in.readUnsignedByte();
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), in.readUnsignedShort(),
						in.readUnsignedShort(), kind, 0 };
				String name = in.readUTF(), value = in.readUTF();
				e[1] = name;
				e[2] = value;
				if (kind == 'c' || kind == 'r') {
					// A checkbox or radio sets its value only when checked. Of several radios with
					// one name, the last checked wins.
					if (in.readBoolean()) {
						values.put(name, value);
					}
				} else if (kind == 's' || kind == 'm') {
					Vector options = new Vector();
					for (int n = in.readUnsignedByte(); n > 0; n--) {
						String[] o = { in.readUTF(), in.readUTF() };
						options.addElement(o);
						boolean on = in.readBoolean();
						Object chosen = values.get(name);
						if (kind == 'm') {
							// the chosen values of a multiple select, joined by '\n'
							if (on) {
								values.put(name, chosen == null ? o[0] : chosen + "\n" + o[0]);
							}
						} else if (on || options.size() == 1) {
							values.put(name, o[0]);
						}
					}
					e[3] = options;
				} else if (kind == 'b') {
					e[3] = in.readUTF();
				} else {
					// Text, password, area, file and hidden fields start with their value.
					values.put(name, value);
				}
				break;
			default:
				throw new IOException("element " + c);
			}
			e[0] = g;
			v.addElement(e);
		}
		synchronized (this) {
			title = t;
			width = w;
			height = h;
			securityLevel = sec;
			leftBarCommand = left;
			rightBarCommand = right;
			middleBarCommand = middle;
			bgColor = bg;
			icon = fav.length > 0 ? fav : null;
			decodedIcon = null;
			elements = v;
			formValues = values;
			// the files this page was requested with are sent; its form starts without any, also
			// when it is shown again from the history
			files = null;
			metadata[10] = null;
			focus = -1;
			// A fragment puts its anchor's y into scroll[3], where setScroll picks it up.
			int hash = url.indexOf('#');
			if (hash >= 0 && scroll != null) {
				int a = find('A', url.substring(hash + 1));
				if (a >= 0) {
					scroll[3] = geom(a)[2];
				}
			}
		}
	}

	// ---------------------------------------------------------------- internal pages

	private static final int[] TITLES = { 66, 28, 67, 36, 73, 9, 74, 35, 86, 16, 88, 2, 90, 7, 91, 33,
			109, 47, 136, 146 };

	/**
	 * Lays out the internal page with the given code.
	 */
	private void layoutInternal(int code) {
		switch (code) {
		// the client's own pages: start page, menus, dialogs, information pages
		case 65:
			layoutStart();
			break;
		case 66:
		case 67:
		case 68:
		case 105:
		case 123:
		case 124:
		case 128:
			layoutMenu(code);
			break;
		case 0:
		case 34:
		case 36:
		case 40:
		case 46:
		case 62:
		case 70:
		case 126:
		case 144:
			layoutDialog(code);
			break;
		case 37:
		case 74:
		case 76:
		case 77:
		case 87:
		case 88:
			layoutInfo(code);
			break;
		// lists and settings
		case 86:
		case 90:
		case 91:
		case 109:
			layoutList(code);
			break;
		case 54:
			layoutChooser();
			break;
		case 44:
		case 45:
		case 47:
		case 52:
		case 89:
		case 100:
		case 101:
			layoutEditor(code);
			break;
		case 32:
		case 33:
		case 43:
		case 50:
		case 99:
			layoutQuestion(code);
			break;
		case 73:
			layoutSettings();
			break;
		// forms: the select list
		case 112:
			layoutSelectList();
			break;
		// saved pages and the file browser
		case 60:
			layoutFileBrowser();
			break;
		case 135:
		case 136:
		case 139:
		case 141:
		case 143:
			layoutSavedPages(code);
			break;
		default:
			String t = "";
			// TITLES holds pairs {page code, title string id} for pages that show only their
			// title.
			for (int i = 0; i < TITLES.length; i += 2) {
				if (TITLES[i] == code) {
					t = Utils.getString(TITLES[i + 1]);
				}
			}
			startLayout(t);
			text(t, 1, 0, null);
		}
		// Every case ends here, so height and width are final whichever page was laid out.
		endLayout();
	}

	private void startLayout(String t) {
		title = t == null ? "" : t;
		elements = new Vector();
		lx = maxX = MARGIN;
		ly = MARGIN;
		lineH = 0;
		// Layout uses the width the window has now, and requestedWidth records it.
		layoutWidth = requestedWidth = layoutWidth();
	}

	private void endLayout() {
		newLine();
		height = ly + MARGIN;
		// Menus and overlays shrink to their content; a normal page keeps the full width.
		width = window.isType(Window.WINDOW_TYPE_MENU | Window.WINDOW_TYPE_OVERLAY)
				? Math.min(maxX + MARGIN, layoutWidth) : layoutWidth;
	}

	/**
	 * The width pages are laid out for: the content width of a normal window, at most 90% of the
	 * screen for an overlay, and the screen for a menu (which then takes the page's width).
	 */
	private int layoutWidth() {
		if (window.isType(Window.WINDOW_TYPE_MENU)) {
			return Application.canvasWidth;
		}
		if (window.isType(Window.WINDOW_TYPE_OVERLAY)) {
			// A 240-pixel canvas gives 216.
			return 9 * Application.canvasWidth / 10;
		}
		int w = window.getMaxContentWidth();
		// With no maximum content width, the canvas width less the scroll bar is used.
		return w > 0 ? w : Application.canvasWidth - Window.scrollBarThickness;
	}

	private void newLine() {
		// Only a line with something on it advances, so repeated newLine calls make no blank
		// lines. Lines are 2 pixels apart: a line of height 14 moves ly by 16.
		if (lx > MARGIN || lineH > 0) {
			ly += (lineH > 0 ? lineH : Utils.getFontHeight(0)) + 2;
		}
		lx = MARGIN;
		lineH = 0;
	}

	private void item(String label, String href) {
		newLine();
		// Menu items are drawn in black, link items elsewhere in LINK_COLOR.
		text(label, 0, window.isType(Window.WINDOW_TYPE_MENU) ? 0 : LINK_COLOR, href);
		newLine();
	}

	private void add(int code, int x, int y, int w, int h, int a, int color, Object s, Object d) {
		Object[] e = { new int[] { code, x, y, w, h, a, color }, s, d, null };
		elements.addElement(e);
	}

	/**
	 * Flows text into lines at the pen position, breaking at spaces (or inside a word that does not
	 * fit a line) and at '\n'; with an href each run gets a link area.
	 */
	private void text(String s, int font, int color, String href) {
		// Each '\n' splits the text into two calls with a line break between them.
		int nl = s == null ? -1 : s.indexOf('\n');
		if (nl >= 0) {
			text(s.substring(0, nl), font, color, href);
			newLine();
			text(s.substring(nl + 1), font, color, href);
			return;
		}
		while (s != null && s.length() > 0) {
			// Finds the longest prefix ending at a space (or the whole rest) that fits what is
			// left of the line.
			int avail = layoutWidth - MARGIN - lx, fit = 0;
			for (int sp = s.indexOf(' ');; sp = s.indexOf(' ', sp + 1)) {
				int end = sp < 0 ? s.length() : sp;
				if (Utils.getStringWidth(font, s.substring(0, end)) > avail) {
					break;
				}
				fit = end;
				if (sp < 0) {
					break;
				}
			}
			// If not even the first word fits, wrap when the line already holds something;
			// otherwise cut the word.
			if (fit == 0) {
				if (lx > MARGIN) {
					newLine();
					continue;
				}
				// At the start of a line at least one character is taken even if it does not fit,
				// so the loop always moves on.
				for (fit = 1; fit < s.length()
						&& Utils.getStringWidth(font, s.substring(0, fit + 1)) <= avail; fit++) {
				}
			}
			String run = s.substring(0, fit);
			int w = Utils.getStringWidth(font, run), h = Utils.getFontHeight(font);
			add('T', lx, ly, w, h, font, color, run, null);
			// The link area has exactly the run's rectangle.
			if (href != null) {
				add('L', lx, ly, w, h, 'L', 0, href, null);
			}
			lx += w;
			maxX = Math.max(maxX, lx);
			lineH = Math.max(lineH, h);
			s = s.substring(fit);
			if (s.length() > 0) {
				newLine();
				// The space that ended the line is dropped, so the next line does not start with
				// it.
				while (s.startsWith(" ")) {
					s = s.substring(1);
				}
			}
		}
	}

	// ---------------------------------------------------------------- model helpers

	private int[] geom(int i) {
		return (int[]) ((Object[]) elements.elementAt(i))[0];
	}

	private Object[] element(int i) {
		return (Object[]) elements.elementAt(i);
	}

	private int find(int code, String s) {
		for (int i = 0; i < elements.size(); i++) {
			if (geom(i)[0] == code && s.equals(element(i)[1])) {
				return i;
			}
		}
		return -1;
	}

	private boolean focusable(int i) {
		int[] g = geom(i);
		// Focus goes only to links and non-hidden fields; text, images and hidden fields are
		// skipped.
		return g[0] == 'L' || g[0] == 'F' && g[5] != 'h';
	}

	/**
	 * The focusable element at a point in document coordinates, or -1.
	 */
	private int hit(int x, int y) {
		// Searches from the end: elements laid out later are drawn over earlier ones, so they win
		// where they overlap.
		for (int i = elements.size(); i-- > 0;) {
			int[] g = geom(i);
			if (focusable(i) && x >= g[1] && x < g[1] + g[3] && y >= g[2] && y < g[2] + g[4]) {
				return i;
			}
		}
		return -1;
	}

	private boolean visible(int[] g) {
		// a window not yet sized to its document (menus, overlays) shows it all
		int vw = viewWidth(), vh = viewHeight();
		vw = vw > 0 ? vw : width;
		vh = vh > 0 ? vh : height;
		// Half-open: an element that only touches the edge of the view is not visible.
		return g[1] < scrollX + vw && g[1] + g[3] > scrollX && g[2] < scrollY + vh && g[2] + g[4] > scrollY;
	}

	/**
	 * The next focusable element after i in document order, if onlyVisible only one in view.
	 */
	private int next(int i, boolean onlyVisible) {
		while (++i < elements.size()) {
			if (focusable(i) && (!onlyVisible || visible(geom(i)))) {
				return i;
			}
		}
		return -1;
	}

	private void setFocus(int i) {
		focus = i;
		if (i >= 0) {
			int[] g = geom(i);
			// The cursor goes at most 8 pixels into the element, at its vertical middle, so it
			// stays near the start of a long link.
			cursorX = g[1] + Math.min(g[3] / 2, 8);
			cursorY = g[2] + g[4] / 2;
		}
	}

	private void invalidate(int[] g) {
		// An area with x2 <= x is empty (prepareInvalidatedArea leaves it so), so a new one
		// starts; otherwise the union grows.
		if (dirtyX2 <= dirtyX) {
			dirtyX = g[1];
			dirtyY = g[2];
			dirtyX2 = g[1] + g[3];
			dirtyY2 = g[2] + g[4];
		} else {
			dirtyX = Math.min(dirtyX, g[1]);
			dirtyY = Math.min(dirtyY, g[2]);
			dirtyX2 = Math.max(dirtyX2, g[1] + g[3]);
			dirtyY2 = Math.max(dirtyY2, g[2] + g[4]);
		}
	}

	// ---------------------------------------------------------------- painting

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	int getScaledWidth() {
		return z(width);
	}

	int getScaledHeight() {
		return z(height);
	}

	int getScaledScrollX() {
		return z(scrollX + animX);
	}

	int getScaledScrollY() {
		return z(scrollY + animY);
	}

	int getScaledCursorX() {
		return z(cursorX) - z(scrollX);
	}

	int getScaledCursorY() {
		return z(cursorY) - z(scrollY);
	}

	/**
	 * A page length at the current zoom.
	 */
	private int z(int v) {
		// 8.8 fixed point: at scale 128 a length of 300 becomes 150.
		return v * scale >> 8;
	}

	/**
	 * Draws the page; in the overview, text runs as bars of their colour (fonts do not scale),
	 * images scaled, links and fields as outlines.
	 */
	void paint(Graphics g, int x, int y) {
		// The clip in page coordinates, widened by a pixel each way against rounding; elements
		// outside it are skipped.
		int top = (g.getClipY() - y) * 256 / scale - 1, bottom = (g.getClipY() + g.getClipHeight() - y) * 256 / scale + 1;
		boolean overview = scale < 256;
		// White is left unpainted, and a menu keeps its own background.
		if (bgColor != 0xffffff && !window.isType(Window.WINDOW_TYPE_MENU)) {
			Utils.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), bgColor);
		}
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = element(i);
			int[] r = (int[]) e[0];
			if (r[2] >= bottom || r[2] + r[4] <= top) {
				continue;
			}
			int ex = x + z(r[1]), ey = y + z(r[2]), ew = z(r[3]), eh = z(r[4]);
			switch (r[0]) {
			case 'T':
				if (overview) {
					if (r[3] == 0) {
						// Measured once and kept in the element.
						r[3] = Utils.getStringWidth(r[5], (String) e[1]);
					}
					Utils.fillRect(g, ex, ey + eh / 4, Math.max(1, z(r[3])), Math.max(1, eh / 2), r[6]);
				} else {
					g.setColor(r[6]);
					Utils.drawString(g, r[5], (String) e[1], ex, ey, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 'B':
				Utils.fillRect(g, ex, ey, ew, eh, r[6]);
				break;
			case 'I':
				// Decoded at first paint and kept. freeMemory drops the decoded image, and the
				// next paint decodes it again.
				if (e[3] == null && e[2] != null) {
					byte[] b = (byte[]) e[2];
					try {
						Image im = Utils.decodeImage(b, 0, b.length, scale, null);
						// 'R' and 'C' images come at their own size
						e[3] = overview && im != null && im.getHeight() > eh + 1
								? Utils.scaleImage(im, 0, Math.max(1, eh), 1, true) : im;
					} catch (Throwable t) {
						Utils.log(t, "Document.paint");
					}
					// A failed decode at 1:1 drops the bytes so it is not tried on every paint; in
					// the overview the bytes stay for 1:1.
					if (e[3] == null && !overview) {
						e[2] = null;
					}
				}
				if (e[3] != null) {
					g.drawImage((Image) e[3], ex, ey, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(0xc0c0c0);
					g.drawRect(ex, ey, ew - 1, eh - 1);
				}
				break;
			case 'L':
				if (overview) {
					g.setColor(LINK_COLOR);
					g.drawRect(ex, ey, Math.max(0, ew - 1), Math.max(0, eh - 1));
				}
				break;
			case 'F':
				if (!overview) {
					paintField(g, e, ex, ey, ew, eh);
				} else if (r[5] != 'h') {
					g.setColor(0x808080);
					g.drawRect(ex, ey, Math.max(0, ew - 1), Math.max(0, eh - 1));
				}
				break;
			}
		}
	}

	private void paintField(Graphics g, Object[] e, int x, int y, int w, int h) {
		int kind = ((int[]) e[0])[5];
		Object value = formValues.get(e[1]);
		// A checkbox or radio element holds its own value in e[2], and is on when the field's
		// value equals it.
		boolean on = e[2].equals(value);
		if (kind == 'h') {
			return;
		}
		g.setColor(0x808080);
		if (kind == 'c' || kind == 'r') {
			if (kind == 'c') {
				g.drawRect(x, y, w - 1, h - 1);
			} else {
				g.drawArc(x, y, w - 1, h - 1, 0, 360);
			}
			if (on) {
				g.setColor(0);
				// The mark is the box inset by 3 pixels.
				g.fillRect(x + 3, y + 3, w - 6, h - 6);
			}
			return;
		}
		String s = value == null ? "" : value.toString();
		if (kind == 'b') {
			Utils.fillRect(g, x, y, w, h, 0xe0e0e0);
			s = (String) e[3];
		} else if (kind == 'p') {
			// At most 20 asterisks, however long the password.
			s = "********************".substring(0, Math.min(20, s.length()));
		} else if (kind == 'a' && s.indexOf('\n') >= 0) {
			// a text area shows its first line
			s = s.substring(0, s.indexOf('\n')) + "...";
		} else if (kind == 's' || kind == 'm') {
			Vector options = (Vector) e[3];
			s = "";
			for (int i = 0; i < options.size(); i++) {
				String[] o = (String[]) options.elementAt(i);
				// A single select shows the label of the chosen value; a multiple select shows the
				// labels of all chosen values, joined by commas.
				if (kind == 's' ? o[0].equals(value) : chosen(value, o[0])) {
					s += (s.length() > 0 ? ", " : "") + o[1];
				}
			}
		}
		g.setColor(0x808080);
		g.drawRect(x, y, w - 1, h - 1);
		// Clipped inside the frame so long text does not cross it.
		Utils.pushClip(g, x + 1, y + 1, w - 2, h - 2);
		g.setColor(0);
		Utils.drawString(g, 0, s, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		Utils.popClip(g);
	}

	/**
	 * Draws the focus frame, and the match of find in page, over the back buffer copy.
	 */
	void postPaint(Graphics g, int x, int y) {
		if (scale < 256) {
			// the overview shows the zoom cursor instead
			return;
		}
		if (focus >= 0) {
			int[] r = geom(focus);
			g.setColor(0x3366cc);
			// Drawn one pixel outside the element, in unscaled coordinates.
			g.drawRect(x + r[1] - 1, y + r[2] - 1, r[3] + 1, r[4] + 1);
		}
		if (matches != null && match >= 0) {
			// the shown match of find in page, in reverse
			int[] r = matchRect(), m = (int[]) matches.elementAt(match);
			Utils.fillRect(g, x + r[1], y + r[2], r[3], r[4], 0x3366cc);
			g.setColor(0xffffff);
			Utils.drawString(g, geom(m[0])[5], ((String) element(m[0])[1]).substring(m[1], m[1] + m[2]),
					x + r[1], y + r[2], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the pointer, in the overview the zoom cursor with a frame round what zooming in
	 * shows; Window.paintCursor pushed a clip for it, which is popped here.
	 */
	void paintCursor(Graphics g, int x, int y) {
		boolean overview = scale < 256;
		// cursors[5] is the zoom cursor, [1] the one over a focused element, [0] the plain one.
		Image c = cursors == null ? null : cursors[overview && cursors[5] != null ? 5 : focus >= 0 ? 1 : 0];
		if (overview) {
			int w = window.getContentWidth(), h = window.getContentHeight();
			g.setColor(0x3366cc);
			// The frame is what setZoom(false) would show: a window centred on the zoom cursor,
			// kept inside the page.
			g.drawRect(x + z(Utils.clamp(cursorX - w / 2, 0, width - w)) - z(scrollX),
					y + z(Utils.clamp(cursorY - h / 2, 0, height - h)) - z(scrollY), z(w), z(h));
		}
		if (c != null) {
			g.drawImage(c, x + getScaledCursorX(), y + getScaledCursorY(), Graphics.TOP | Graphics.LEFT);
		}
		Utils.popClip(g);
	}

	void prepareInvalidatedArea(int x, int y) {
		nw = z(dirtyX2) - z(dirtyX);
		nh = z(dirtyY2) - z(dirtyY);
		nx = z(dirtyX) + x;
		ny = z(dirtyY) + y;
		// The area is handed over and then emptied.
		dirtyX2 = dirtyX;
		dirtyY2 = dirtyY;
	}

	Image getFavicon() {
		// no icon before the resources (with the default icon) have arrived
		if (decodedIcon == null && (icon != null || Application.defaultFavIcon != null)) {
			decodedIcon = Utils.scaleAndCacheFavicon(icon, icon == null ? null : url);
		}
		return decodedIcon;
	}

	void freeMemory(int maxStrategy, int videoStrategy) {
		for (int i = 0; i < elements.size(); i++) {
			if (geom(i)[0] == 'I') {
				element(i)[3] = null;
			}
		}
		// Images are always dropped; the icon only at the stronger strategies.
		if (maxStrategy > 1) {
			decodedIcon = null;
		}
	}

	/**
	 * A step of the smooth scroll (scroll with animate): the shown page slides towards the scroll
	 * position.
	 */
	void doAnimation(boolean immediate) {
		animX = Application.getAnimationAmount(animX, 0, animStartX, animTime);
		animY = Application.getAnimationAmount(animY, 0, animStartY, animTime);
	}

	void finishAnimations() {
		animX = animY = 0;
	}

	// ---------------------------------------------------------------- scrolling and zoom

	private void scrollTo(int x, int y) {
		// A page smaller than the view scrolls to 0.
		scrollX = Utils.clamp(x, 0, Math.max(0, width - viewWidth()));
		scrollY = Utils.clamp(y, 0, Math.max(0, height - viewHeight()));
	}

	/**
	 * The width of the page that the window shows, more in the overview.
	 */
	private int viewWidth() {
		// A content width of 240 at scale 128 shows 480 page pixels.
		return window.getContentWidth() * 256 / scale;
	}

	private int viewHeight() {
		return window.getContentHeight() * 256 / scale;
	}

	void scroll(int dx, int dy, boolean moveCursor, boolean animate) {
		if (!Utils.longSmoothScroll) {
			// a scroll before the last one has ended (a held key) slides only its own step
			finishAnimations();
		}
		// Where the page is shown now, animation included.
		int shownX = scrollX + animX, shownY = scrollY + animY;
		scrollTo(scrollX + dx, scrollY + dy);
		if (animate) {
			// from where the page is shown
			animStartX = animX = shownX - scrollX;
			animStartY = animY = shownY - scrollY;
			animTime = (int) System.currentTimeMillis();
			Application.beginAnimation();
		}
		if (scale < 256) {
			// the zoom cursor stays in view
			cursorX = Utils.clamp(cursorX, scrollX, scrollX + viewWidth() - 1);
			cursorY = Utils.clamp(cursorY, scrollY, scrollY + viewHeight() - 1);
		} else if (moveCursor && (focus < 0 || !visible(geom(focus)))) {
			setFocus(next(-1, true));
		}
	}

	void setVScroll(int pos, int range) {
		// pos out of range maps linearly onto the scrollable height; a range of 0 goes to the top.
		scrollTo(scrollX, range > 0 ? pos * (height - viewHeight()) / range : 0);
	}

	void setHScroll(int pos, int range) {
		scrollTo(range > 0 ? pos * (width - viewWidth()) / range : 0, scrollY);
	}

	int getPageXScrollAmount() {
		return viewWidth() * 3 / 4;
	}

	int getPageYScrollAmount() {
		// 7/8 of a view, so one eighth of the previous view stays in sight.
		return viewHeight() * 7 / 8;
	}

	void scrollToTop(boolean b) {
		scrollTo(scrollX, 0);
	}

	/**
	 * The overview on or off. Out, the view centres on the zoom cursor (which starts at the
	 * focus); in, it centres on the zoom cursor's place and focuses the link or field there, or
	 * else the first one in view.
	 */
	void setZoom(boolean zoomedOut) {
		// Asking for the overview when it makes no sense keeps the scale, and the call returns
		// below.
		int s = !zoomedOut ? 256 : canZoomOut() ? overviewScale() : scale;
		if (s == scale) {
			return;
		}
		scale = s;
		// The decoded images were made for the old scale.
		freeMemory(0, 0);
		invalidate(new int[] { 0, 0, 0, width, height });
		// Centred on the zoom cursor; scrollTo keeps the view on the page.
		scrollTo(cursorX - viewWidth() / 2, cursorY - viewHeight() / 2);
		if (s == 256) {
			focus = hit(cursorX, cursorY);
			if (focus < 0) {
				setFocus(next(-1, true));
			}
		}
		// the soft keys that zoom (o:117, o:59) do not repaint
		window.repaint();
	}

	/**
	 * The scale of the overview: the page's width fits the window, or half size when the page is
	 * not wider.
	 */
	private int overviewScale() {
		int w = Application.canvasWidth - Window.scrollBarThickness;
		// Example: 236 pixels of canvas for a 944-wide page give 64, a quarter.
		return width > w ? w * 256 / width : 128;
	}

	boolean isZoomedOut() {
		return scale < 256;
	}

	/**
	 * Whether the overview makes sense: a page from the web, shown at 1:1 in a normal window,
	 * that does not fit the window.
	 */
	boolean canZoomOut() {
		return scale == 256 && !isLocal && window.isType(Window.WINDOW_TYPE_NORMAL)
				&& (width > window.getContentWidth() || height > window.getContentHeight());
	}

	boolean showZoomCursor() {
		return scale < 256;
	}

	/**
	 * After a change of the screen size the overview fits the page into the new width.
	 */
	void checkScale() {
		if (scale < 256 && scale != overviewScale()) {
			scale = overviewScale();
			freeMemory(0, 0);
		}
		scrollTo(scrollX, scrollY);
	}

	// ---------------------------------------------------------------- navigation

	/**
	 * Moves the focus to the nearest focusable element in the direction, scrolling at most a page
	 * to reach it; with none, scrolls a quarter page.
	 */
	void cursorMoveEvent(int dx, int dy, int repeats) {
		if (scale < 256) {
			// the zoom cursor moves, faster while the key is held, and the view follows it
			int step = (4 + 2 * Math.min(repeats, 6)) * 256 / scale;
			cursorX = Utils.clamp(cursorX + dx * step, 0, width - 1);
			cursorY = Utils.clamp(cursorY + dy * step, 0, height - 1);
			// The view moves just enough to keep the cursor inside it.
			scrollTo(Utils.clamp(scrollX, cursorX - viewWidth() + 1, cursorX),
					Utils.clamp(scrollY, cursorY - viewHeight() + 1, cursorY));
			return;
		}
		int vw = window.getContentWidth(), vh = window.getContentHeight();
		// Without a focus, the search starts from a zero-sized rect at the top of the view. Moving
		// down it starts a pixel above, so elements at the top edge count as below.
		int[] r = focus >= 0 ? geom(focus) : new int[] { 0, scrollX, dy > 0 ? scrollY - 1 : scrollY, 0, 0 };
		int best = -1, bestD = Integer.MAX_VALUE;
		for (int i = 0; i < elements.size(); i++) {
			int[] g = geom(i);
			if (i == focus || !focusable(i)) {
				continue;
			}
			int d, cy = g[2] + g[4] / 2;
			// Vertically, candidates are elements whose centre lies past the start's edge;
			// vertical distance weighs four times the horizontal.
			if (dy > 0 && cy > r[2] + r[4] || dy < 0 && cy < r[2]) {
				d = 4 * Math.abs(cy - r[2] - r[4] / 2) + Math.abs(g[1] - r[1]);
			} else if (dy == 0 && focus >= 0 && g[2] < r[2] + r[4] && g[2] + g[4] > r[2]
					&& (dx > 0 ? g[1] >= r[1] + r[3] : g[1] + g[3] <= r[1])) {
				// Horizontally, only from a focused element: those overlapping its rows and wholly
				// on the side moved to.
				d = Math.abs(g[1] - r[1]);
			} else {
				continue;
			}
			if (d < bestD) {
				best = i;
				bestD = d;
			}
		}
		int ox = scrollX, oy = scrollY;
		if (best >= 0) {
			int[] g = geom(best);
			// Above the view, the target's top is scrolled to. Below it, the target's bottom meets
			// the view's bottom but never past its top, so a tall element shows its top. In view,
			// nothing scrolls.
			int ty = g[2] < scrollY ? g[2] : g[2] + g[4] > scrollY + vh ? Math.min(g[2], g[2] + g[4] - vh) : scrollY;
			int tx = g[1] < scrollX ? g[1] : g[1] + g[3] > scrollX + vw ? Math.min(g[1], g[1] + g[3] - vw) : scrollX;
			int page = getPageYScrollAmount();
			// Scrolls at most one page per key press; the target is focused only if it is then in
			// view.
			scrollTo(tx, Utils.clamp(ty, scrollY - page, scrollY + page));
			if (visible(g)) {
				setFocus(best);
				return;
			}
		}
		// With nothing reached and no scroll done, the view moves a quarter in the key's
		// direction.
		if (ox == scrollX && oy == scrollY) {
			scrollTo(scrollX + dx * vw / 4, scrollY + dy * vh / 4);
		}
		// A focus scrolled out of view is dropped.
		if (focus >= 0 && !visible(geom(focus))) {
			focus = -1;
		}
	}

	void cursorFireEvent() {
		if (scale < 256 && !blockClicks) {
			// in the overview fire zooms in at the zoom cursor
			setZoom(false);
			return;
		}
		// blockClicks stays set while a download is being opened.
		if (blockClicks || focus < 0) {
			return;
		}
		Object[] e = element(focus);
		int[] g = (int[]) e[0];
		String name = (String) e[1];
		if (g[0] == 'L') {
			// In a select list, '#' values are options and are followed as links.
			if (name.startsWith("#") && !isSelectList) {
				int a = find('A', name.substring(1));
				if (a >= 0) {
					// The cursor's y goes along, moved by the distance to the anchor.
					window.followInternalAnchorLink(cursorX, cursorY + geom(a)[2] - scrollY, name.substring(1));
				}
			} else if (g[5] == 'D' && Utils.hasFileConnection) {
				// a download: FileOpenThread opens it and asks where to save it
				blockClicks = true;
				new FileOpenThread(this, name).start();
			} else {
				// a link to another of the client's own pages takes this one's form along
				String v = isInternal() && Utils.decodeInternalURL(name) != -1 ? getFormVariables() : "";
				window.open(name, url, v.length() > 0 ? v : null);
			}
			return;
		}
		switch (g[5]) {
		case 'c':
			if (e[2].equals(formValues.get(name))) {
				formValues.remove(name);
			} else {
				formValues.put(name, e[2]);
			}
			break;
		case 'r':
			formValues.put(name, e[2]);
			// Checking one radio clears the others with its name, wherever they are, so everything
			// is repainted.
			invalidate(new int[] { 0, 0, 0, width, height });
			break;
		case 's':
		case 'm':
			// the options open in the select list (112) over the page
			lastFormName = name;
			lastFormType = g[5];
			window.open("overlay:" + Utils.encodeInternalURL(112), url, null);
			return;
		case 'f':
			// the file is picked in the file browser (60), whose get: link calls storeFile
			lastFormName = name;
			lastFormType = g[5];
			if (Utils.hasFileConnection) {
				new OverlayThread(this).start();
			}
			return;
		case 'b':
			// the pressed button is sent with the form (submit, 93)
			formValues.put(name, e[2]);
			window.open(Utils.encodeInternalURL(93), url, null);
			// Removed right after, so later submits do not carry this button.
			formValues.remove(name);
			return;
		case 't':
		case 'p':
		case 'a':
			editField(name, g[5]);
			return;
		default:
			return;
		}
		invalidate(g);
	}

	/**
	 * Focuses the next link or field after the focused one and scrolls it into view.
	 */
	void scrollToNextTag() {
		// Not limited to the view, and with no wrap: after the last element nothing happens.
		int i = next(focus, false);
		if (i >= 0) {
			int[] g = geom(i);
			setFocus(i);
			if (!visible(g)) {
				scrollTo(g[1] - MARGIN, g[2] - MARGIN);
			}
		}
		// the shortcut (# 3) does not repaint after its second key
		window.repaint();
	}

	void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		pressScrollX = scrollX;
		pressScrollY = scrollY;
		dragged = false;
		// Screen to page: at scale 128, a tap 100 pixels in lands 200 page pixels past the scroll.
		int px = scrollX + x * 256 / scale, py = scrollY + y * 256 / scale, i = hit(px, py);
		if (scale < 256) {
			// a tap in the overview zooms in there
			cursorX = px;
			cursorY = py;
		} else if (i >= 0) {
			setFocus(i);
		}
	}

	void pointerDragged(int x, int y) {
		// A press turns into a drag after 4 pixels of movement (x plus y); from then on every move
		// counts.
		if (dragged || Math.abs(x - pressX) + Math.abs(y - pressY) > 4) {
			dragged = true;
			// Relative to the press position, not to the previous move, so rounding errors do not
			// add up.
			scrollTo(pressScrollX + (pressX - x) * 256 / scale, pressScrollY + (pressY - y) * 256 / scale);
			// nothing else repaints while the pointer moves
			window.repaint();
		}
	}

	void pointerReleased(int x, int y) {
		// A tap fires only on release over the element it focused, and not after a drag or a long
		// press. In the overview any tap zooms in.
		if (!dragged && (scale < 256 || focus >= 0 && hit(scrollX + x * 256 / scale, scrollY + y * 256 / scale) == focus)) {
			cursorFireEvent();
		}
	}

	/**
	 * A press held for a second opens the context menu where the pointer is; its release then
	 * follows nothing.
	 */
	void pointerHeld() {
		if (!dragged && window.isType(Window.WINDOW_TYPE_NORMAL)) {
			// Marks the press as used, so its release fires nothing.
			dragged = true;
			openContextMenu(true);
		}
	}

	String getFocusTargetURL() {
		return focus >= 0 && geom(focus)[0] == 'L' ? (String) element(focus)[1] : null;
	}

	String getCurrentFocusTargetURL(int type) {
		return focus >= 0 && geom(focus)[0] == 'L' && geom(focus)[5] == type ? (String) element(focus)[1] : null;
	}

	int[] getRelativeFocusRect() {
		int[] g = focus >= 0 ? geom(focus) : new int[5];
		return new int[] { g[1] - scrollX, g[2] - scrollY, g[3], g[4] };
	}

	boolean isTextboxFocused() {
		int[] g = focus >= 0 ? geom(focus) : null;
		return g != null && g[0] == 'F' && "tpa".indexOf(g[5]) >= 0;
	}

	/**
	 * Opens the context menu (123) of a page at the cursor, or with the pointer at the press and
	 * for the link under it.
	 */
	void openContextMenu(boolean mouseMode) {
		// Only on a normal window whose page is at least displayable.
		if (!window.isType(Window.WINDOW_TYPE_NORMAL) || state < 4) {
			return;
		}
		if (mouseMode) {
			// Screen to page, as in pointerPressed.
			cursorX = pressX * 256 / scale + scrollX;
			cursorY = pressY * 256 / scale + scrollY;
			focus = hit(cursorX, cursorY);
		}
		window.open("menu:" + Utils.encodeInternalURL(123), url, null);
	}

	void openSubMenu() {
		if (Utils.isAction(getFocusTargetURL(), "menu:")) {
			cursorFireEvent();
		}
	}

	// ---------------------------------------------------------------- forms

	/**
	 * The form as a submit sends it: name=value pairs joined by '&' and escaped as
	 * Utils.getFormVarValue reads them, in the order of the fields on the page (then values that
	 * have no field); a multiple select gives a pair per chosen value, none when nothing is chosen.
	 */
	String getFormVariables() {
		Vector names = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			// Field names come in page order, each once, followed by values that have no field.
			if (geom(i)[0] == 'F' && !names.contains(element(i)[1])) {
				names.addElement(element(i)[1]);
			}
		}
		for (Enumeration en = formValues.keys(); en.hasMoreElements();) {
			Object name = en.nextElement();
			if (!names.contains(name)) {
				names.addElement(name);
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			Object value = formValues.get(name);
			int f = find('F', name);
			boolean multi = f >= 0 && geom(f)[5] == 'm';
			String s = value == null ? "" : value.toString();
			// A null value (an unchecked box) sends nothing, while an empty text field still sends
			// "name=".
			if (value == null || multi && s.length() == 0) {
				continue;
			}
			// A multiple select's value splits at '\n' into one pair each: "a\nb" under n gives
			// n=a&n=b. Any other value makes a single pair, after which start passes the end.
			for (int start = 0; start <= s.length();) {
				int end = multi ? s.indexOf('\n', start) : -1;
				end = end < 0 ? s.length() : end;
				if (sb.length() > 0) {
					sb.append('&');
				}
				Utils.appendEscaped(sb, name);
				Utils.appendEscaped(sb.append('='), s.substring(start, end));
				start = end + 1;
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the value of the field whose edit is pending (lastFormName: edited text, a chosen
	 * option), which ends the edit; false when none is, and the text is then something else
	 * (Application opens it as an address).
	 */
	boolean formValueChanged(String value, boolean b) {
		// The focus must still be on a field; otherwise the text is not a field value.
		if (lastFormName == null || focus < 0 || geom(focus)[0] != 'F') {
			return false;
		}
		formValues.put(lastFormName, value);
		lastFormName = null;
		lastFormFocusText = value;
		invalidate(geom(focus));
		return true;
	}

	/**
	 * The file browser's pick for the file field being edited: sent with the form as the upload
	 * (HDR_PAYLOAD, {file name, size, path}) under the field's name, and shown in the field.
	 */
	void storeFile(String name, int size, String path) {
		if (files == null) {
			files = new Hashtable();
		}
		// Keyed by the field's name. The field shows the file name; the path goes to
		// lastFormFocusText.
		files.put(lastFormName, new Object[] { name, new Integer(size), path });
		formValues.put(lastFormName, name);
		lastFormFocusText = path;
		invalidate(new int[] { 0, 0, 0, width, height });
	}

	/**
	 * On the page, with the formValues of its select list (112) for the focused multiple select:
	 * the chosen values in the order of the options, joined by '\n'.
	 */
	String buildMultiSelectValue(Hashtable listValues) {
		Vector options = (Vector) element(focus)[3];
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < options.size(); i++) {
			String v = ((String[]) options.elementAt(i))[0];
			// The list's checkboxes are named by option value, so a ticked option is a key here.
			// The result follows the option order, not the order of ticking.
			if (listValues.get(v) != null) {
				sb.append(first ? "" : "\n").append(v);
				first = false;
			}
		}
		return sb.toString();
	}

	/**
	 * In a select list, the file browser or the entry chooser, Select or Save: the focused option
	 * is chosen (a single select, a link) or ticked (a multiple select).
	 */
	void activate(boolean b) {
		cursorFireEvent();
	}

	// ---------------------------------------------------------------- find in page

	/** The matches of the last search: int[] {text run element, offset, length}. */
	private Vector matches;
	/** The index of the shown match, -1 before the first. */
	private int match = -1;

	/**
	 * Finds the term in the page's text runs, ignoring case; the number of matches. The first
	 * scrollToMatch(1) shows the first one.
	 */
	int searchInPage(String term) {
		window.lastSearchTerm = term;
		matches = new Vector();
		match = -1;
		String t = term.toLowerCase();
		// An empty term finds nothing.
		for (int i = 0; t.length() > 0 && i < elements.size(); i++) {
			if (geom(i)[0] == 'T') {
				String s = ((String) element(i)[1]).toLowerCase();
				// Overlapping matches count: "aa" is found twice in "aaa". A match never spans two
				// text runs.
				for (int k = s.indexOf(t); k >= 0; k = s.indexOf(t, k + 1)) {
					matches.addElement(new int[] { i, k, t.length() });
				}
			}
		}
		return matches.size();
	}

	/**
	 * Shows the next (1) or previous (-1) match, after the last the first again: scrolls it into
	 * view, focuses a link or field at it, and highlights it (postPaint).
	 */
	void scrollToMatch(int dir) {
		if (matches == null || matches.size() == 0) {
			return;
		}
		int n = matches.size();
		// Wraps both ways: from -1 forward gives 0, and from 0 backward with 3 matches gives 2.
		match = ((match + dir) % n + n) % n;
		int[] r = matchRect();
		if (!visible(r)) {
			// The match is placed a quarter of the view from the left and a third from the top.
			scrollTo(r[1] - window.getContentWidth() / 4, r[2] - window.getContentHeight() / 3);
		}
		// A link or field at the match's left edge, at mid-height, takes the focus.
		int f = hit(r[1] + 1, r[2] + r[4] / 2);
		if (f >= 0) {
			setFocus(f);
		}
	}

	/**
	 * Leaves find in page: the soft keys the page had come back, and the highlight goes.
	 */
	void clearSearch() {
		if (window.searchMode) {
			leftBarCommand = prevLeftBarCommand;
			rightBarCommand = prevRightBarCommand;
			window.searchMode = false;
		}
		matches = null;
		match = -1;
	}

	// ---------------------------------------------------------------- forms: text entry, the select list, copy

	/**
	 * Edits a text field ('t', 'p', 'a'): in the input window over the page or in the phone's text
	 * box, as Window.getInputMethod() picks; a password always in the text box, which hides it.
	 * The text comes back through formValueChanged.
	 */
	private void editField(String name, int kind) {
		lastFormName = name;
		lastFormType = kind;
		Object v = formValues.get(name);
		lastFormFocusText = v == null ? "" : v.toString();
		if (kind != 'p' && Window.getInputMethod() != Window.INPUT_NATIVE) {
			window.dim();
			Browser.app.openWindow("", null, Window.WINDOW_TYPE_INPUT | Window.INPUT_TYPE_FORM, window);
		} else {
			Application.openTextBox(null, lastFormFocusText, kind == 'p' ? TextField.PASSWORD : TextField.ANY,
					kind == 't');
		}
	}

	/**
	 * The select list (112), an overlay over the page with the options of its focused select
	 * field, the chosen one focused. A single select links each option to its value, which comes
	 * back through Window.open; a multiple select has a checkbox per option, named by its value,
	 * and OK (113) hands the ticked ones to the page's buildMultiSelectValue.
	 */
	private void layoutSelectList() {
		isSelectList = true;
		// The select list sits in an overlay over the page, whose focused element must be the
		// select field.
		Document page = window.parentWindow.document;
		Object[] f = page.element(page.focus);
		boolean multi = ((int[]) f[0])[5] == 'm';
		Vector options = (Vector) f[3];
		Object value = page.formValues.get(f[1]);
		startLayout(Utils.getString(41));
		int fh = Utils.getFontHeight(0), current = -1;
		for (int i = 0; i < options.size(); i++) {
			String[] o = (String[]) options.elementAt(i);
			boolean on = multi ? chosen(value, o[0]) : o[0].equals(value);
			newLine();
			// The first chosen option; its first element is the next one added.
			if (on && current < 0) {
				current = elements.size();
			}
			if (multi) {
				// A checkbox named and valued by the option value, so the list's formValues map
				// value to value for each ticked option.
				add('F', lx, ly + 1, fh - 2, fh - 2, 'c', 0, o[0], o[0]);
				if (on) {
					formValues.put(o[0], o[0]);
				}
				lx += fh + 2;
				text(o[1], 0, 0, null);
			} else {
				text(o[1], 0, LINK_COLOR, o[0]);
			}
		}
		if (current >= 0 && scroll != null) {
			// setScroll focuses the element under the cursor
			scroll[0] = geom(current)[1] + 1;
			scroll[1] = geom(current)[2] + 1;
		}
		leftBarCommand = multi ? Application.COMMAND_OK : Application.COMMAND_SELECT;
		rightBarCommand = Application.COMMAND_CANCEL;
		frameOverlay();
	}

	/**
	 * Whether v is one of the values of a multiple select, which are joined by '\n'.
	 */
	private static boolean chosen(Object values, String v) {
		// Wrapping both in '\n' matches whole values only: "b" is found in "a\nb" but not in
		// "a\nbc".
		return values != null && ("\n" + values + "\n").indexOf("\n" + v + "\n") >= 0;
	}

	/**
	 * The shown match of find in page as an element geometry {'T', x, y, w, h}.
	 */
	private int[] matchRect() {
		int[] m = (int[]) matches.elementAt(match), g = geom(m[0]);
		String s = (String) element(m[0])[1];
		// x moves right by the width of the run's text before the match.
		return new int[] { 'T', g[1] + Utils.getStringWidth(g[5], s.substring(0, m[1])), g[2],
				Utils.getStringWidth(g[5], s.substring(m[1], m[1] + m[2])), g[4] };
	}

	/**
	 * Copy (94) on the focused link of the page: its address in the phone's text box, where the
	 * phone's own editing copies it; OK opens it.
	 */
	private void copyLink() {
		String href = window.document == null ? null : window.document.getFocusTargetURL();
		if (href != null) {
			Application.openTextBox(Utils.getString(109), href, TextField.ANY, false);
		}
	}

	// ---------------------------------------------------------------- lists and settings

	/**
	 * The list pages: history (86, newest first), bookmarks (90), speed dials (91) and search
	 * engines (109), a link to each entry; entries marked removed ('R') are left out.
	 */
	private void layoutList(int code) {
		Vector v = code == 86 ? Application.pageHistory : code == 90 ? Utils.bookmarks
				: code == 91 ? Utils.speedDials : Utils.searchEngines;
		startLayout(Utils.getString(code == 86 ? 16 : code == 90 ? 7 : code == 91 ? 33 : 47));
		text(title, 1, 0, null);
		newLine();
		int n = v == null ? 0 : v.size(), shown = 0;
		for (int k = 0; k < n; k++) {
			// History is listed newest first; the links keep each entry's real index.
			int i = code == 86 ? n - 1 - k : k;
			Object[] e = (Object[]) v.elementAt(i);
			// Speed dials are all listed, empty ones included.
			if (code == 91) {
				boolean empty = Utils.speedDialEmpty(e);
				item((i + 1) + " " + (empty ? Utils.getString(130) : entryLabel(e)),
						"speeddial:" + i + ":" + (empty ? "" : e[0]));
			} else if (Utils.getEntryFlag(e, 5) != 82) {
				// 82 is 'R': entries marked removed are skipped and not counted.
				item(entryLabel(e), (code == 86 ? "history:" : code == 90 ? "bookmark:" : "search:") + i);
			} else {
				continue;
			}
			shown++;
		}
		// When nothing is shown, a note takes the place of the list.
		if (shown == 0) {
			text(Utils.getString(130), 0, 0, null);
		}
		if (code == 86) {
			item(Utils.getString(96), "dialog:" + Utils.encodeInternalURL(32));
		} else {
			if (code != 91) {
				item(Utils.getString(44), "dialog:" + Utils.encodeInternalURL(code == 90 ? 100 : 44));
			}
			leftBarCommand = Application.COMMAND_MANAGE;
		}
	}

	private static String entryLabel(Object[] e) {
		String t = (String) e[1], u = (String) e[0];
		return t != null && t.length() > 0 ? t : u != null && u.length() > 0 ? u : Utils.getString(72);
	}

	/**
	 * The entry chooser (54) over the entry editor: "o:6b" copies from the bookmarks, "o:6h" from
	 * the history, "o:6s" picks the speed dial a bookmark goes to. Window.open takes the chosen
	 * index from the link.
	 */
	private void layoutChooser() {
		isSelectList = true;
		// The letter after "o:6" picks the list; a shorter url means the speed dials.
		char list = url.length() > 3 ? url.charAt(3) : 's';
		// what the editor holds so far comes back when it is laid out again ("keep")
		Document editor = window.parentWindow == null ? null : window.parentWindow.document;
		if (editor != null && entryToEdit != null) {
			// Key "" is the address field and "t" the title field.
			if (editor.formValues.get("") != null) {
				entryToEdit[0] = editor.formValues.get("");
			}
			if (editor.formValues.get("t") != null) {
				entryToEdit[1] = editor.formValues.get("t");
			}
		}
		if (list == 'b') {
			entryList = Utils.bookmarks;
		} else if (list == 'h') {
			entryList = Application.pageHistory;
		} else {
			// 0 is none, then the nine speed dials with their index in [10]
			entryList = new Vector();
			Object[] none = Utils.createNewEntry();
			none[1] = Utils.getString(131);
			entryList.addElement(none);
			for (int i = 0; i < Utils.speedDials.size(); i++) {
				Object[] e = Utils.copyEntry(Utils.getEntry(Utils.speedDials, i));
				e[1] = (i + 1) + " " + (Utils.speedDialEmpty(e) ? Utils.getString(130) : entryLabel(e));
				e[10] = new Integer(i);
				entryList.addElement(e);
			}
		}
		startLayout(Utils.getString(list == 'b' ? 132 : list == 'h' ? 133 : 157));
		text(title, 1, 0, null);
		newLine();
		int n = entryList.size();
		for (int k = 0; k < n; k++) {
			// History is newest first, as on the history page.
			int i = list == 'h' ? n - 1 - k : k;
			Object[] e = (Object[]) entryList.elementAt(i);
			if (Utils.getEntryFlag(e, 5) != 82) {
				item(entryLabel(e), String.valueOf(i));
			}
		}
		if (n == 0) {
			text(Utils.getString(130), 0, 0, null);
		}
		leftBarCommand = Application.COMMAND_SELECT;
		rightBarCommand = Application.COMMAND_CANCEL;
	}

	/**
	 * The entry editors: save bookmark from the page (89), add (100) and edit (101) bookmark, add
	 * (44) and edit (45) search engine, create search from a form (47), speed dial (52). They edit
	 * entryToEdit, which a reload with the referrer "keep" keeps; Save (116) ends in saveEntry.
	 */
	private void layoutEditor(int code) {
		boolean search = code == 44 || code == 45 || code == 47;
		// A relayout with "keep" (after the chooser or a fetched title) leaves entryToEdit as it
		// is.
		if (!"keep".equals(referrer)) {
			Vector v = code == 52 ? Utils.speedDials : search ? Utils.searchEngines : Utils.bookmarks;
			// Edit and speed dial take the index of the entry focused in the list below; add gets
			// -1.
			entryToEditIndex = code == 45 || code == 52 || code == 101 ? window.parentWindow.getFocusedEntryIndex() : -1;
			if (code == 52 && entryToEditIndex < 0) {
				entryToEditIndex = Utils.firstAvailableSpeedDial();
			}
			entryToEdit = Utils.createNewEntry();
			if (entryToEditIndex >= 0) {
				// A copy, so the list changes only on Save; [10] is cleared.
				entryToEdit = Utils.copyEntry(Utils.getEntry(v, entryToEditIndex));
				entryToEdit[10] = null;
			} else if (code == 89 && Window.lastExternalPageEntry != null) {
				// Takes the first three fields of the last page from the web.
				System.arraycopy(Window.lastExternalPageEntry, 0, entryToEdit, 0, 3);
			} else if (code == 47) {
				searchFromForm(window.document);
			}
		}
		startLayout(Utils.getString(code == 52 ? 33 : code == 47 ? 108 : search ? 47
				: code == 101 ? 15 : code == 100 ? 105 : 8));
		text(title, 1, 0, null);
		newLine();
		field('t', Utils.getString(65), "t", (String) entryToEdit[1], null);
		field('t', Utils.getString(63), "", (String) entryToEdit[0], null);
		if (search) {
			text(Utils.getString(127), 0, 0, null);
		} else {
			item(Utils.getString(129), Utils.encodeInternalURL(53));
		}
		if (code == 52) {
			item(Utils.getString(132), "dialog:" + Utils.encodeInternalURL(54) + "b");
			item(Utils.getString(133), "dialog:" + Utils.encodeInternalURL(54) + "h");
		} else if (!search) {
			// The speed dial slot the entry is on, or -1 for none.
			int slot = Utils.getEntryIndex(entryToEdit, -1);
			Object[] dial = slot < 0 ? null : Utils.getEntry(Utils.speedDials, slot);
			newLine();
			text(Utils.getString(157), 1, 0, null);
			item(dial == null ? Utils.getString(131) : (slot + 1) + " "
					+ (Utils.speedDialEmpty(dial) ? Utils.getString(130) : entryLabel(dial)),
					"dialog:" + Utils.encodeInternalURL(54) + "s");
		}
		leftBarCommand = Application.COMMAND_SAVE;
		rightBarCommand = Application.COMMAND_CANCEL;
	}

	/**
	 * A search made from the form of a page (47): the form's address with the focused field's
	 * value replaced by %s.
	 */
	private static void searchFromForm(Document page) {
		if (page == null || page.lastFormName == null) {
			return;
		}
		// A one-character marker stands in for the field's value and becomes %s in the form's
		// query; the old value is then put back.
		Object old = page.formValues.put(page.lastFormName, "\1");
		String vars = Utils.replaceString(page.getFormVariables(), "\1", "%s");
		if (old != null) {
			page.formValues.put(page.lastFormName, old);
		}
		String u = page.url;
		if (u.indexOf('#') >= 0) {
			u = u.substring(0, u.indexOf('#'));
		}
		// The fragment is dropped, and the form goes after '?', or after '&' when the address has
		// a query: "p?a=1" gives "p?a=1&q=%s".
		entryToEdit[0] = u + (u.indexOf('?') < 0 ? '?' : '&') + vars;
		entryToEdit[1] = page.title;
	}

	/**
	 * The yes/no questions: delete bookmark (99), clear speed dial (50), delete search engine (43)
	 * with the focused entry of the list below; clear private data (32), clear cookies (33).
	 */
	private void layoutQuestion(int code) {
		int t = code == 99 ? 26 : code == 50 ? 125 : code == 43 ? 123 : code == 32 ? 96 : 97;
		startLayout(Utils.getString(t));
		text(title, 1, 0, null);
		newLine();
		text(Utils.getString(code == 32 || code == 33 ? t + 2 : t + 1), 0, 0, null);
		// The two clear questions have no entry; the others show the entry focused in the list
		// below.
		int i = code == 32 || code == 33 ? -1 : window.parentWindow.getFocusedEntryIndex();
		if (i >= 0) {
			Object[] e = Utils.getEntry(code == 99 ? Utils.bookmarks : code == 50 ? Utils.speedDials
					: Utils.searchEngines, i);
			if (e != null) {
				newLine();
				text(entryLabel(e), 1, 0, null);
			}
		}
		leftBarCommand = Application.COMMAND_YES;
		rightBarCommand = Application.COMMAND_NO;
	}

	/**
	 * The settings page (73): a field for each setting; Save (116) ends in saveSettings, Cancel
	 * (114) leaves them.
	 */
	private void layoutSettings() {
		startLayout(Utils.getString(9));
		text(title, 1, 0, null);
		newLine();
		text(Utils.getString(81), 1, 0, null);
		// The field names here are the keys that saveSettings reads.
		field('c', Utils.getString(13), "img", Utils.loadImages ? "1" : null, null);
		field('s', Utils.getString(114), "q", String.valueOf(Utils.imageQuality), choices(new String[] { "0",
				Utils.getString(115), "1", Utils.getString(116), "2", Utils.getString(117) }));
		newLine();
		text(Utils.getString(78), 1, 0, null);
		String[] sizes = { "0", Utils.getString(73), "1", Utils.getString(74), "2", Utils.getString(75), "3",
				Utils.getString(76) };
		// Without bitmap fonts, only the first three sizes are offered.
		field('s', Utils.getString(79), "font", String.valueOf(realFontSize), choices(Utils.disableBitmapFonts
				? new String[] { sizes[0], sizes[1], sizes[2], sizes[3], sizes[4], sizes[5] } : sizes));
		field('c', Utils.getString(77), "fx", Utils.useAnimations ? "1" : null, null);
		field('c', Utils.getString(107), "fs", Utils.fullScreenMode ? "1" : null, null);
		field('c', Utils.getString(118), "ov", Utils.showOverView ? "1" : null, null);
		field('c', Utils.getString(89), "ssr", Utils.forceSSR ? "1" : null, null);
		// the clock in the soft bar (none, 12-hour as it would look, 24-hour) and its time
		newLine();
		text(Utils.getString(64), 1, 0, null);
		Calendar c = Utils.getCalendar(false, true);
		int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
		boolean h24 = Utils.use24HourClock;
		// The 12-hour label is built with the 24-hour setting briefly off, and the setting is put
		// back at once.
		Utils.use24HourClock = false;
		String t12 = Application.getTime(-1, false, true, c);
		Utils.use24HourClock = h24;
		field('s', null, "clk", !Utils.showClock ? "0" : h24 ? "2" : "1", choices(new String[] {
				"0", Utils.getString(131), "1", t12, "2", Utils.getString(25) }));
		// HH:MM of the adjusted clock. saveSettings compares the field with this starting value to
		// detect a change.
		field('t', null, "time", (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m, null);
		newLine();
		text(Utils.getString(56), 1, 0, null);
		// text input: the browser's own, or the phone's
		field('s', Utils.getString(40), "in", Utils.inputMethodUserSelection == Window.INPUT_NATIVE ? "0" : "1",
				choices(new String[] { "0", Config.PRODUCT_NAME, "1",
						String.valueOf(System.getProperty("microedition.platform")) }));
		Vector langs = new Vector();
		for (int i = 0; Utils.locales != null && i < Utils.locales.length; i++) {
			if (Utils.locales[i].length() > 0) {
				langs.addElement(new String[] { Utils.locales[i], Utils.localeNames[i] });
			}
		}
		field('s', Utils.getString(187), "lang", Utils.locale, langs);
		if (Utils.hasFileConnection) {
			text(Utils.getString(164), 0, 0, null);
			item(Utils.pageDir == null || Utils.pageDir.length() == 0 ? Utils.getString(131) : Utils.pageDir,
					Utils.encodeInternalURL(140));
		}
		newLine();
		text(Utils.getString(48), 1, 0, null);
		item(Utils.getString(205), Utils.encodeInternalURL(142));
		item(Utils.getString(96), "dialog:" + Utils.encodeInternalURL(32));
		item(Utils.getString(97), "dialog:" + Utils.encodeInternalURL(33));
		leftBarCommand = Application.COMMAND_SAVE;
		rightBarCommand = Application.COMMAND_CANCEL;
	}

	private static Vector choices(String[] valueLabel) {
		Vector v = new Vector();
		for (int i = 0; i < valueLabel.length; i += 2) {
			v.addElement(new String[] { valueLabel[i], valueLabel[i + 1] });
		}
		return v;
	}

	/**
	 * Lays out a form field on a line of its own: a checkbox before its label (checked when value
	 * is not null), a text field or a select (options: String[] {value, label}) below its label.
	 */
	private void field(int kind, String label, String name, String value, Vector options) {
		newLine();
		int fh = Utils.getFontHeight(0);
		if (kind == 'c') {
			// The element's value is "1"; the box is checked when formValues holds a value for its
			// name.
			add('F', lx, ly + 1, fh - 2, fh - 2, 'c', 0, name, "1");
			if (value != null) {
				formValues.put(name, value);
			}
			lx += fh + 2;
			text(label, 0, 0, null);
		} else {
			if (label != null) {
				text(label, 0, 0, null);
				newLine();
			}
			// e[2] keeps the starting value; formValues holds the current one.
			add('F', lx, ly, layoutWidth - 2 * MARGIN, fh + 4, kind, 0, name, value == null ? "" : value);
			((Object[]) elements.lastElement())[3] = options;
			formValues.put(name, value == null ? "" : value);
			// The field sets the line height, since no text run on the line does.
			lineH = fh + 4;
			maxX = Math.max(maxX, layoutWidth - MARGIN);
		}
		newLine();
	}

	/**
	 * Save on an entry editor: the edited title and address go into entryToEdit, which replaces
	 * the entry at entryToEditIndex, or for the speed dials at its slot ([10]), or is added.
	 * New entries, and those that fill an empty speed dial, are locally added ('a'), others
	 * modified ('M').
	 */
	void saveEntry(Vector target) {
		if (formValues.get("t") != null) {
			entryToEdit[1] = formValues.get("t");
		}
		if (formValues.get("") != null) {
			entryToEdit[0] = formValues.get("");
		}
		// Speed dials find their slot from the entry ([10]); other lists use entryToEditIndex.
		int index = target == Utils.speedDials ? Utils.getEntryIndex(entryToEdit, entryToEditIndex) : entryToEditIndex;
		Object[] old = index < 0 ? null : Utils.getEntry(target, index);
		// An entry that was locally added stays 'a' when edited again.
		entryToEdit[5] = new Integer(old == null || Utils.getEntryFlag(old, 5) == 97
				|| target == Utils.speedDials && Utils.speedDialEmpty(old) ? 97 : 77);
		if (index < 0) {
			Utils.addEntry(target, entryToEdit);
			// An added entry is the last in its list.
			entryToEditIndex = target.size() - 1;
		} else {
			Utils.replaceEntry(target, entryToEdit, index);
			entryToEditIndex = index;
		}
	}

	/**
	 * Save on the settings page: the fields go into Utils and into the settings record, and take
	 * effect at once.
	 */
	void saveSettings() {
		Utils.loadImages = formValues.get("img") != null;
		Utils.imageQuality = Integer.parseInt((String) formValues.get("q"));
		Utils.useAnimations = formValues.get("fx") != null;
		Utils.showOverView = formValues.get("ov") != null;
		Utils.forceSSR = formValues.get("ssr") != null;
		int clock = Integer.parseInt((String) formValues.get("clk"));
		Utils.showClock = clock > 0;
		Utils.use24HourClock = clock == 2;
		// a changed time sets the adjustment to the phone's own clock
		String time = (String) formValues.get("time");
		int colon = time.indexOf(':');
		// Only a changed time with a colon counts. A bad hour changes neither adjustment, and a
		// bad minute changes only the hour.
		if (!time.equals(element(find('F', "time"))[2]) && colon > 0) {
			try {
				Calendar c = Utils.getCalendar(false, false);
				// The adjustment is the difference to the phone's clock: with the phone at 10:05,
				// entering 11:00 gives +1 hour and -5 minutes.
				Utils.hourAdjustment = Integer.parseInt(time.substring(0, colon).trim()) - c.get(Calendar.HOUR_OF_DAY);
				Utils.minuteAdjustment = Integer.parseInt(time.substring(colon + 1).trim()) - c.get(Calendar.MINUTE);
			} catch (NumberFormatException e) {
			}
		}
		Utils.inputMethodUserSelection = Integer.parseInt((String) formValues.get("in"));
		Window.initInputMethod();
		if (Utils.fullScreenMode != (formValues.get("fs") != null)) {
			Browser.app.toggleFullScreen();
		}
		Browser.app.showClock(Utils.showClock);
		if (Utils.showClock) {
			// also when only the 12/24-hour setting changed
			Browser.app.updateClock();
		}
		String lang = (String) formValues.get("lang");
		boolean relayout = !Utils.locale.equals(lang);
		// A new language reloads the strings and commands, and further down also the fonts and the
		// page cache.
		if (relayout) {
			Utils.locale = lang;
			Utils.initStrings();
			Browser.app.initCommands();
		}
		realFontSize = Integer.parseInt((String) formValues.get("font"));
		if (relayout || realFontSize != Utils.currentFontSize) {
			Utils.currentFontSize = realFontSize;
			Browser.app.setupFontsAndSkin();
			Application.resetDocumentCache();
		}
		Utils.hasModifiedSettings = true;
		Utils.writeSettings(false);
	}

	/**
	 * The title fetched for an entry editor (server:gettitle) goes into its entry, and the editor
	 * is shown again with it in place of this page.
	 */
	private void titleFetched() {
		entryToEdit[1] = title;
		// Under the window's lock, and only while this load is still the one the window waits for.
		// The editor is laid out again with "keep", so the title stays.
		synchronized (window) {
			Document editor = window.document;
			if (editor != null && window.loadingDocument == this) {
				editor.referrer = "keep";
				window.reload();
			}
		}
	}

	// ---------------------------------------------------------------- saved pages and the file browser

	/** The page record ('P' ... 'E') as it came from the proxy, which FileSystem.save writes. */
	byte[] page;

	/**
	 * Reads a saved page into this document: its address, then its page record.
	 */
	private void readFromFS(String path) {
		InputConnection c = null;
		DataInputStream in = null;
		try {
			c = Browser.app.filesys.get(path);
			in = c.openDataInputStream();
			// A saved file holds the address as UTF, then the page record from 'P'.
			String u = in.readUTF();
			if (in.read() != 'P') {
				throw new IOException(path);
			}
			url = u;
			metadata[0] = u;
			Recorder r = new Recorder(in);
			readPage(new DataInputStream(r));
			page = r.copy.toByteArray();
			setState(4);
			setState(5);
		} catch (Exception e) {
			// Any failure shows a failed page in place.
			Utils.log(e, "Document.readFromFS");
			noPageNavigation = true;
			synchronized (this) {
				startLayout(Utils.getString(146));
				text(Utils.getString(149), 0, 0, null);
				endLayout();
			}
			setState(4);
			setState(6);
		} finally {
			Utils.closeGeneric(in);
			Utils.closeGeneric(c);
		}
	}

	/**
	 * Passes a stream through and keeps a copy of what was read, from the 'P' on.
	 */
	private static class Recorder extends InputStream {
		private final InputStream in;
		final ByteArrayOutputStream copy = new ByteArrayOutputStream();

		Recorder(InputStream in) {
			this.in = in;
			// The 'P' was read before the Recorder took over.
			copy.write('P');
		}

		public int read() throws IOException {
			int b = in.read();
			if (b >= 0) {
				copy.write(b);
			}
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			// End of stream (-1) records nothing.
			if (n > 0) {
				copy.write(b, off, n);
			}
			return n;
		}
	}

	/**
	 * The saved pages (136), an open:N:path link each; the save page dialog (135: Save ends in
	 * FileSystem.save of the page below, which entryToEdit[8] holds, under the name in the field
	 * that Window reads as both name and path); delete
	 * (139) and edit (141) of the focused saved page; the alert when the phone denies access to
	 * its files (143).
	 */
	private void layoutSavedPages(int code) {
		int i = code == 139 || code == 141 ? window.parentWindow.getFocusedEntryIndex() : -1;
		Object[] saved = i < 0 ? null : Utils.getEntry(Utils.savedPages, i);
		switch (code) {
		case 136:
			startLayout(Utils.getString(146));
			text(title, 1, 0, null);
			newLine();
			for (i = 0; i < Utils.savedPages.size(); i++) {
				Object[] e = Utils.getEntry(Utils.savedPages, i);
				item((String) e[1], "open:" + i + ":" + e[0]);
			}
			// i is 0 after the loop only when there are no saved pages.
			if (i == 0) {
				text(Utils.getString(130), 0, 0, null);
			}
			newLine();
			text(Utils.getString(164), 1, 0, null);
			item(Utils.pageDir.length() > 0 ? Utils.pageDir : Utils.getString(131), Utils.encodeInternalURL(140));
			leftBarCommand = Application.COMMAND_MANAGE;
			break;
		case 135:
			entryToEdit = new Object[NUM_METADATA_FIELDS];
			// [8], as in metadata, holds the page to save.
			entryToEdit[8] = window.parentWindow.document;
			startLayout(Utils.getString(145));
			text(title, 1, 0, null);
			newLine();
			text(Utils.getString(164) + " " + Utils.pageDir, 0, 0, null);
			field('t', Utils.getString(65), "", window.parentWindow.document.title, null);
			leftBarCommand = Application.COMMAND_SAVE;
			rightBarCommand = Application.COMMAND_CANCEL;
			break;
		case 139:
			startLayout(Utils.getString(150));
			text(title, 1, 0, null);
			newLine();
			text(Utils.getString(151), 0, 0, null);
			newLine();
			text((String) saved[1], 1, 0, null);
			leftBarCommand = Application.COMMAND_YES;
			rightBarCommand = Application.COMMAND_NO;
			break;
		case 141:
			// saveEntry puts the title "t" into a copy of the entry, which replaces it
			entryToEditIndex = i;
			entryToEdit = new Object[NUM_METADATA_FIELDS];
			// Copies the first three fields; saveEntry then sets the title.
			System.arraycopy(saved, 0, entryToEdit, 0, 3);
			startLayout(Utils.getString(15));
			text(title, 1, 0, null);
			field('t', Utils.getString(65), "t", (String) saved[1], null);
			text((String) saved[0], 0, 0, null);
			leftBarCommand = Application.COMMAND_SAVE;
			rightBarCommand = Application.COMMAND_CANCEL;
			break;
		default:
			startLayout(Utils.getString(153));
			text(title, 1, 0, null);
			newLine();
			text(Utils.getString(154), 0, 0, null);
			leftBarCommand = Application.COMMAND_OK;
		}
	}

	/**
	 * The file browser (60) over FileSystem.workingDir, a warning first (showFileBrowserWarning).
	 * With s=0 it picks a file for a form's file field (get:), with s=1&u=name it saves a download
	 * (put:), without s it chooses the page folder (set:, or sets: when a page is being saved).
	 * Folders open with cwd:, the entry ".." (cwd:..) goes up; mkdir: makes a folder.
	 */
	private void layoutFileBrowser() {
		String mode = Utils.getFormVarValue(formVariables, "s"), dir = FileSystem.workingDir;
		if (Window.showFileBrowserWarning) {
			startLayout(Utils.getString(139));
			text(title, 1, 0, null);
			newLine();
			text(Utils.getString(168), 0, 0, null);
			leftBarCommand = Application.COMMAND_OK;
			rightBarCommand = Application.COMMAND_CANCEL;
			frameOverlay();
			return;
		}
		// a list over the page; opened as a page of its own (o:<), its links are followed as links
		isSelectList = window.parentWindow != null;
		startLayout(dir == null ? "/" : dir.substring("file:///".length()));
		text(title, 1, 0, null);
		newLine();
		if (mode == null) {
			text(Utils.getString(155), 0, 0, null);
		}
		if (dir != null) {
			if (mode == null) {
				item(Utils.getString(156), !isSelectList || window.parentWindow.document.isInternal() ? "set:" : "sets:");
			} else if (mode.equals("1")) {
				String u = Utils.getFormVarValue(formVariables, "u");
				item(Utils.getString(17) + " " + u, "put:" + dir + u);
			}
			item(Utils.getString(171), "mkdir:");
			item("..", Utils.URL_ACTION_CWD + "..");
		}
		Vector names = Browser.app.filesys.list();
		if (names == null) {
			text(Utils.getString(169), 0, 0, null);
		}
		for (int i = 0; names != null && i < names.size(); i++) {
			String n = (String) names.elementAt(i);
			// Folders (ending in '/') are always listed; files only when picking one (s=0).
			if (n.endsWith("/")) {
				item(n, "cwd:" + n);
			} else if ("0".equals(mode)) {
				item(n, "get:" + dir + n);
			}
		}
		leftBarCommand = Application.COMMAND_SELECT;
		rightBarCommand = dir == null ? Application.COMMAND_CANCEL : Application.COMMAND_BACK;
		frameOverlay();
	}

	// ---------------------------------------------------------------- the client's own pages

	/**
	 * The start page (65): the address line and the search line (to the search page), links drawn
	 * as fields (the address input opens over the address line), the speed dials, the operator's
	 * speed dials, the start-page links pushed by the server and the campaign.
	 */
	private void layoutStart() {
		startLayout(Config.PRODUCT_NAME);
		fieldLink(Utils.getString(39), Utils.encodeInternalURL(80));
		// the search page, whose text box the application sends to the search engine
		fieldLink(Utils.getString(47), Utils.encodeInternalURL(109));
		heading(Utils.getString(33));
		for (int i = 0; Utils.speedDials != null && i < Utils.speedDials.size(); i++) {
			Object[] e = Utils.getEntry(Utils.speedDials, i);
			boolean empty = Utils.speedDialEmpty(e);
			String t = (String) e[1];
			// speeddial:N:url, as Utils.findShortcut reads it; an empty one opens the editor
			item((i + 1) + " " + (empty ? Utils.getString(130) : t != null && t.length() > 0 ? t
					: Utils.simplifyURL((String) e[0])), "speeddial:" + i + ":" + (empty ? "" : e[0]));
		}
		// pushed vectors hold {text, url, banner, [3] set when the URL is a speed dial already}
		for (int i = 0; i < Utils.operatorSpeedDials.size(); i++) {
			Object[] e = (Object[]) Utils.operatorSpeedDials.elementAt(i);
			if (e[3] == null) {
				item((String) e[0], (String) e[1]);
			}
		}
		if (Utils.showPushedLinks && Utils.startPageLinks.size() > 0) {
			heading(Utils.getString(207));
			for (int i = 0; i < Utils.startPageLinks.size(); i++) {
				Object[] e = (Object[]) Utils.startPageLinks.elementAt(i);
				byte[] b = (byte[]) e[2];
				Image banner = b == null ? null : Utils.decodeImage(b, 0, b.length, 256, null);
				if (banner != null) {
					newLine();
					// The banner image with a link over the same rectangle; lineH makes the text
					// item below go under it.
					add('I', lx, ly, banner.getWidth(), banner.getHeight(), 0, 0, null, b);
					((Object[]) elements.lastElement())[3] = banner;
					add('L', lx, ly, banner.getWidth(), banner.getHeight(), 'L', 0, e[1], null);
					lineH = banner.getHeight();
					maxX = Math.max(maxX, lx + banner.getWidth());
				}
				item((String) e[0], (String) e[1]);
			}
		}
		if (Utils.campaignHeader != null && Utils.campaignHeader.length() > 0) {
			newLine();
			text(Utils.campaignHeader, 0, 0x808080, null);
		}
	}

	/**
	 * A link drawn as a text field across the page, with a grey hint in it.
	 */
	private void fieldLink(String hint, String href) {
		newLine();
		int w = layoutWidth - 2 * MARGIN, h = Utils.getFontHeight(0) + 6;
		// Shortened to fit the field less a 4-pixel inset on each side.
		hint = Utils.shortenString(0, hint, w - 8, "...");
		// A grey rectangle under a white one that is 1 pixel smaller on each side forms a 1-pixel
		// frame.
		add('B', lx, ly, w, h, 0, 0x808080, null, null);
		add('B', lx + 1, ly + 1, w - 2, h - 2, 0, 0xffffff, null, null);
		add('T', lx + 4, ly + 3, Utils.getStringWidth(0, hint), Utils.getFontHeight(0), 0, 0x808080, hint, null);
		add('L', lx, ly, w, h, 'L', 0, href, null);
		maxX = Math.max(maxX, lx + w);
		// The pen moves down by hand. lx stays at the margin and lineH at 0, so the next newLine
		// adds nothing.
		ly += h + 4;
	}

	private void heading(String s) {
		newLine();
		// Three more pixels above a heading, unless it opens the page.
		ly += ly > MARGIN ? 3 : 0;
		text(s, 1, 0, null);
		newLine();
	}

	/**
	 * A bold label and its value, on a line of their own.
	 */
	private void label(int id, String value) {
		newLine();
		text(Utils.getString(id) + ": ", 1, 0, null);
		text(value, 0, 0, null);
		newLine();
	}

	/**
	 * The window of the page the user is on: this one if it is a normal window, else the normal
	 * window under the menu, dialog or overlay.
	 */
	private Window pageWindow() {
		Window w = window;
		while (!w.isType(Window.WINDOW_TYPE_NORMAL) && w.parentWindow != null) {
			w = w.parentWindow;
		}
		return w;
	}

	/**
	 * Rows of six: list page, add dialog, edit dialog, delete dialog, then the actions for entries
	 * after the first and before the last; -1 means none.
	 */
	private static final int[] MANAGE = { 90, 100, 101, 99, 97, 98, 91, -1, 52, 50, 145, 146, 109, 44, 45, 43,
			41, 42, 136, -1, 141, 139, 137, 138 };

	/**
	 * The menus: main menu (66), tools (67), manage (68: the actions of the list page below on its
	 * focused entry), more (105), the context menu at the cursor (123) with its link submenu
	 * (124), and the input menu (128). A fired item is passed down by the menu window to the
	 * window below it (Window.open); a "menu:" item opens a submenu beside its menu.
	 */
	private void layoutMenu(int code) {
		Window w = pageWindow();
		Document p = w.document;
		boolean external = p != null && !p.isInternal();
		String link = p == null ? null : p.getFocusTargetURL();
		startLayout(Utils.getString(code == 67 ? 36 : code == 68 ? 70 : code == 105 ? 66 : code == 124 ? 95 : 28));
		switch (code) {
		case 66:
			menuItem(39, Utils.encodeInternalURL(80));
			// before the licence is accepted (its ACCEPT is the way in) no item leads past it
			if (Utils.everAcceptedEULA) {
				menuItem(46, Utils.encodeInternalURL(65));
				menuItem(7, Utils.encodeInternalURL(90));
				menuItem(16, Utils.encodeInternalURL(86));
			}
			if (Utils.hasFileConnection) {
				menuItem(146, Utils.encodeInternalURL(136));
			}
			menuItem(5, Utils.encodeInternalURL(83));
			if (w.canGo(1)) {
				menuItem(32, Utils.encodeInternalURL(82));
			}
			menuItem(141, Utils.encodeInternalURL(127));
			menuItem(36, "menu:" + Utils.encodeInternalURL(67));
			menuItem(35, Utils.encodeInternalURL(74));
			menuItem(10, Utils.encodeInternalURL(79));
			break;
		case 67:
			menuItem(45, Utils.encodeInternalURL(77));
			if (external) {
				menuItem(105, "dialog:" + Utils.encodeInternalURL(89));
				if (Utils.hasFileConnection) {
					menuItem(145, Utils.encodeInternalURL(134));
				}
				menuItem(208, Utils.encodeInternalURL(63));
			}
			if (Utils.everAcceptedEULA) {
				menuItem(33, Utils.encodeInternalURL(91));
			}
			menuItem(47, Utils.encodeInternalURL(109));
			if (Utils.everAcceptedEULA) {
				// Cancel in the settings goes back, or else to the start page
				menuItem(9, Utils.encodeInternalURL(73));
			}
			if (!Utils.disableFullScreenMode) {
				menuItem(107, Utils.encodeInternalURL(120));
			}
			if (!Utils.disableRotation) {
				menuItem(176, Utils.encodeInternalURL(39));
			}
			menuItem(96, "dialog:" + Utils.encodeInternalURL(32));
			menuItem(97, "dialog:" + Utils.encodeInternalURL(33));
			menuItem(66, "menu:" + Utils.encodeInternalURL(105));
			break;
		case 68:
			int page = p == null ? -1 : Utils.decodeInternalURL(p.url), entry = p == null ? -1 : w.getFocusedEntryIndex();
			// The focused link comes first.
			if (link != null) {
				menuItem(91, link);
			}
			for (int i = 0; i < MANAGE.length; i += 6) {
				if (MANAGE[i] == page) {
					if (MANAGE[i + 1] >= 0) {
						menuItem(44, "dialog:" + Utils.encodeInternalURL(MANAGE[i + 1]));
					}
					if (entry >= 0) {
						menuItem(15, "dialog:" + Utils.encodeInternalURL(MANAGE[i + 2]));
						if (page != 109 || entry > 0) {
							// the first search engine stays, as with the delete key
							menuItem(page == 91 ? 19 : 14, "dialog:" + Utils.encodeInternalURL(MANAGE[i + 3]));
						}
						if (entry > 0) {
							menuItem(30, Utils.encodeInternalURL(MANAGE[i + 4]));
						}
						// the list that the page's edit dialog edits
						if (entry + 1 < Utils.getEntries(MANAGE[i + 2]).size()) {
							menuItem(31, Utils.encodeInternalURL(MANAGE[i + 5]));
						}
					}
				}
			}
			if (page == 86) {
				menuItem(96, "dialog:" + Utils.encodeInternalURL(32));
			}
			break;
		case 105:
			menuItem(29, "overlay:" + Utils.encodeInternalURL(76));
			menuItem(52, Utils.encodeInternalURL(119));
			menuItem(188, Utils.encodeInternalURL(87));
			menuItem(205, Utils.encodeInternalURL(142));
			menuItem(2, Utils.encodeInternalURL(88));
			break;
		case 123:
			if (link != null && !link.startsWith("#")) {
				menuItem(95, "menu:" + Utils.encodeInternalURL(124));
			}
			if (w.canGo(-1)) {
				menuItem(4, Utils.encodeInternalURL(81));
			}
			if (w.canGo(1)) {
				menuItem(32, Utils.encodeInternalURL(82));
			}
			menuItem(5, Utils.encodeInternalURL(83));
			menuItem(45, Utils.encodeInternalURL(77));
			menuItem(141, Utils.encodeInternalURL(127));
			menuItem(52, Utils.encodeInternalURL(119));
			break;
		case 124:
			menuItem(91, link);
			if (link != null && link.indexOf("://") > 0) {
				if (!Utils.loadImages) {
					menuItem(92, "timg:" + link);
				}
				menuItem(94, "overlay:" + Utils.encodeInternalURL(37));
			}
			break;
		case 128:
			menuItem(160, Utils.encodeInternalURL(113));
			menuItem(15, Utils.encodeInternalURL(130));
			menuItem(19, Utils.encodeInternalURL(131));
			menuItem(1, Utils.encodeInternalURL(129));
			break;
		}
		endLayout();
		// the items span the menu, a submenu item is marked at the right
		for (int i = elements.size(); i-- > 0;) {
			int[] g = geom(i);
			if (g[0] == 'L') {
				g[1] = 1;
				// The width is known only after endLayout, so the items are widened here.
				g[3] = width - 2;
				if (Utils.isAction((String) element(i)[1], "menu:")) {
					int mw = Utils.getStringWidth(0, ">");
					add('T', width - MARGIN - mw, g[2], mw, g[4], 0, 0, ">", null);
				}
			}
		}
		leftBarCommand = Application.COMMAND_SELECT;
		rightBarCommand = Application.COMMAND_CANCEL;
	}

	private void menuItem(int label, String href) {
		item(Utils.getString(label), href);
		if (Utils.isAction(href, "menu:")) {
			// room for the submenu mark
			maxX += 3 * Utils.getStringWidth(0, ">");
		}
	}

	/**
	 * The dialogs and overlays: the alert (70, a= message and b= detail, as Application.openAlert
	 * sends them), the Yes/No questions no matches (46), page too wide (126) and text shortened
	 * (144), waiting for the font widths (34), the connection error (36), blocked by the operator
	 * (62), collecting entropy (40) and the log (0).
	 */
	private void layoutDialog(int code) {
		switch (code) {
		case 70:
			startLayout(Utils.getFormVarValue(formVariables, "a"));
			heading(title);
			String b = Utils.getFormVarValue(formVariables, "b");
			if (b != null) {
				text(b, 0, 0, null);
			}
			leftBarCommand = Application.COMMAND_OK;
			break;
		case 46:
			yesNo(141, 144, 143);
			break;
		case 126:
			yesNo(110, 111, 112);
			break;
		case 144:
			yesNo(139, 140, 136);
			break;
		case 34:
			startLayout(Config.PRODUCT_NAME);
			text(Utils.getString(100), 0, 0, null);
			leftBarCommand = rightBarCommand = Application.COMMAND_NULL;
			break;
		case 36:
			startLayout(Utils.getString(37));
			text(Utils.getString(83), 0, 0, null);
			newLine();
			text(Utils.getString(84), 0, 0, null);
			newLine();
			item(Utils.getString(137), url);
			break;
		case 62:
			startLayout(Utils.getString(37));
			text(Utils.getString(189), 0, 0, null);
			if (SocketMaster.blockInfoUrl != null) {
				item(Utils.getString(94), SocketMaster.blockInfoUrl);
			}
			noPageNavigation = true;
			break;
		case 40:
			startLayout(Utils.getString(85));
			heading(title);
			text(Utils.getString(86), 0, 0, null);
			if (Utils.entropy < Utils.WANTED_ENTROPY && !Utils.collectingEntropy) {
				// keys and the pointer feed the entropy (the soft bar shows how much); once there
				// is enough, Utils.updateEntropy ends the collection and this page closes
				leftBarCommand = rightBarCommand = Application.COMMAND_NULL;
				// Set before the thread starts, so a second layout starts no other; the loading
				// thread in run() waits on the same flag.
				Utils.collectingEntropy = true;
				new Thread() {
					public void run() {
						while (Utils.collectingEntropy) {
							Utils.mutexWait(Utils.randDigest, 1000);
						}
						// Acts only while this page is still the window's document.
						if (window.document == Document.this && !Browser.app.closeWindow(window)) {
							window.go(-1, 65);
						}
					}
				}.start();
			}
			break;
		case 0:
			startLayout(Utils.getString(94));
			Runtime r = Runtime.getRuntime();
			label(58, r.freeMemory() / 1000 + "/" + r.totalMemory() / 1000 + " kB");
			String log = Utils.getLogMem();
			// An empty log line takes no space, because newLine skips empty lines.
			for (int i = 0, j; i < log.length(); i = j + 1) {
				j = log.indexOf('\n', i);
				j = j < 0 ? log.length() : j;
				text(log.substring(i, j), 0, 0, null);
				newLine();
			}
			leftBarCommand = Application.COMMAND_OK;
			noPageNavigation = true;
			break;
		}
		frameOverlay();
	}

	/**
	 * Gives an overlay an opaque background and an outline, so the page under it does not show
	 * through its text.
	 */
	private void frameOverlay() {
		// Laid out first, so width and height are final for the frame.
		endLayout();
		if (window.isType(Window.WINDOW_TYPE_OVERLAY)) {
			bgColor = Window.skin[43];
			int c = Window.skin[20];
			// Four 1-pixel rectangles along the edges.
			add('B', 0, 0, width, 1, 0, c, null, null);
			add('B', 0, height - 1, width, 1, 0, c, null, null);
			add('B', 0, 0, 1, height, 0, c, null, null);
			add('B', width - 1, 0, 1, height, 0, c, null, null);
		}
	}

	/**
	 * A question with Yes/No soft keys: the title (in bold on an overlay, whose title is not in
	 * the headline), the text and the question.
	 */
	private void yesNo(int titleId, int textId, int questionId) {
		startLayout(Utils.getString(titleId));
		if (window.isType(Window.WINDOW_TYPE_OVERLAY)) {
			heading(title);
		}
		text(Utils.getString(textId), 0, 0, null);
		newLine();
		text(Utils.getString(questionId), 0, 0, null);
		leftBarCommand = Application.COMMAND_YES;
		rightBarCommand = Application.COMMAND_NO;
	}

	/**
	 * The information pages: help (74), the shortcuts (76, those of a pending prefix key, shown
	 * when no second key follows), about (88), page info (77), link info (37) and recommend (87).
	 */
	private void layoutInfo(int code) {
		Window w = pageWindow();
		Document p = w.document;
		switch (code) {
		case 74:
			startLayout(Utils.getString(35));
			shortcutItems(Utils.getString(29), 0);
			newLine();
			if (Config.helpURL != null && Config.helpURL.length() > 0) {
				item(Utils.getString(18), Config.helpURL);
			}
			if (Config.reportBugURL != null && Config.reportBugURL.length() > 0) {
				item(Utils.getString(61), Config.reportBugURL);
			}
			item(Utils.getString(2), Utils.encodeInternalURL(88));
			break;
		case 76:
			startLayout(Utils.getString(29));
			shortcutItems(title, Browser.app.getShortcutPrefix());
			leftBarCommand = Application.COMMAND_NULL;
			rightBarCommand = Application.COMMAND_CANCEL;
			break;
		case 88:
			startLayout(Utils.getString(2));
			heading(Config.PRODUCT_NAME);
			text(Application.VERSION_TEXT, 0, 0, null);
			break;
		case 77:
			// the page it tells of stays the same when the info page is laid out again
			if (p == null || Utils.decodeInternalURL(p.url) == 77) {
				p = w.infoDoc;
			}
			w.infoDoc = p;
			startLayout(Utils.getString(45));
			if (p != null) {
				heading(Utils.getString(56));
				label(65, p.title);
				label(63, p.url);
				// Sizes are in units of 1000 bytes.
				label(58, p.getBytesLoaded() / 1000 + " kB");
				heading(Utils.getString(59));
				text(Utils.getString(p.securityLevel == 3 ? 60 : 131), 0, 0, null);
				int s = p.url.indexOf("://");
				label(50, s > 0 ? p.url.substring(0, s) : "-");
			}
			heading(Utils.getString(48));
			label(67, Utils.sessionBytes / 1000 + " kB");
			label(68, Utils.totalBytes / 1000 + " kB");
			noPageNavigation = true;
			break;
		case 37:
			String link = p == null ? null : p.getFocusTargetURL();
			startLayout(Utils.getString(95));
			if (window.isType(Window.WINDOW_TYPE_OVERLAY)) {
				heading(title);
				leftBarCommand = Application.COMMAND_OK;
			}
			if (link != null) {
				label(63, link);
				item(Utils.getString(91), link);
			}
			noPageNavigation = true;
			break;
		case 87:
			startLayout(Utils.getString(188));
			heading(Config.PRODUCT_NAME);
			text(Application.VERSION_TEXT, 0, 0, null);
			// the proxy's share list, for the browser's own page
			item(Utils.getString(208), "share:list?url=" + Utils.escape(Config.helpURL, true, true) + "&title="
					+ Utils.escape(Config.PRODUCT_NAME, true, true));
			break;
		}
		frameOverlay();
	}

	/**
	 * Under the heading, a link for each shortcut, "#1 Enter address", of the prefix key or (0) of
	 * both; none before the licence is accepted, as the shortcuts work only after that.
	 */
	private void shortcutItems(String head, int prefix) {
		if (!Utils.everAcceptedEULA) {
			return;
		}
		heading(head);
		for (int i = 0; i < Utils.SHORTCUT_PREFIXES.length(); i++) {
			char p = Utils.SHORTCUT_PREFIXES.charAt(i);
			// prefix 0 lists every prefix; otherwise only the given one is listed.
			for (int k = 0; (prefix == 0 || prefix == p) && k < Utils.SHORTCUT_KEYS.length(); k++) {
				char s = Utils.SHORTCUT_KEYS.charAt(k);
				String label = Utils.getShortcut(p, s, true);
				// Only defined shortcuts have a label.
				if (label != null) {
					item(p + "" + s + " " + label, Utils.getShortcut(p, s, false));
				}
			}
		}
	}

	/**
	 * Meta refresh: opens the URL in the window after the delay unless stopped first.
	 */
	static class RefreshThread extends Thread {
		private final Window window;
		private final int seconds;
		private final String url;
		private boolean running = true;

		RefreshThread(Window w, int seconds, String url) {
			window = w;
			this.seconds = seconds;
			this.url = url;
		}

		public void run() {
			synchronized (this) {
				try {
					// The wait is computed as a long, so a long delay does not overflow int;
					// stopRunning wakes the wait early.
					wait(seconds * 1000L);
				} catch (InterruptedException e) {
				}
			}
			// Checked after the wait, so a stop during the wait cancels the refresh.
			if (running) {
				Browser.app.openURL(url, true);
			}
		}

		synchronized void stopRunning() {
			running = false;
			notify();
		}

		Window getWindow() {
			return window;
		}
	}
}
