import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Utility things
class Utils {

// Phone detection stuff

/**
 * Vendors<br>
 *  Nokia: 0<br>
 *  Motorola: 1<br>
 *  Siemens: 2<br>
 *  Sony-Ericsson: 3<br>
 *  Samsung: 4<br>
 *  Sagem: 5<br>
 *  Palm: 6<br>
 *  Blackberry: 7<br>
 *  Generic MIDP2: 8<br>
 *  Unknown: -1<br>
 */
static int manufacturer = -1;

/**
 * Phone User-Agent
 * (from the Operette-UA JAD property)<br>
 */
static String phoneUA = null;

/**
 * Maximum number of cache chunks.
 */
static int maxChunks = 256;

/**
 * Context menu activation delay (millis).
 */
static int contextMenuDelay = 500;

static boolean altFreeMemoryDetectionWorkaround;

static boolean staticHeap;

/**
 * Some phones have arbitrary limits to the sizes of
 * their text boxes.
 */
static int textBoxSizeLimit = 0;

static boolean restrictiveDecodedImageCaching;

static boolean useScaledFaviconCache;

static boolean restrictiveRMSUsage;

static boolean siemensRMSWorkaround;

static boolean disableNativeJPEG;

static boolean disableAsyncImageDecoder;

static boolean disableBitmapFonts;

static boolean forceBitmapFont;

static boolean disableBoldFont;

static boolean hasPointerEvents;

static boolean hasPointerMotionEvents;

static boolean useBasicUIControls;

static boolean haveAlphaBlending;

static boolean haveGoodAlphaBlending;

static boolean use8BitCursors = true;

static boolean iDENgetRGBWorkaround;

static boolean sonyEricssonSymbian7Workarounds;

static boolean eatFirstCommandWorkaround;

static boolean openURLBoxWorkaround;

static boolean longSmoothScroll;

static boolean nokiaPasswordInputWorkaround;

static boolean nokiaSymbian7RGBWorkaround;

static boolean sonyEricssonRGBNoiseWorkaround;

static boolean fullScreenFormWorkaround;

static boolean textBoxCounterWorkaround;

static boolean fullRepaintWorkaround;

static int problematicRow = -2;

static boolean samsungFillRectWorkaround;

static boolean samsungDrawFrameWorkaround;

static boolean drawCharsWorkaround;

static boolean imageOffsetWorkaround;

static boolean fullScreenP910Workaround;

static boolean manualDoubleBuffering;

static boolean squareSpriteWorkaround;

static boolean nokiaCommuicatorSoftkeysWorkaround;

static boolean landscapeSoftkeysOnTouchscreen;

static boolean nokiaE66AutoRotation;

static boolean repaintDeadlockWorkaround;

static boolean setCurrentWorkaround;

static boolean useNativeKeyRepeats;

/**
 * Keys that are remapped on QWERTY keyboards.
 */
static String qwertyKeyIn = null;
/**
 * The characters that the qwertyKeyIn keys are mapped to.
 */
static String qwertyKeyOut = null;

static int inputMethodAuto = 2;

static int inputMethodUserSelection = 0;

static boolean inputHasDelete;

static boolean keyUpDownEventsSwapWorkaround;

static boolean uiq3IgnoreExtraBackWorkaround;

static boolean commandTypeCancelWorkaround;

static boolean sagemSoftKeySwapWorkaround;

static boolean nokiaS60SoftkeySMSWorkaround;

/**
 * JSR-75 filesystem availability
 */
static boolean hasFileConnection;

static boolean disableMkdir;

// JSR-75 permissions as returned by MIDlet.checkPermission()
static int readPermission = -1;
static int writePermission = -1;

static boolean flushPayloadHTTP;

static boolean supportsWMA;

static boolean shouldExitWorkaround;

static boolean disableSockets;

static boolean connectionRetryWorkaround;

static boolean disableConnectorOpenTimeouts;

static boolean samsungDNSKickstart;

/**
 * Minimum RMS record size.
 */
static int minRecordSize = 0;

static boolean blackBerryWorkarounds;

static boolean nativeBarCommandsWorkaround;

static boolean intentJTEWorkarounds;

static boolean disableRefinedScale;

static boolean disableImageBenchmark;

/**
 * Disables landscape mode.
 */
static boolean disableRotation;

/**
 * Allow disabling full screen mode for some devices.
 */
static boolean disableFullScreenMode;

static boolean simplifyNativeInput; // Use this to simplify the way native inputbox is used

static boolean samsungA900A920LanscapeWorkaround;

static boolean useNativeInputInLandscape;

static boolean reloadOnSizeChanged;

static boolean amoiStarWorkaround;

static boolean defaultToEnglish;

static boolean zteCuteWorkaround;
static boolean SamsungC3300LibreWorkaround;
static boolean teaCakeWorkaround;

static boolean forceSSR;

/**
 * Currently used font size
 */
static int currentFontSize = 0;

static boolean supportsBidiScript;

/**
 * Shows the clock
 */
static boolean showClock = true;

static boolean brokenCharWidthWorkaround;

static byte[][] charWidths;


/**
 * Check manufacturer and its bugs etc.
 */
static void detectManufacturerAndWorkarounds() {
	// Get browser ua
	phoneUA = ((MIDlet) Browser.browser).getAppProperty("Operette-UA");

	String phoneUASafe = phoneUA == null ? "" : phoneUA.toLowerCase();
	// Get phone name
	String platform = getSystemProperty("microedition.platform");
	platform = platform == null ? "" : platform.toLowerCase();
	String modelName = getSystemProperty("device.model");
	modelName = modelName == null ? "" : modelName.toLowerCase();

	int numAlphaLevels = Browser.display.numAlphaLevels();

	haveAlphaBlending = (numAlphaLevels > 2);
	haveGoodAlphaBlending = (numAlphaLevels >= 16);
	use8BitCursors = (numAlphaLevels > 4);

	hasPointerEvents = ((Canvas) Browser.app).hasPointerEvents();
	log("detect", "'hasPointerEvents': " + hasPointerEvents);
	hasPointerMotionEvents = ((Canvas) Browser.app).hasPointerMotionEvents();
	log("detect", "'hasPointerMotionEvents': " + hasPointerMotionEvents);

	// A failed first check is retried once
	supportsBidiScript = detectBiDiSupport(new char[] {});
	if (supportsBidiScript == false) {
		supportsBidiScript = detectBiDiSupport(new char[] {});
	}
	log("detect", "'supportsBidiScript': " + supportsBidiScript);
	hasFileConnection = System.getProperty("microedition.io.file.FileConnection.version") != null;
	log("detect", "hasFileConnection : " + hasFileConnection);

	// JSR-75 available, permission granted ?
	readPermission = ((MIDlet) Browser.browser).checkPermission("javax.microedition.io.Connector.file.read");
	writePermission = ((MIDlet) Browser.browser).checkPermission("javax.microedition.io.Connector.file.write");

	// Check for Sagems
	if (phoneUASafe.indexOf("sagem") >= 0) {
		manufacturer = 5;
		log("detect", "'sagemSoftKeySwapWorkaround' activated.");
		sagemSoftKeySwapWorkaround = true;
	}

	// Rest are detectable through platform
	if (platform.startsWith("")) {
		manufacturer = 8;
	}
	if (platform.startsWith("rim wireless") ||
	    platform.startsWith("blackberry")) {
		manufacturer = 7; // BlackBerry
	}
	else if (platform.indexOf("nokia") >= 0 ||
	    platform.equals("siemens_sx1") ||
	    platform.equals("sendo x") ||
	    platform.equals("panasonic x700")
	    ) {
		manufacturer = 0; // Nokia
	}
	else if (platform.indexOf("palm") >= 0 && !platform.startsWith("windows ce")) {
		manufacturer = 6; // Palm
	}
	else if (classExists("")) {
		manufacturer = 2; // Siemens
	}
	else if (classExists("com.motorola.phonebook.PhoneBookRecord") ||
	         classExists("com.motorola.Dialer") ||
	         classExists("com.motorola.phone.Dialer") ||
	         classExists("com.motorola.graphics.j3d.Light") ||
	         classExists("com.motorola.lwt.ComponentScreen") ||
	         classExists("com.motorola.game.GameScreen") ||
	         classExists("com.motorola.funlight.FunLight") ||
	         classExists("com.motorola.multimedia.Lighting") ||
	         classExists("com.motorola.io.ConnectorEvent") ||
	         classExists("com.motorola.extensions.ScalableJPGImage") ||
	         getSystemProperty("batterylevel") != null ||
	         getSystemProperty("BatteryLevel") != null ||
	         classExists("com.mot.iden.multimedia.Lighting")
	         ) {
		manufacturer = 1; // Motorola
	}
	else if (platform.indexOf("sonyericsson") >= 0
	         || platform.equals("symbian os")
	         || platform.startsWith("")
	         || ((getSystemProperty("com.sonyericsson.IMEI") != null ||
	              getSystemProperty("com.sonyericsson.imei") != null) && !platform.startsWith("sonimxp3.20"))) {
		manufacturer = 3; // Sony Ericsson
	}
	else if (classExists("com.samsung.util.AudioClip") ||
	         classExists("com.samsung.util.LCDLight") ||
	         classExists("com.samsung.util.SM") ||
	         classExists("com.samsung.util.SMS") ||
	         classExists("com.samsung.util.Vibration") ||
	         modelName.startsWith(""))
	{
		manufacturer = 4; // Samsung
	}
	else if (platform.startsWith("sagem")) {
		sagemSoftKeySwapWorkaround = false;
		manufacturer = 5; // Sagem
	}

	boolean isJBlend = classExists("com.jblend.util.Case");

	// Let's obtain some configuration & profiles info
	String profiles = getSystemProperty("microedition.profiles");
	int displayWidth = ((Displayable) Browser.app).getWidth();
	int displayHeight = ((Displayable) Browser.app).getHeight();

	int numColors = Browser.display.numColors();
	String configuration = getSystemProperty("microedition.configuration");
	boolean configurationMatch = configuration != null && configuration.indexOf("") >= 0;

	log("detect", "Manufacturer: " + manufacturer);
	log("detect", "Platform: " + platform);
	log("detect", "Phone UA: " + phoneUA);
	log("detect", "Safe Phone UA: " + phoneUASafe);
	log("detect", "device.model: " + modelName);
	log("detect", "" + displayWidth + "" + displayHeight + "" + numColors + "" + numAlphaLevels + "...");
	log("detect", "hasPointerEvents: " + ((Canvas) Browser.app).hasPointerEvents());
	log("detect", "hasPointerMotionEvents: " + ((Canvas) Browser.app).hasPointerMotionEvents());

	if (displayWidth <= 128 && manufacturer != 3) {
		forceSSR = true;
	}
	int noRepeatableWMAFeatureDetect = 0;
	int noRepeatableSnapshotDetect = 0;
	// Input method selection per vendor
	switch (manufacturer) {
		case 0: // Nokia
			inputMethodAuto = 4;
			if (platform.indexOf("") != -1 ||
			    platform.indexOf("") != -1 ||
			    platform.indexOf("") != -1 ||
			    platform.indexOf("") != -1 ||
			    platform.startsWith("nokia9300/")
			    || platform.startsWith("")
			    || platform.startsWith("nokia9500/")
			    ) { inputMethodAuto = 10; inputHasDelete = true; }
			if (platform.startsWith("nokian") ||
			    platform.startsWith("") ||
			    System.getProperty("com.nokia.mid.countrycode") != null ||
			    platform.startsWith("nokia6124") || platform.startsWith("nokia6120") ||
			    platform.startsWith("nokia6121") || platform.startsWith("nokia5700") ||
			    platform.startsWith("nokia6110") || platform.startsWith("nokia5500")) { inputHasDelete = true; }
			if (platform.startsWith("")) { inputHasDelete = false; }
			if (hasPointerEvents) {
				inputMethodUserSelection = 1;
			}
			break;
		case 1: // Motorola
			if (classExists("com.mot.iden.multimedia.Lighting")) {
				inputMethodAuto = 6;
			} else {
			  inputMethodAuto = 5;
			}
			if (hasPointerEvents) {
				inputMethodUserSelection = 1;
			}
			break;
		case 2: // Siemens
			inputMethodAuto = 7;
			if (platform.startsWith("")) {
				inputMethodAuto = 0;
			}
			break;
		case 3: // Sony Ericsson
			if (platform.indexOf("") == -1 &&
			    platform.indexOf("") == -1) { inputHasDelete = true; }
			inputMethodAuto = 3;
			if (platform.indexOf("symbian") >= 0) {
				inputMethodAuto = 0;
			} else if (platform.indexOf("") >= 0) {
				inputMethodAuto = 0;
			} else if (platform.indexOf("") >= 0) {
				inputMethodAuto = 0;
			} else if (platform.indexOf("") >= 0 ||
				       platform.indexOf("") >= 0 ||
				       platform.indexOf("") >= 0) {
				inputMethodAuto = 10;
			}
			if (platform.indexOf("") >= 0) {
				log("detect", "Sony Ericsson TeaCake workarounds enabled.");
				inputMethodUserSelection = 1;
				teaCakeWorkaround = true;
				disableBitmapFonts = true;
				currentFontSize = 1;
				inputMethodAuto = 0;
			}
			break;
		case 4: // Samsung
			if (platform.startsWith("")) {
			  log("detect", "Samsung M8800 detected, defaulting to native input");
			  inputMethodUserSelection = 1;
			}
			if (modelName.endsWith("")) {
				currentFontSize = 1;
			}
			if (platform.indexOf("samsung gt-c3300k") >= 0) {
				log("detect", "Samsung C3300 Libre, disabled direct input.");
				inputMethodUserSelection = 1;
				SamsungC3300LibreWorkaround = true;
				log("detect", "Samsung C3300 Libre, disabled clock.");
				showClock = false;
				log("detect", "Samsung C3300 Libre, disabled fullscreen mode.");
				disableFullScreenMode = true;
				log("detect", "Samsung C3300 Libre, set default fontsize to large.");
				currentFontSize = 1;
			}
			inputMethodAuto = 8;
			if (phoneUASafe.indexOf("") != -1) { inputHasDelete = true; }
			break;
		case 6: // Palm
			inputMethodAuto = 13;
			inputHasDelete = true;
			break;
		case 7: // BlackBerry
			inputMethodAuto = 0;
			inputHasDelete = true;
			break;
		default:
			inputMethodAuto = 2;
			if (hasPointerEvents && platform.indexOf("emulator") == -1) {
			  inputMethodUserSelection = 1;
			}
			if (phoneUASafe.startsWith("")) {
				inputMethodUserSelection = 1;
				zteCuteWorkaround = true;
				log("detect", "ZTE Cute direct input disabled");

				simplifyNativeInput = true;
				log("detect", "ZTE Cute 'simplifyNativeInput' set to true");
			}
			if (platform.startsWith("")) {
				log("detect", "LG KC550 direct input stuff activated");
				inputMethodUserSelection = 0;
				inputHasDelete = true;
				break;
			}
			if (manufacturer == 8 && platform.startsWith("")) {
				break;
			}
			if (platform.indexOf("motoq") >= 0) {
				log("detect", "Motorola Q direct input stuff activated");
				inputHasDelete = false;
				inputMethodAuto = 10;
				inputMethodUserSelection = 1;
				useNativeKeyRepeats = true;
				break;
			}
			if (platform.indexOf("palm treo 700w") >= 0) {
				log("detect", "Palm 700w direct input stuff activated");
				inputHasDelete = true;
				inputMethodAuto = 10;
				useNativeKeyRepeats = true;
				break;
			}
			if (isJBlend ||
			    platform.equals("jbed-fastdac") || platform.indexOf("windows") >= 0 || platform.indexOf("intent") >= 0 || (platform.equals("jbed") && (displayHeight > 128 && displayWidth > 128))) {
				log("detect", "Most likley detected a smartphone, defaulting to native input");
				inputMethodUserSelection = 1;
			}
			else {
				log("detect", "Probably not a smartphone");
			}
			break;
	}
	if (classExists("com.sprintpcs.util.System") && inputMethodAuto == 2) {
		log("detect", "Using Sprint direct input options");
		inputMethodAuto = 9;
		inputHasDelete = true;
	}
	// Vendor specific workarounds
	if (manufacturer == 0) { // Nokia
		if (displayWidth < 176) {
			staticHeap = true;
			log("detect", "'staticHeap' activated.");
		}
		if (displayWidth == 176) {
			useScaledFaviconCache = true;
			log("detect", "'useScaledFaviconCache' activated.");
			inputHasDelete = true;

			maxChunks = 150;
			log("detect", "'maxChunks' set to " + maxChunks + ".");
		}
		if (displayWidth == 240 && displayHeight == 248 && configurationMatch) {
			disableNativeJPEG = true;
			log("detect", "'disableNativeJPEG' activated.");
		}
		if (platform.indexOf("3220") >= 0) {
			disableBitmapFonts = true;
			log("detect", "'disableBitmapFonts' activated.");
		}
		if ((platform.startsWith("") && compareFirmwareVersion(platform, "") <= 0) ||
		    (platform.startsWith("") && compareFirmwareVersion(platform, "/04.60") <= 0) ||
		    (platform.startsWith("") && compareFirmwareVersion(platform, "") <= 0) ||
		    (platform.startsWith("") && compareFirmwareVersion(platform, "") <= 0)) {
			nokiaS60SoftkeySMSWorkaround = true;
			log("detect", "'nokiaS60SoftkeySMSWorkaround' activated.");
		}
		if (platform.startsWith("nokia3230/")) {
			fullScreenFormWorkaround = true;
			log("detect", "'fullScreenFormWorkaround' activated.");
		}
		if (platform.startsWith("nokia6260/")) {
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.startsWith("nokia6280/")) {
			log("detect", "'longSmoothScroll' activated.");
			longSmoothScroll = true;
		}
		if (platform.startsWith("nokia6600/")) {
			fullScreenFormWorkaround = true;
			log("detect", "'fullScreenFormWorkaround' activated.");
			openURLBoxWorkaround = true;
			log("detect", "'openURLBoxWorkaround' activated.");
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.startsWith("nokia6620/")) {
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.startsWith("nokia6630/")) {
			log("detect", "'textBoxCounterWorkaround' activated.");
			textBoxCounterWorkaround = true;
			log("detect", "'longSmoothScroll' activated.");
			longSmoothScroll = true;
			if (compareFirmwareVersion(platform, "/6.03.40") < 0) {
				log("detect", "'hasFileConnection' deactivated.");
				hasFileConnection = false;
			}
		}
		if (platform.startsWith("nokia6670/")) {
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.startsWith("nokia6680/")) {
			log("detect", "'shouldExitWorkaround' activated.");
			shouldExitWorkaround = true;
		}
		if (platform.startsWith("nokia7610/")) {
			fullScreenFormWorkaround = true;
			log("detect", "'fullScreenFormWorkaround' activated.");
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.startsWith("nokia7710/")) {
			fullScreenFormWorkaround = true;
			log("detect", "'fullScreenFormWorkaround' activated.");
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.startsWith("nokia9300/") || platform.startsWith("")) {
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
			nokiaCommuicatorSoftkeysWorkaround = true;
			log("detect", "'nokiaCommuicatorSoftkeysWorkaround' activated.");
		}
		if (platform.startsWith("nokia9500/")) {
			nokiaSymbian7RGBWorkaround = true;
			log("detect", "'nokiaSymbian7RGBWorkaround' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
			nokiaCommuicatorSoftkeysWorkaround = true;
			log("detect", "'nokiaCommuicatorSoftkeysWorkaround' activated.");
		}
		if (platform.startsWith("")) {
			nokiaCommuicatorSoftkeysWorkaround = true;
			log("detect", "'nokiaCommuicatorSoftkeysWorkaround' activated.");
		}
		if (platform.startsWith("") ||
		    platform.startsWith("nokian82/") ||
		    platform.startsWith("") ||
		    platform.startsWith("nokian79-1/")) {
			log("detect", "Nokia E66 style autorotation workarounds activated");
			nokiaE66AutoRotation = true;
			disableRotation = true;
		}
		if (platform.startsWith("nokian72/") ||
		    platform.startsWith("nokian70/") ||
		    platform.startsWith("nokian70-1/")) {
			log("detect", "'nokiaPasswordInputWorkaround' activated.");
			nokiaPasswordInputWorkaround = true;
		}
		qwertyKeyIn = "";
		qwertyKeyOut = "";
		log("detect", "Nokia QWERTY numpad remapping activated");
	}
	else if (manufacturer == 3) { // Sony Ericsson
		if (displayWidth <= 176) {
			staticHeap = true;
			log("detect", "'staticHeap' activated.");
		}
		if (platform.indexOf("") >= 0 ||
		    platform.indexOf("") >= 0 ||
		    platform.indexOf("") >= 0) {
			uiq3IgnoreExtraBackWorkaround = true;
			log("detect", "'uiq3IgnoreExtraBackWorkaround' activated.");
			if (platform.indexOf("") < 0) {
				commandTypeCancelWorkaround = true;
			}
		}
		if (platform.indexOf("") >= 0) {
			fullScreenP910Workaround = true;
			log("detect", "'fullScreenP910Workaround' activated.");
			sonyEricssonSymbian7Workarounds = true;
			log("detect", "'sonyEricssonSymbian7Workarounds' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (platform.indexOf("symbian") >= 0) {
			sonyEricssonSymbian7Workarounds = true;
			log("detect", "'sonyEricssonSymbian7Workarounds' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (classExists("javax.wireless.messaging.MultipartMessage") &&
		    !classExists("javax.microedition.amms.GlobalManager")) {
			textBoxSizeLimit = 2475;
			log("detect", "'textBoxSizeLimit' set to " + textBoxSizeLimit + ".");
		}
		if (platform.startsWith("sonyericssonp1") ||
		    platform.startsWith("sonyericssonm600")) {
			qwertyKeyIn = "";
			qwertyKeyOut = "";
			log("detect", "SE HalfQwerty key remapping activated.");
		}
		if (displayWidth <= 176) {
			sonyEricssonRGBNoiseWorkaround = true;
			log("detect", "SonyEricsson RGB noise workaround activated.");
			// Draw a half transparent black pixel over black and check
			// how much noise the blending leaves in the result
			Image im = Image.createImage(1, 1);
			Graphics g = im.getGraphics();
			g.setColor(0x000000);
			g.fillRect(0, 0, 1, 1);
			int[] rgb = new int[1];
			rgb[0] = 0xffffffff;
			Image ck = Image.createRGBImage(rgb, 1, 1, false);
			rgb[0] = 0x80000000;
			ck = Image.createRGBImage(rgb, 1, 1, true);
			g.drawImage(ck, 0, 0, Graphics.TOP | Graphics.LEFT);
			im.getRGB(rgb, 0, 1, 0, 0, 1, 1);
			int mask = 0xff;
			if ((rgb[0] & mask) > 16) {
				haveAlphaBlending = false;
				haveGoodAlphaBlending = false;
				log("detect", "Incorrect alpha blending detected (SE, " + (rgb[0] & mask));
				log("detect", "'haveAlphaBlending' & 'haveGoodAlphaBlending' set to false");
			}
		}
	}
	else if (manufacturer == 1) { // Motorola
		hasFileConnection = hasFileConnection &&
		  readPermission != 0 && writePermission != 0;
		keyUpDownEventsSwapWorkaround = true;
		log("detect", "'keyUpDownEventsSwapWorkaround' activated.");
		textBoxSizeLimit = 1024;
		log("detect", "'textBoxSizeLimit' set to " + textBoxSizeLimit + ".");
		minRecordSize = 290;
		log("detect", "'minRecordSize' set to " + minRecordSize + ".");
		if (displayWidth <= 176) {
			restrictiveRMSUsage = true;
			log("detect", "'restrictiveRMSUsage' activated.");
		}
		if (displayWidth >= 240) {
			squareSpriteWorkaround = true;
			log("detect", "'squareSpriteWorkaround' activated");
		}
		if (platform.indexOf("symbian") >= 0) {
			sonyEricssonSymbian7Workarounds = true;
			log("detect", "'sonyEricssonSymbian7Workarounds' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		if (isJBlend) {
			log("detect", "JBlend JVM (Windows Mobile?) detected (Motorola Q?)");
			haveAlphaBlending = false;
			log("detect", "Forcing 'haveAlphaBlending' to false.");
			haveGoodAlphaBlending = false;
			log("detect", "Forcing 'haveGoodAlphaBlending' to false.");
			use8BitCursors = false;
			log("detect", "Forcing 'use8BitCursors' to false.");
			qwertyKeyIn = "";
			qwertyKeyOut = "";
			log("detect", "MotoQ QWERTY numpad remapping activated");
		}
		if (classExists("com.mot.iden.multimedia.Lighting")) { // iDEN
			altFreeMemoryDetectionWorkaround = true;
			log("detect", "'altFreeMemoryDetectionWorkaround' activated.");
			restrictiveDecodedImageCaching = true;
			log("detect", "'restrictiveDecodedImageCaching' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
			disableRefinedScale = true;
			log("detect", "'disableRefinedScale' activated.");
			disableAsyncImageDecoder = true;
			log("detect", "'disableAsyncImageDecoder' activated.");
			disableBoldFont = true;
			log("detect", "'disableBoldFont' activated.");
			useBasicUIControls = true;
			log("detect", "'useBasicUIControls' activated.");
			iDENgetRGBWorkaround = true;
			log("detect", "'iDENgetRGBWorkaround' activated.");
			haveGoodAlphaBlending = false;
			log("detect", "'haveGoodAlphaBlending' disabled.");
		}
	}
	else if (manufacturer == 4) { // Samsung
		if (modelName.endsWith("")) {
			hasPointerEvents = false;
			hasPointerMotionEvents = false;
			log("detect", "SGH-GT-B2700 touchscreen workaround activated.");
		}
		if (modelName.startsWith("")) {
			hasPointerEvents = false;
			hasPointerMotionEvents = false;
			log("detect", "Samsung SGH-G400 touchscreen workaround activated.");
		}
		if (platform.startsWith("")) {
			hasPointerEvents = false;
			hasPointerMotionEvents = false;
			log("detect", "Samsung GT-S7220 touchscreen workaround activated.");
		}
		if (platform.startsWith("")) {
			hasPointerEvents = false;
			hasPointerMotionEvents = false;
			log("detect", "Samsung GT-S7350 touchscreen workaround activated.");
		}
		if (platform.equals("") && numAlphaLevels == 2 && configurationMatch && displayWidth == 240 && displayHeight == 286 && numColors == 65536) {
			drawCharsWorkaround = true;
			log("detect", "'drawCharsWorkaround' activated.");
			textBoxSizeLimit = 256;
			log("detect", "'textBoxSizeLimit' set to " + textBoxSizeLimit + ".");
		}
		if (displayWidth == 240 && displayHeight == 279 && numColors == 65536 && numAlphaLevels == 256 && configurationMatch) {
			samsungDrawFrameWorkaround = true;
			log("detect", "'samsungDrawFrameWorkaround' activated.");
		}
		if (displayWidth <= 176 && numAlphaLevels == 2) {
			samsungDNSKickstart = true;
			log("detect", "'samsungDNSKickstart' activated.");
		}
		samsungFillRectWorkaround = true;
		log("detect", "'samsungFillRectWorkaround' activated.");
		if (displayWidth == 320 && displayHeight == 186 && numColors == 65536 && numAlphaLevels == 65536) {
			disableSockets = true;
			log("detect", "'disableSockets' activated.");
		}
		restrictiveDecodedImageCaching = true;
		log("detect", "'restrictiveDecodedImageCaching' activated.");
		problematicRow = displayHeight;
		log("detect", "'problemeticRow' set to " + problematicRow + ".");
		if ((displayWidth == 128 && displayHeight == 144) ||
		    (displayWidth == 176 && displayHeight == 204) ||
		    (displayWidth == 220 && displayHeight == 160)
		   ) {
			altFreeMemoryDetectionWorkaround = true;
			log("detect", "'altFreeMemoryDetectionWorkaround' activated.");
		}
		squareSpriteWorkaround = true;
		log("detect", "'squareSpriteWorkaround' activated");
		if (platform.startsWith("")) {
			landscapeSoftkeysOnTouchscreen = true;
			log("detect", "'landscapeSoftkeysOnTouchscreen' enabled");
		}
		if (platform.startsWith("") ||
		    platform.startsWith("samsung-s3500") ||
		    phoneUASafe.indexOf("") != -1 ||
		    phoneUASafe.indexOf("") != -1) {
			hasFileConnection = false;
			log("detect", "'hasFileConnection' deactivated");
		}
		if (phoneUASafe.indexOf("") != -1 ||
		    phoneUASafe.indexOf("") != -1 ||
		    phoneUASafe.indexOf("") != -1 ||
		    phoneUASafe.indexOf("") != -1 ||
		    phoneUASafe.indexOf("") != -1 ||
		    phoneUASafe.indexOf("spha800") != -1 ||
		    phoneUASafe.indexOf("spha900") != -1) {
			useNativeKeyRepeats = true;
			log("detect", "'useNativeKeyRepeats' activated.");
		}
		if (phoneUASafe.indexOf("") != -1) {
			forceBitmapFont = true;
			log("detect", "'forceBitmapFont' activated.");
			if (disableBitmapFonts == false) {
				currentFontSize = 3;
				log("detect", "Bitmap font not disabled, font set to small.");
			}
			defaultToEnglish = true;
			log("detect", "'defaultToEnglish' Activated.");
		}
		if (platform.startsWith("")) {
			disableMkdir = true;
			log("detect", "'disableMkdir' activated");
			textBoxSizeLimit = 1024;
		}
	}
	if (platform.indexOf("") < 0 &&
	    platform.indexOf("") < 0) {
		if (manufacturer == 2) { // Siemens
			siemensRMSWorkaround = true;
			log("detect", "'siemensRMSWorkaround' activated.");
			disableAsyncImageDecoder = true;
			log("detect", "'disableAsyncImageDecoder' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
			useNativeKeyRepeats = true;
			log("detect", "'useNativeKeyRepeats' activated.");
			manualDoubleBuffering = true;
			log("detect", "'manualDoubleBuffering' activated.");
			if (displayWidth < 176) {
				staticHeap = true;
				log("detect", "'staticHeap' activated.");
			}
			if (platform.indexOf("") >= 0) {
				fullRepaintWorkaround = true;
				log("detect", "'fullRepaintWorkaround' activated.");
			}
			if (platform.indexOf("") >= 0 ||
			    platform.indexOf("") >= 0) {
				setCurrentWorkaround = true;
				log("detect", "'setCurrentWorkaround' activated.");
			}
			if (platform.indexOf("") >= 0 ||
			    platform.indexOf("") >= 0 ||
			    platform.indexOf("") >= 0 ||
			    platform.indexOf("") >= 0) {
				disableRotation = true;
				log("detect", "'disableRotation' activated");
			}
		}
	}
	else {
		disableNativeJPEG = true;
		log("detect", "'disableNativeJPEG' activated.");
		manufacturer = 2;
		log("detect", "Manufacturer set to siemens (SXG75 & EF81).");
	}
	if (manufacturer == 8 && platform.startsWith("")) {
		keyUpDownEventsSwapWorkaround = true;
		log("detect", "'keyUpDownEventsSwapWorkaround' activated.");
		nativeBarCommandsWorkaround = true;
		log("detect", "'nativeBarCommandsWorkaround' activated.");
	}
	if (manufacturer == 6) { // Palm
		useNativeKeyRepeats = true;
		log("detect", "'useNativeKeyRepeats' activated.");
		disableConnectorOpenTimeouts = true;
		log("detect", "'disableConnectorOpenTimeouts' activated.");
		repaintDeadlockWorkaround = true;
		log("detect", "'repaintDeadlockWorkaround' activated.");
		contextMenuDelay = 2000;
		disableSockets = true;
		log("detect", "'disableSockets' activated.");
		disableRotation = true;
		log("detect", "'disableRotation' activated.");
		restrictiveRMSUsage = true;
		log("detect", "'restrictiveRMSUsage' activated.");
		flushPayloadHTTP = true;
		log("detect", "'flushPayloadHTTP' activated.");
		disableBitmapFonts = true;
		log("detect", "'disableBitmapFonts' activated.");
		maxChunks = 79;
		log("detect", "'maxChunks' set to " + maxChunks + ".");
		if (!((Canvas) Browser.app).isDoubleBuffered()) {
			manualDoubleBuffering = true;
			log("detect", "'manualDoubleBuffering' activated.");
		}
		haveAlphaBlending = false;
		log("detect", "'haveAlphaBlending' deactivated.");
		haveGoodAlphaBlending = false;
		log("detect", "'haveGoodAlphaBlending' deactivated.");
	}
	if (manufacturer == 7) { // BlackBerry
		manualDoubleBuffering = true;
		log("detect", "Manual double buffering enabled for BlackBerry");
		qwertyKeyIn = "";
		qwertyKeyOut = "";
		log("detect", "BlackBerry QWERTY numpad remapping activated");
		blackBerryWorkarounds = true;
		log("detect", "'blackBerryWorkarounds' activated.");
		nativeBarCommandsWorkaround = true;
		log("detect", "'nativeBarCommandsWorkaround' activated");
		repaintDeadlockWorkaround = true;
		log("detect", "'repaintDeadlockWorkaround' activated.");
		disableRotation = true;
		log("detect", "'disableRotation' activated");
		noRepeatableWMAFeatureDetect = 1;
		log("detect", "'doNotDetectWMA' activated.");
	}
	if (manufacturer == -1) { // Unknown vendor
		if (platform.startsWith("") ||
		    platform.startsWith("") ||
		    platform.startsWith("")) {
			nativeBarCommandsWorkaround = true;
		}
		if (zteCuteWorkaround) {
			disableBitmapFonts = true;
			currentFontSize = 1;
			log("detect", "ZTE Cute 'currentFontSize' set to 1 (Large)");
		}
		if (platform.startsWith("windows ce")) {
			disableNativeJPEG = true;
			log("detect", "'disableNativeJPEG' activated.");
			if (((Canvas) Browser.app).hasPointerEvents() == false || platform.indexOf("palm treo 700w") >= 0) {
				nativeBarCommandsWorkaround = true;
				log("detect", "'nativeBarCommandsWorkaround' activated.");
			}
			disableConnectorOpenTimeouts = true;
			log("detect", "'disableConnectorOpenTimeouts' activated.");
		}
		if (isJBlend) {
			log("detect", "JBlend JVM (Windows Mobile?) detected.");
			keyUpDownEventsSwapWorkaround = true;
			log("detect", "'keyUpDownEventsSwapWorkaround' activated");
			// Trigger testing for Samsung bold font bug
			if ((platform.equals("") && displayWidth == 320 && displayHeight == 186) ||
			    (displayWidth == 240 && displayHeight == 268) ||
			    (displayWidth == 320 && displayHeight == 250)) {
				log("detect", "Possibly a Samsung SGH-i607, i710 or i780 detected, bold font width check...");
				Font normalF = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				Font boldFS = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
				Font boldFL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
				if (boldFS.stringWidth(getString(7)) <= normalF.stringWidth(getString(7))) {
					if (boldFS.stringWidth(getString(7)) <= boldFL.stringWidth(getString(7))) {
						brokenCharWidthWorkaround = true;
						log("detect", "'brokenCharWidthWorkaround' activated");
						// -1 marks a not yet measured width
						charWidths = new byte[6][256 * 8];
						for (int i = 0; i < 6; i++) { for (int j = 0; j < 256 * 8; j++) { charWidths[i][j] = -1; } }
					} else {
						disableBoldFont = true;
						log("detect", "'disableBoldFont' activated " + getString(7));
					}
				}
			}
		}
		else if (platform.equals("")) {
			disableNativeJPEG = true;
			log("detect", "'disableNativeJPEG' activated.");
			if (displayWidth == 128 && displayHeight == 129) {
				eatFirstCommandWorkaround = true;
				log("detect", "'eatFirstCommandWorkaround' activated.");
			}
		}
		if (platform.equals("jbed")) {
			imageOffsetWorkaround = true;
			log("detect", "'imageOffsetWorkaround' activated.");
			connectionRetryWorkaround = true;
			log("detect", "'connectionRetryWorkaround' activated.");
			if (displayWidth == 128 && (displayHeight == 110 || displayHeight == 142)) {
				eatFirstCommandWorkaround = true;
				log("detect", "'eatFirstCommandWorkaround' activated.");
			}
			if (phoneUASafe.startsWith("semc-venus")) {
				currentFontSize = 1;
				log("detect", "'currentFontSize' set to 1.");
				reloadOnSizeChanged = true;
				log("detect", "'reloadOnSizeChanged' set to true");
			}
		}
		if (platform.equals("jbed-fastdac")) {
			nativeBarCommandsWorkaround = true;
			log("detect", "'nativeBarCommandsWorkaround' activated.");

			disableNativeJPEG = true;
			log("detect", "'disableNativeJPEG' activated.");

			textBoxSizeLimit = 260;
			log("detect", "'textBoxSizeLimit' set to " + textBoxSizeLimit + ".");
		}
		if (platform.equals("intent jte")) {
			if (((Canvas) Browser.app).hasPointerEvents() == false) {
				nativeBarCommandsWorkaround = true;
				log("detect", "'nativeBarCommandsWorkaround' activated.");
			}

			intentJTEWorkarounds = true;
			log("detect", "'intentJTEWorkarounds' activated");
		}
		if (platform.equals("jbed-fastbcc") && displayWidth == 240 && displayHeight == 325 &&
		    numColors == 65536 && numAlphaLevels == 256 && configurationMatch) {
			currentFontSize = 2;
			log("detect", "'currentFontSize' set to 2.");
			hasPointerEvents = true;
			log("detect", "'hasPointerEvents' overridden (true).");
			hasPointerMotionEvents = true;
			log("detect", "'hasPointerMotionEvents' overridden (true).");
		}

		if (phoneUASafe.indexOf("") >= 0) {
			log("detect", "LGK280 - squareSpriteWorkAround deactivated.");
			squareSpriteWorkaround = false;
		} else {
			squareSpriteWorkaround = true;
			log("detect", "'squareSpriteWorkaround' activated");
		}
		if (platform.startsWith("maui") ||
		    platform.startsWith("")) {
		      disableRotation = true;
		      log("detect", "'disableRotation' activated");
		}

		if (platform.startsWith("")) {
			landscapeSoftkeysOnTouchscreen = true;
			log("detect", "'landscapeSoftkeysOnTouchscreen' enabled");
		}
		if (platform.startsWith("")) {
			log("detect", "'hasPointer(Motion)Events' set to false");
			hasPointerEvents = false;
			hasPointerMotionEvents = false;
		}

		if (platform.startsWith("htc touch diamond p3700") ||
		    platform.startsWith("") ||
		    platform.startsWith("")) {
			currentFontSize = 2;
			log("detect", "'currentFontSize' set to 2");
		}
		if (platform.startsWith("")) {
			reloadOnSizeChanged = true;
			log("detect", "'reloadOnSizeChanged' set to true");

			useNativeInputInLandscape = true;
			log("detect", "'useNativeInputInLandscape' set to true");

			disableRotation = true;
			log("detect", "'disableRotation' set to true");
		}
		if (platform.startsWith("")) {
			reloadOnSizeChanged = true;
			log("detect", "'reloadOnSizeChanged' set to true");
		}
		if (platform.startsWith("amoi8512")) {
			amoiStarWorkaround = true;
		}
		if (platform.startsWith("") ||
		    platform.startsWith("") ||
		    platform.startsWith("")) {
			disableNativeJPEG = true;
			log("detect", "'disableNativeJPEG' activated.");
			currentFontSize = 1;
			log("detect", "'currentFontSize' set to " + currentFontSize);
			inputHasDelete = true;
			log("detect", "'inputHasDelete' activated");
		}
	}

	// Sprint phones
	if (classExists("com.sprintpcs.util.System") ||
	   (profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0)) {
		log("detect", "Sprint phone detected.");

		if (platform.endsWith("") ||
		    platform.endsWith("")) {
			inputMethodAuto = 0;
			disableNativeJPEG = true;
			log("detect", "Native JPEG disabled");
			repaintDeadlockWorkaround = true;
			log("detect", "'repaintDeadlockWorkaround' activated.");
		}
		connectionRetryWorkaround = true;
		log("detect", "'connectionRetryWorkaround' activated.");

		noRepeatableWMAFeatureDetect = 1;
		log("detect", "'doNotDetectWMA' activated.");

		noRepeatableSnapshotDetect = 1;
		log("detect", "'doNotDetectSnapshot' activated.");

		if (manufacturer == -1) {
			if (displayWidth == 176 && (displayHeight == 177 || displayHeight == 182) ||
			    displayWidth == 128 && displayHeight == 136) {
				keyUpDownEventsSwapWorkaround = true;
				log("detect", "'keyUpDownEventsSwapWorkaround' activated.");
			}

			if (displayWidth == 176 && displayHeight == 185 &&
			    numColors == 65536 && numAlphaLevels == 256) {
				use8BitCursors = false;
				log("detect", "Forcing 'use8BitCursors' to false.");
			}

			if (((Canvas) Browser.app).hasRepeatEvents() && numAlphaLevels == 256) {
				useNativeKeyRepeats = true;
				log("detect", "'useNativeKeyRepeats' activated.");
			}
		}
	}

	if (noRepeatableWMAFeatureDetect == 0) {
		supportsWMA = classExists("javax.wireless.messaging.MessageConnection")
		        && classExists("javax.wireless.messaging.TextMessage");
		if (supportsWMA) {
			log("detect", "WMA detected.");
		} else {
			log("detect", "WMA not detected.");
		}
	}

	// Rotation test: paint a rotated sprite twice and check that the
	// bottom right pixel stays black
	if (phoneUASafe.indexOf("spha900") == -1 && phoneUASafe.indexOf("spha920") == -1) {
		Image limg = Image.createImage(10, 20);
		Graphics lg = limg.getGraphics();
		Image i1 = Image.createImage(10, 10);
		Sprite si1 = new Sprite(i1);
		Graphics ig = i1.getGraphics();
		si1.setTransform(Sprite.TRANS_ROT90);
		ig.setColor(0x000000);
		ig.fillRect(0, 0, 5, 5);
		si1.setPosition(0, 0);
		si1.paint(lg);
		ig.setColor(0xFFFFFF);
		ig.fillRect(0, 0, 10, 10);
		ig.setColor(0x000000);
		ig.fillRect(5, 0, 5, 5);
		si1.setPosition(0, 10);
		si1.paint(lg);
		int[] rgb = new int[1];
		limg.getRGB(rgb, 0, 1, 9, 19, 1, 1);
		if ((rgb[0] & 0xFFFFFF) != 0) {
			disableRotation = true;
			log("detect", "rotation test failed, disabling landscape mode");
		}
	} else {
		samsungA900A920LanscapeWorkaround = true;
	}
}
}
