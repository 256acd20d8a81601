import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
 * then optionally the page: 'P' UTF title, u16 width, i32 height, u8 securityLevel,
 * s8 left/right/middle bar command (-1 none), i32 bgColor, i32 n + n bytes favicon, then
 * elements until 'E':
 *   'T' u16 x, i32 y, u8 fontId, i32 color, UTF text             text run, y = top of line
 *   'L' u8 type ('L'/'W'), u16 x, i32 y, u16 w, u16 h, UTF href  link area ("#name" = anchor)
 *   'A' UTF name, i32 y                                         anchor
 *   'I' u16 x, i32 y, u16 w, u16 h, i32 n, n bytes              image (as Utils.decodeImage)
 *   'B' u16 x, i32 y, u16 w, u16 h, i32 color                   filled rectangle
 *   'F' u8 kind, u16 x, i32 y, u16 w, u16 h, UTF name, UTF value, then 'c'/'r': bool checked;
 *       's'/'m': u8 n x (UTF value, UTF label, bool selected); 'b': UTF label; 't' 'p' 'a'
 *       'f' 'h': nothing. A submit posts url with getFormVariables().
 *
 * An element is an Object[]: [0] int[] {code, x, y, w, h, attribute, color}, [1] the text,
 * href, anchor or field name, [2] image bytes or field value, [3] the decoded image, the
 * options (a Vector of String[] {value, label}) or the button label. Field state lives in
 * formValues.
 */
class Document implements Runnable {
	static int NUM_METADATA_FIELDS = 11;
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
	int realFontSize = Utils.currentFontSize;
	int nx, ny, nw, nh;

	private Object[] metadata;
	private Vector elements = new Vector();
	private int width, height, requestedWidth, bgColor = 0xffffff;
	private int focus = -1, scrollX, scrollY, cursorX, cursorY;
	private int dirtyX, dirtyY, dirtyX2, dirtyY2;
	private int pressX, pressY, pressScrollX, pressScrollY;
	private boolean dragged, cancelled;
	private SocketStream ss;
	private int bytesLoaded;
	// flow layout of internal pages: the pen position, the current line height, the width
	private int lx, ly, lineH, layoutWidth, maxX;

	Document(Window w) {
		window = w;
	}

	static Document getDocument(Object[] m) {
		return m != null && m.length > 8 ? (Document) m[8] : null;
	}

	void setMetadata(Object[] m) {
		metadata = m;
		url = (String) m[0];
		title = (String) m[1];
		icon = (byte[]) m[2];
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
		scroll[4] = 0;
	}

	/**
	 * Applies the scroll state of the metadata to the view, and focuses the link under the cursor
	 * or else the first one in view.
	 */
	void setScroll() {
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
			new Thread(this).start();
			return;
		}
		int code = Utils.decodeInternalURL(url);
		if (code == 94 || code == 104 || code == 129) {
			// actions, not pages
			state = 7;
			window.stateChanged(this);
			return;
		}
		isLocal = noPageHistory = true;
		layoutInternal(code);
		setState(4);
		setState(5);
	}

	void loadFromFS(String path) {
		loadedFromFS = isLocal = noPageHistory = true;
		Object[] m = new Object[NUM_METADATA_FIELDS];
		m[0] = path;
		m[7] = new int[6];
		setMetadata(m);
		startLayout(Utils.getString(146));
		text(Utils.getString(149), 0, 0, null);
		endLayout();
		setState(4);
		setState(6);
	}

	void cancel() {
		if (state > 4) {
			return;
		}
		cancelled = true;
		if (ss != null) {
			ss.close();
		}
		state = 7;
		window.stateChanged(this);
	}

	int getProgressMax() {
		return getBytesLoaded();
	}

	int getProgressValue() {
		return getBytesLoaded();
	}

	int getBytesLoaded() {
		return ss != null ? ss.streamReadByteCounter : bytesLoaded;
	}

	private void setState(int s) {
		if (cancelled) {
			return;
		}
		state = s;
		if (s == 4) {
			metadata[8] = this;
		}
		if (s >= 4 && Application.delaySplash) {
			// the splash waits for the first page, or for its failure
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
		int tries = 0;
		String error = null;
		while (!cancelled) {
			SocketStream s = null;
			boolean retry = false;
			gotPage = gotCommands = needFont = false;
			redirect = null;
			setState(1);
			try {
				s = SocketMaster.open(getHeaders(tries), intHeaders, 0);
				if (s == null) {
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
					bytesLoaded = s.streamReadByteCounter;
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
				referrer = url;
				url = redirect;
				metadata[0] = url;
				formVariables = null;
				files = null;
			} else if (needFont) {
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
				break;
			}
			if (++tries > 4 && !SocketMaster.connectionTest) {
				break;
			}
		}
		ss = null;
		if (cancelled) {
			return;
		}
		if (gotPage) {
			setState(4);
			setState(5);
		} else if (gotCommands) {
			setState(6);
		} else {
			// connection error page, in place: Reload repeats the request
			noPageHistory = noPageNavigation = true;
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
	private String redirect;

	/**
	 * Reads a response: carries out its commands, keeping 'f' and 'r' for run(), and reads its
	 * page.
	 */
	void readResponse(DataInputStream in) throws IOException {
		int c = in.read();
		if (c >= 0) {
			setState(3);
		}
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
			readPage(in);
			gotPage = true;
		}
	}

	private int[] intHeaders;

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
		i[Const.HDR_EULA_NOT_ACCEPTED] = Utils.everAcceptedEULA ? 0 : 1;
		i[Const.HDR_SCREEN_WIDTH] = requestedWidth = layoutWidth();
		i[Const.HDR_SCREEN_HEIGHT] = window.getContentHeight();
		i[Const.HDR_SCREEN_MODE] = Utils.forceSSR ? 1 : 0;
		i[Const.HDR_MEMORY] = (int) Utils.availableMemory;
		i[Const.HDR_IMAGES] = Utils.loadImages || overrideLoadImages ? Utils.imageQuality + 1 : 0;
		h[Const.HDR_FEATURES] = Utils.detectCapabilities();
		i[Const.HDR_DYNAMICCONFIG_VERSION] = Utils.dynamicConfigVersion;
		h[Const.HDR_BRANDING] = Config.BRANDING;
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
			if (Utils.isResourcesDownloaded && Application.delaySplash) {
				Application.delaySplash = false;
				Utils.mutexNotify(Browser.app);
			}
			break;
		case 'K':
			Utils.setCookie(in.readUnsignedByte(), in.readUTF(), true);
			break;
		case 'n':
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
			if (Application.refreshThread != null) {
				Application.refreshThread.stopRunning();
			}
			Application.refreshThread = new RefreshThread(window, seconds, in.readUTF());
			Application.refreshThread.start();
			break;
		default:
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
		int w = in.readUnsignedShort(), h = in.readInt(), sec = in.readUnsignedByte();
		int left = in.readByte(), right = in.readByte(), middle = in.readByte(), bg = in.readInt();
		byte[] fav = readBytes(in);
		Vector v = new Vector();
		Hashtable values = new Hashtable();
		for (int c = in.readUnsignedByte(); c != 'E'; c = in.readUnsignedByte()) {
			Object[] e = new Object[4];
			int[] g;
			switch (c) {
			case 'T':
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), 0, 0, in.readUnsignedByte(),
						in.readInt() };
				g[4] = Utils.getFontHeight(g[5]);
				e[1] = in.readUTF();
				break;
			case 'L':
				int type = in.readUnsignedByte();
				g = new int[] { c, in.readUnsignedShort(), in.readInt(), in.readUnsignedShort(),
						in.readUnsignedShort(), type, 0 };
				e[1] = in.readUTF();
				break;
			case 'A':
				e[1] = in.readUTF();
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
					if (in.readBoolean()) {
						values.put(name, value);
					}
				} else if (kind == 's' || kind == 'm') {
					Vector options = new Vector();
					for (int n = in.readUnsignedByte(); n > 0; n--) {
						String[] o = { in.readUTF(), in.readUTF() };
						options.addElement(o);
						if (in.readBoolean() || options.size() == 1) {
							values.put(name, o[0]);
						}
					}
					e[3] = options;
				} else if (kind == 'b') {
					e[3] = in.readUTF();
				} else {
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
			focus = -1;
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
		case 65:
			startLayout(Config.PRODUCT_NAME);
			text(title, 1, 0, null);
			newLine();
			item(Utils.getString(39), Utils.encodeInternalURL(80));
			newLine();
			text(Utils.getString(33), 1, 0, null);
			newLine();
			for (int i = 0; Utils.speedDials != null && i < Utils.speedDials.size(); i++) {
				Object[] entry = Utils.getEntry(Utils.speedDials, i);
				boolean empty = Utils.speedDialEmpty(entry);
				// speeddial:N:url, as Utils.findShortcut reads it
				item((i + 1) + " " + (empty ? Utils.getString(130)
						: entry[1] != null && ((String) entry[1]).length() > 0 ? (String) entry[1]
						: (String) entry[0]), "speeddial:" + i + ":" + (empty ? "" : entry[0]));
			}
			break;
		case 66:
			startLayout(Utils.getString(28));
			item(Utils.getString(39), Utils.encodeInternalURL(80));
			item(Utils.getString(46), Utils.encodeInternalURL(65));
			item(Utils.getString(5), Utils.encodeInternalURL(83));
			item(Utils.getString(32), Utils.encodeInternalURL(82));
			item(Utils.getString(10), Utils.encodeInternalURL(79));
			break;
		case 70:
			startLayout(Utils.getFormVarValue(formVariables, "a"));
			text(title, 1, 0, null);
			newLine();
			String b = Utils.getFormVarValue(formVariables, "b");
			if (b != null) {
				text(b, 0, 0, null);
			}
			leftBarCommand = Application.COMMAND_OK;
			break;
		case 34:
			startLayout(Config.PRODUCT_NAME);
			text(Utils.getString(100), 0, 0, null);
			break;
		case 36:
			startLayout(Utils.getString(37));
			text(Utils.getString(83), 0, 0, null);
			newLine();
			text(Utils.getString(84), 0, 0, null);
			newLine();
			item(Utils.getString(137), url);
			break;
		// lists and settings
		// forms: the select list
		// saved pages and the file browser
		default:
			String t = "";
			for (int i = 0; i < TITLES.length; i += 2) {
				if (TITLES[i] == code) {
					t = Utils.getString(TITLES[i + 1]);
				}
			}
			startLayout(t);
			text(t, 1, 0, null);
		}
		endLayout();
	}

	private void startLayout(String t) {
		title = t == null ? "" : t;
		elements = new Vector();
		lx = maxX = MARGIN;
		ly = MARGIN;
		lineH = 0;
		layoutWidth = requestedWidth = layoutWidth();
	}

	private void endLayout() {
		newLine();
		height = ly + MARGIN;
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
			return 9 * Application.canvasWidth / 10;
		}
		int w = window.getMaxContentWidth();
		return w > 0 ? w : Application.canvasWidth - Window.scrollBarThickness;
	}

	private void newLine() {
		if (lx > MARGIN || lineH > 0) {
			ly += (lineH > 0 ? lineH : Utils.getFontHeight(0)) + 2;
		}
		lx = MARGIN;
		lineH = 0;
	}

	private void item(String label, String href) {
		newLine();
		text(label, 0, window.isType(Window.WINDOW_TYPE_MENU) ? 0 : LINK_COLOR, href);
		newLine();
	}

	private void add(int code, int x, int y, int w, int h, int a, int color, Object s, Object d) {
		Object[] e = { new int[] { code, x, y, w, h, a, color }, s, d, null };
		elements.addElement(e);
	}

	/**
	 * Flows text into lines at the pen position, breaking at spaces (or inside a word that does not
	 * fit a line); with an href each run gets a link area.
	 */
	private void text(String s, int font, int color, String href) {
		while (s != null && s.length() > 0) {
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
			if (fit == 0) {
				if (lx > MARGIN) {
					newLine();
					continue;
				}
				for (fit = 1; fit < s.length()
						&& Utils.getStringWidth(font, s.substring(0, fit + 1)) <= avail; fit++) {
				}
			}
			String run = s.substring(0, fit);
			int w = Utils.getStringWidth(font, run), h = Utils.getFontHeight(font);
			add('T', lx, ly, w, h, font, color, run, null);
			if (href != null) {
				add('L', lx, ly, w, h, 'L', 0, href, null);
			}
			lx += w;
			maxX = Math.max(maxX, lx);
			lineH = Math.max(lineH, h);
			s = s.substring(fit);
			if (s.length() > 0) {
				newLine();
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
		return g[0] == 'L' || g[0] == 'F' && g[5] != 'h';
	}

	/**
	 * The focusable element at a point in document coordinates, or -1.
	 */
	private int hit(int x, int y) {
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
		int vw = window.getContentWidth(), vh = window.getContentHeight();
		vw = vw > 0 ? vw : width;
		vh = vh > 0 ? vh : height;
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
			cursorX = g[1] + Math.min(g[3] / 2, 8);
			cursorY = g[2] + g[4] / 2;
		}
	}

	private void invalidate(int[] g) {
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
		return width;
	}

	int getScaledHeight() {
		return height;
	}

	int getScaledScrollX() {
		return scrollX;
	}

	int getScaledScrollY() {
		return scrollY;
	}

	int getScaledCursorX() {
		return cursorX - scrollX;
	}

	int getScaledCursorY() {
		return cursorY - scrollY;
	}

	void paint(Graphics g, int x, int y) {
		int top = g.getClipY() - y, bottom = top + g.getClipHeight();
		if (bgColor != 0xffffff && !window.isType(Window.WINDOW_TYPE_MENU)) {
			Utils.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), bgColor);
		}
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = element(i);
			int[] r = (int[]) e[0];
			if (r[2] >= bottom || r[2] + r[4] <= top) {
				continue;
			}
			switch (r[0]) {
			case 'T':
				g.setColor(r[6]);
				Utils.drawString(g, r[5], (String) e[1], x + r[1], y + r[2], Graphics.TOP | Graphics.LEFT);
				break;
			case 'B':
				Utils.fillRect(g, x + r[1], y + r[2], r[3], r[4], r[6]);
				break;
			case 'I':
				if (e[3] == null && e[2] != null) {
					byte[] b = (byte[]) e[2];
					try {
						e[3] = Utils.decodeImage(b, 0, b.length, 256, null);
					} catch (Throwable t) {
						Utils.log(t, "Document.paint");
					}
					if (e[3] == null) {
						e[2] = null;
					}
				}
				if (e[3] != null) {
					g.drawImage((Image) e[3], x + r[1], y + r[2], Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(0xc0c0c0);
					g.drawRect(x + r[1], y + r[2], r[3] - 1, r[4] - 1);
				}
				break;
			case 'F':
				paintField(g, e, x + r[1], y + r[2], r[3], r[4]);
				break;
			}
		}
	}

	private void paintField(Graphics g, Object[] e, int x, int y, int w, int h) {
		int kind = ((int[]) e[0])[5];
		Object value = formValues.get(e[1]);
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
				g.fillRect(x + 3, y + 3, w - 6, h - 6);
			}
			return;
		}
		String s = value == null ? "" : value.toString();
		if (kind == 'b') {
			Utils.fillRect(g, x, y, w, h, 0xe0e0e0);
			s = (String) e[3];
		} else if (kind == 'p') {
			s = "********************".substring(0, Math.min(20, s.length()));
		} else if (kind == 's' || kind == 'm') {
			Vector options = (Vector) e[3];
			for (int i = 0; i < options.size(); i++) {
				String[] o = (String[]) options.elementAt(i);
				if (o[0].equals(value)) {
					s = o[1];
				}
			}
		}
		g.setColor(0x808080);
		g.drawRect(x, y, w - 1, h - 1);
		Utils.pushClip(g, x + 1, y + 1, w - 2, h - 2);
		g.setColor(0);
		Utils.drawString(g, 0, s, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		Utils.popClip(g);
	}

	/**
	 * Draws the focus frame over the back buffer copy.
	 */
	void postPaint(Graphics g, int x, int y) {
		if (focus >= 0) {
			int[] r = geom(focus);
			g.setColor(0x3366cc);
			g.drawRect(x + r[1] - 1, y + r[2] - 1, r[3] + 1, r[4] + 1);
		}
	}

	/**
	 * Draws the pointer; Window.paintCursor pushed a clip for it, which is popped here.
	 */
	void paintCursor(Graphics g, int x, int y) {
		Image c = cursors == null ? null : cursors[focus >= 0 ? 1 : 0];
		if (c != null) {
			g.drawImage(c, x + cursorX - scrollX, y + cursorY - scrollY, Graphics.TOP | Graphics.LEFT);
		}
		Utils.popClip(g);
	}

	void prepareInvalidatedArea(int x, int y) {
		nw = dirtyX2 - dirtyX;
		nh = dirtyY2 - dirtyY;
		nx = dirtyX + x;
		ny = dirtyY + y;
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
		if (maxStrategy > 1) {
			decodedIcon = null;
		}
	}

	void doAnimation(boolean immediate) {
	}

	void finishAnimations() {
	}

	// ---------------------------------------------------------------- scrolling and zoom

	private void scrollTo(int x, int y) {
		scrollX = Utils.clamp(x, 0, Math.max(0, width - window.getContentWidth()));
		scrollY = Utils.clamp(y, 0, Math.max(0, height - window.getContentHeight()));
	}

	void scroll(int dx, int dy, boolean moveCursor, boolean animate) {
		scrollTo(scrollX + dx, scrollY + dy);
		if (moveCursor && (focus < 0 || !visible(geom(focus)))) {
			setFocus(next(-1, true));
		}
	}

	void setVScroll(int pos, int range) {
		scrollTo(scrollX, range > 0 ? pos * (height - window.getContentHeight()) / range : 0);
	}

	void setHScroll(int pos, int range) {
		scrollTo(range > 0 ? pos * (width - window.getContentWidth()) / range : 0, scrollY);
	}

	int getPageXScrollAmount() {
		return window.getContentWidth() * 3 / 4;
	}

	int getPageYScrollAmount() {
		return window.getContentHeight() * 7 / 8;
	}

	void scrollToTop(boolean b) {
		scrollTo(scrollX, 0);
	}

	void setZoom(boolean zoomedOut) {
	}

	boolean isZoomedOut() {
		return false;
	}

	boolean canZoomOut() {
		return false;
	}

	boolean showZoomCursor() {
		return false;
	}

	void checkScale() {
		scrollTo(scrollX, scrollY);
	}

	// ---------------------------------------------------------------- navigation

	/**
	 * Moves the focus to the nearest focusable element in the direction, scrolling at most a page
	 * to reach it; with none, scrolls a quarter page.
	 */
	void cursorMoveEvent(int dx, int dy, int repeats) {
		int vw = window.getContentWidth(), vh = window.getContentHeight();
		int[] r = focus >= 0 ? geom(focus) : new int[] { 0, scrollX, dy > 0 ? scrollY - 1 : scrollY, 0, 0 };
		int best = -1, bestD = Integer.MAX_VALUE;
		for (int i = 0; i < elements.size(); i++) {
			int[] g = geom(i);
			if (i == focus || !focusable(i)) {
				continue;
			}
			int d, cy = g[2] + g[4] / 2;
			if (dy > 0 && cy > r[2] + r[4] || dy < 0 && cy < r[2]) {
				d = 4 * Math.abs(cy - r[2] - r[4] / 2) + Math.abs(g[1] - r[1]);
			} else if (dy == 0 && focus >= 0 && g[2] < r[2] + r[4] && g[2] + g[4] > r[2]
					&& (dx > 0 ? g[1] >= r[1] + r[3] : g[1] + g[3] <= r[1])) {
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
			int ty = g[2] < scrollY ? g[2] : g[2] + g[4] > scrollY + vh ? Math.min(g[2], g[2] + g[4] - vh) : scrollY;
			int tx = g[1] < scrollX ? g[1] : g[1] + g[3] > scrollX + vw ? Math.min(g[1], g[1] + g[3] - vw) : scrollX;
			int page = getPageYScrollAmount();
			scrollTo(tx, Utils.clamp(ty, scrollY - page, scrollY + page));
			if (visible(g)) {
				setFocus(best);
				return;
			}
		}
		if (ox == scrollX && oy == scrollY) {
			scrollTo(scrollX + dx * vw / 4, scrollY + dy * vh / 4);
		}
		if (focus >= 0 && !visible(geom(focus))) {
			focus = -1;
		}
	}

	void cursorFireEvent() {
		if (blockClicks || focus < 0) {
			return;
		}
		Object[] e = element(focus);
		int[] g = (int[]) e[0];
		String name = (String) e[1];
		if (g[0] == 'L') {
			if (name.startsWith("#")) {
				int a = find('A', name.substring(1));
				if (a >= 0) {
					window.followInternalAnchorLink(cursorX, cursorY + geom(a)[2] - scrollY, name.substring(1));
				}
			} else {
				window.open(name, url, null);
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
			invalidate(new int[] { 0, 0, 0, width, height });
			break;
		case 's':
		case 'm':
			Vector options = (Vector) e[3];
			int i = options.size();
			while (--i > 0 && !((String[]) options.elementAt(i))[0].equals(formValues.get(name))) {
			}
			formValues.put(name, ((String[]) options.elementAt((i + 1) % options.size()))[0]);
			break;
		case 'b':
			// the pressed button is sent with the form
			formValues.put(name, e[2]);
			String vars = getFormVariables();
			formValues.remove(name);
			window.open(url, url, vars, files);
			return;
		case 't':
		case 'p':
		case 'a':
			lastFormName = name;
			lastFormType = g[5];
			Object v = formValues.get(name);
			lastFormFocusText = v == null ? "" : v.toString();
			Application.openTextBox(null, lastFormFocusText, g[5] == 'p' ? TextField.PASSWORD : TextField.ANY, false);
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
		int i = next(focus, false);
		if (i >= 0) {
			int[] g = geom(i);
			setFocus(i);
			if (!visible(g)) {
				scrollTo(g[1] - MARGIN, g[2] - MARGIN);
			}
		}
	}

	void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		pressScrollX = scrollX;
		pressScrollY = scrollY;
		dragged = false;
		int i = hit(x + scrollX, y + scrollY);
		if (i >= 0) {
			setFocus(i);
		}
	}

	void pointerDragged(int x, int y) {
		if (dragged || Math.abs(x - pressX) + Math.abs(y - pressY) > 4) {
			dragged = true;
			scrollTo(pressScrollX + pressX - x, pressScrollY + pressY - y);
		}
	}

	void pointerReleased(int x, int y) {
		if (!dragged && focus >= 0 && hit(x + scrollX, y + scrollY) == focus) {
			cursorFireEvent();
		}
	}

	void pointerHeld() {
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

	void openContextMenu(boolean mouseMode) {
	}

	void openSubMenu() {
		if (Utils.isAction(getFocusTargetURL(), "menu:")) {
			cursorFireEvent();
		}
	}

	// ---------------------------------------------------------------- forms

	String getFormVariables() {
		StringBuffer sb = new StringBuffer();
		for (Enumeration en = formValues.keys(); en.hasMoreElements();) {
			String name = (String) en.nextElement();
			if (sb.length() > 0) {
				sb.append('&');
			}
			Utils.appendEscaped(sb, name);
			Utils.appendEscaped(sb.append('='), formValues.get(name).toString());
		}
		return sb.toString();
	}

	boolean formValueChanged(String value, boolean b) {
		if (lastFormName == null) {
			return false;
		}
		formValues.put(lastFormName, value);
		lastFormFocusText = value;
		invalidate(new int[] { 0, 0, 0, width, height });
		return true;
	}

	void storeFile(String name, int size, String path) {
		if (files == null) {
			files = new Hashtable();
		}
		files.put(lastFormName, new Object[] { name, new Integer(size), path });
		formValues.put(lastFormName, name);
	}

	String buildMultiSelectValue(Hashtable listValues) {
		return "";
	}

	void activate(boolean b) {
	}

	void saveEntry(Vector target) {
	}

	void saveSettings() {
	}

	// ---------------------------------------------------------------- find in page

	int searchInPage(String term) {
		window.lastSearchTerm = term;
		return 0;
	}

	void scrollToMatch(int dir) {
	}

	void clearSearch() {
		if (window.searchMode) {
			leftBarCommand = prevLeftBarCommand;
			rightBarCommand = prevRightBarCommand;
			window.searchMode = false;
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
					wait(seconds * 1000L);
				} catch (InterruptedException e) {
				}
			}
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
