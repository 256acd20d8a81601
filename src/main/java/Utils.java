import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Utils {
        
    /**
     * Vendor ids held in manufacturer; -1 means no vendor branch matched, and the per-vendor
     * switch and if-chains in detectManufacturerAndWorkarounds compare against these values.
     */
    static final int MANUFACTURER_UNKNOWN = -1;
    static final int MANUFACTURER_NOKIA = 0;
    static final int MANUFACTURER_MOTOROLA = 1;
    static final int MANUFACTURER_SIEMENS = 2;
    static final int MANUFACTURER_SONYERICSSON = 3;
        
    static final int MANUFACTURER_SAMSUNG = 4;
    static final int MANUFACTURER_SAGEM = 5;
    static final int MANUFACTURER_PALM = 6;
    static final int MANUFACTURER_RIM = 7;
    static final int MANUFACTURER_PANASONIC = 8;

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
	// manufacturer id, -1 while unknown
    static int manufacturer = MANUFACTURER_UNKNOWN;

/**
 * Phone User-Agent
 * (from the Operette-UA JAD property)<br>
 */
    static String phoneUA = null;

    /**
     * Bytes the heap was found to hold, set by findAvailableMemory and saved in the settings
     * record; with staticHeap set, a positive value (including one restored by readSettings) stops
     * later re-measuring.
     */
    static long availableMemory = 0;
    static long reservedMemory = 32 * 1024;
/**
 * Maximum number of cache chunks.
 */
    static int maxChunks = 256;

/**
 * Context menu activation delay (millis).
 */
    static int contextMenuDelay = 500;
    /**
     * When set, findAvailableMemory skips the allocation probe and estimates memory as
     * freeMemory() * 10 / 8, so 800000 reported bytes become 1000000.
     */
    static boolean altFreeMemoryDetectionWorkaround = false;
    /**
     * When set, findAvailableMemory measures only once: a later call returns early as soon as
     * availableMemory is positive.
     */
    static boolean staticHeap = false;

    static final int INITIAL_TEXT_BOX_SIZE = 5524;
/**
 * Some phones have arbitrary limits to the sizes of
 * their text boxes.
 */
    static int textBoxSizeLimit = 0;
    static boolean restrictiveDecodedImageCaching = false;
    /**
     * Enables the 20-slot cache in scaleAndCacheFavicon; while false, clearScaledFaviconCache
     * drops both the table and the slot keys.
     */
    static boolean useScaledFaviconCache = false;
    /**
     * When set, writeVector stores logo bytes only for the last three history records and writes a
     * zero length for the rest.
     */
    static boolean restrictiveRMSUsage = false;
    /**
     * When set, writeRMS treats the settings store like any other store (delete and rewrite)
     * unless the caller passes force.
     */
    static boolean siemensRMSWorkaround = false;

   /**
    * If false, images that are not PNG are decoded with the built-in
    * JPEG decoder instead of the platform one.
    */
    static boolean supportsJPEG = false;
    /**
     * When set, detectJPEGDecoder returns at once and supportsJPEG stays false, so decodeImage
     * sends every non-PNG image to the built-in JPEG decoder.
     */
    static boolean disableNativeJPEG = false;
    static boolean disableCustomJPEG = false;
    static boolean disableAsyncImageDecoder = false;

   /**
    * True if the bitmap fonts should be disabled.
    */
    static boolean disableBitmapFonts = false;
    static boolean forceBitmapFont = false;
    
    static boolean disableBoldFont = false;

    /**
     * Starts from the canvas report in detectManufacturerAndWorkarounds; several device branches
     * then force it to true or false.
     */
    static boolean hasPointerEvents = false;
    static boolean hasPointerMotionEvents = false;
    static boolean useBasicUIControls = false;

   /*
    * If false (or with the iDEN getRGB workaround), favicons are pre-blended
    * onto a solid background instead of keeping their alpha channel.
    */
	// whether partially transparent pixels may be drawn
    static boolean haveAlphaBlending = false;
    /**
     * Detection sets it when the display reports 16 or more alpha levels; several vendor branches
     * clear it again.
     */
    static boolean haveGoodAlphaBlending = false;
    static boolean use8BitCursors = true;

   /** Broken implementation of getRGB on some devices */
	// cut image regions with Image.createImage instead of getRGB
    static boolean iDENgetRGBWorkaround = false;    
   /** Disables scaled decoding of platform images on affected Sony Ericsson devices */
    static boolean sonyEricssonSymbian7Workarounds = false;    
    static boolean eatFirstCommandWorkaround = false;
    static boolean openURLBoxWorkaround = false;
    static boolean longSmoothScroll = false;
    static boolean nokiaPasswordInputWorkaround = false;    
   /** Disables scaled decoding of platform images on affected Nokia devices */
	// draw alpha fills with drawRGB instead of RGB images
    static boolean nokiaSymbian7RGBWorkaround = false;
    
	// create a dummy opaque RGB image before each alpha overlay image
    static boolean sonyEricssonRGBNoiseWorkaround = false;    

    static boolean fullScreenFormWorkaround = false;
    static boolean textBoxCounterWorkaround = false;
    static boolean chooserWorkaround = false;
    static boolean fullRepaintWorkaround = false;
    /**
     * -2 until one vendor branch sets it to the display height.
     */
    static int problematicRow = -2;
    static int extraHorzLineLength = 0;
	// fill rectangles only inside an explicitly set clip
    static boolean samsungFillRectWorkaround = false;
    static boolean samsungDrawFrameWorkaround = false;
   /**
    * Draw text with drawString() instead of drawChars().
    */
    static boolean drawCharsWorkaround = false;
   /**
    * Copy image data to a zero offset before decoding, for devices
    * that cannot decode from an offset inside the source array.
    */
    static boolean imageOffsetWorkaround = false;
    static boolean fullScreenP910Workaround = false;
    static boolean manualDoubleBuffering = false;
    static boolean fullScreenMode = false;
    static boolean hasEditedText = false;
    /**
     * writeSettings stores it as false whenever the flag set in place of the rotation test (for
     * the two skipped handset ids) is on.
     */
    static boolean landscapeMode = false;
    static boolean squareSpriteWorkaround = false;
    static boolean landscapeSoftkeys = false;
    static boolean nokiaCommuicatorSoftkeysWorkaround = false;
    static boolean landscapeSoftkeysOnTouchscreen = false;
    static boolean nokiaE66AutoRotation = false;

    static boolean repaintDeadlockWorkaround = false;
    static boolean setCurrentWorkaround = false;
    static int initialKeyRepeatDelay = 400;
    static int keyRepeatAccellerationDelay = 1000;
    static boolean useNativeKeyRepeats = false;
    static boolean noDpadWorkaround = false;
/**
 * Keys that are remapped on QWERTY keyboards.
 */
    static String qwertyKeyIn = null;
/**
 * The characters that the qwertyKeyIn keys are mapped to.
 */
    static String qwertyKeyOut = null;
    /**
     * Default text-entry mode, picked per vendor by the switch in detectManufacturerAndWorkarounds
     * and starting at the generic multitap value.
     */
    static int inputMethodAuto = Window.INPUT_MULTITAP_GENERIC;
    /**
     * Saved in settings; detection sets it to 1 for many touch and smartphone devices, and
     * readSettings later overwrites it with the stored choice.
     */
    static int inputMethodUserSelection = 0;
    static boolean inputHasDelete = false;
    static boolean keyUpDownEventsSwapWorkaround = false;
    static boolean uiq3IgnoreExtraBackWorkaround = false;
    static boolean commandTypeCancelWorkaround = false;
    static boolean sagemSoftKeySwapWorkaround = false;
    static boolean nokiaS60SoftkeySMSWorkaround = false;
    
/**
 * JSR-75 filesystem availability
 */
    static boolean hasFileConnection = false;
    static boolean disableMkdir = false;
// JSR-75 permissions as returned by MIDlet.checkPermission()
    static int readPermission = -1;
    /**
     * Both permissions stay -1 until detection fills them from MIDlet.checkPermission, which gives
     * 1 for allowed, 0 for denied and -1 for unknown; showFileDetails tests readPermission == 1.
     */
    static int writePermission = -1;
    

    static boolean flushPayloadHTTP = false;
    static boolean supportsWMA = false;
    static boolean shouldExitWorkaround = false;

    static boolean disableSockets = false;
    static boolean connectionRetryWorkaround = false;
    static boolean disableConnectorOpenTimeouts = false;
    static boolean samsungDNSKickstart = false;

    static boolean blackBerryWorkarounds = false;
    static boolean nativeBarCommandsWorkaround = false;
    static boolean intentJTEWorkarounds = false;

    /**
     * -1 until a benchmark score is stored; readSettings turns on disableRefinedScale when the
     * stored score is below ScaleScoreThreshold, so -1 or 0 against the threshold of 1 disables
     * refined scaling.
     */
    static int benchmarkScoreScale =    -1;
    static int ScaleScoreThreshold = 1;
   /**
    * Disables decoding of images at a reduced scale.
    */
    static boolean disableRefinedScale = false;
    static boolean disableImageBenchmark = false;
/**
 * Disables landscape mode.
 */
    static boolean disableRotation = false;
/**
 * Allow disabling full screen mode for some devices.
 */
    static boolean disableFullScreenMode = false;
    static boolean samsungA900A920LanscapeWorkaround = false;
    static boolean useNativeInputInLandscape = false;
    static boolean reloadOnSizeChanged = false;
    static boolean amoiStarWorkaround = false;
    static int benchmarkScoreImages =    -1;
    
    static final String normalNumpad = "1234567890*#";
    static final String halfQWERTYNumpad = "1122334455667788990*#";

    /**
     * Clock-seeded generator used for new entry UIDs, random ids of old-format bookmarks and
     * random favicon cache slots.
     */
    static java.util.Random rnd = new java.util.Random( System.currentTimeMillis() );

    static boolean askForReload = true;
    static boolean zteCuteWorkaround = false;
    static boolean SamsungC3300LibreWorkaround = false;
    static boolean teaCakeWorkaround = false;
    
    /**
     * readSettings accepts a record only when its major byte equals 9 and its minor byte equals
     * 58; an older major takes the legacy cookie-import path, so any layout change in
     * writeSettings needs these bumped.
     */
    static final int SETTINGS_VERSION_MAJOR = 9;
    static final int SETTINGS_VERSION_MINOR = 58;
    static final int HISTORY_VERSION = 1;

    /**
     * Set once the built-in bookmark list has been merged; being saved in settings, the merge in
     * readBookmarksAndSearchEngines runs only on the first start.
     */
    static boolean hasImportedBookmarks = false;
    /**
     * OR-ed in readSettings when the stored major or minor version is older;
     * readBookmarksAndSearchEngines then replaces the first search engine with the built-in one.
     */
    static boolean upgradingClient = false;
    static boolean bookmarkFsckDone = false;
    static boolean debugMode = false;

    static boolean useContentFolding = true;
    static boolean useAnimations;
    static boolean loadImages;
    static int imageQuality = 1;
    static boolean forceSSR = false;
/**
 * Currently used font size
 */
    static int currentFontSize = 0;
    static boolean supportsBidiScript;

/**
 * Shows the clock
 */
    static boolean showClock = true;
	// time correction applied by getTime
    static int hourAdjustment = 0;
    static int minuteAdjustment = 0;

    static boolean use24HourClock;
    static boolean showOverView = true;
    static boolean showPushedLinks = true;

    static boolean useExternalStartPage = false;
    static final int START_PAGE_DEFAULT = -1;
    static final int START_PAGE_ERROR = -2;
    static int currentStartDocID = START_PAGE_DEFAULT;
    static int currentSearchEngine = 0;

    static boolean everConnected = false;
    static boolean everConnectedSession = false;
    static boolean statisticsSent = false;
    static boolean everAcceptedEULA = false;

    static long sessionBytes = 0;
    static long totalBytes = 0;

    static boolean failedSaveSearch = false;

    static final byte SKIN_VERSION     = 2;
    static int currentSkinId = -1;
    /**
     * writeSettings encodes the skin format byte as 0 when built in and 2 otherwise, and
     * readSettings restores the skin flag and name only when that byte is 2.
     */
    static boolean useBuiltInSkin = true;
    static String currentSkinName = "classic";


    // Cookie values
    static final int COOKIE_HOST = 0;
    static final int COOKIE_ID = 1;
    static final int COOKIE_STATE = 2;

    /**
     * Three slots indexed by the COOKIE_ constants; a null slot reads as an empty string through
     * getCookie.
     */
    static String[] cookies = new String[3];

    static int campaignVersionNumber;
    static String campaignHeader;

    /**
     * Entries are Object[4] with text at 0, URL at 1 and optional banner bytes at 2, read and
     * written by readPushedVector and writePushedVector inside the settings record.
     */
    static Vector startPageLinks = new Vector();
    static int startPageLinksVersion = 0;

    static final byte SPL_FLAG_ENABLE =     0x01;

    static final int METADATA_TYPE_HISTORY = 0;
    static final int METADATA_TYPE_BOOKMARKS = 1;
    static final byte TYPE_BOOKMARKS = 2;
    static final byte TYPE_SEARCH_ENGINES = 3;

    static final int NUM_BOOKMARK_FIELDS = 4;
    /**
     * Bit flags kept as an Integer in entry slot 3 and tested by entryFlagExists; writeVector
     * always ORs in 0x08 for bookmark and speed-dial records so that readVector parses the
     * extended layout.
     */
    static final byte ENTRY_FLAG_STARTPAGE =    0x01;
    static final byte ENTRY_FLAG_FIXED =        0x02;
    static final byte ENTRY_FLAG_BELOW =        0x04;
    static final byte ENTRY_FLAG_EXTENDED =     0x08;
    static final byte ENTRY_FLAG_CATEGORY =     0x10;

    static final byte ENTRY_FLAG_EXTERNAL =     0x20;

    /**
     * Sync states kept as an Integer in entry slot 5, stored as their character codes, so 'a' is
     * 97 and 'S' is 83.
     */
    static final byte LINK_STATUS_LOCALLY_ADDED = 'a';
    static final byte LINK_STATUS_ADDED = 'A';
    static final byte LINK_STATUS_REMOVED = 'R';
    static final byte LINK_STATUS_MODIFIED = 'M';
    static final byte LINK_STATUS_SYNCHED = 'S';

    static Vector bookmarks = null;
/** Speed dial entries, kept in order */
    static Vector speedDials = null;
    /**
     * readBookmarksAndSearchEngines pads speedDials to this count, and writeVector stops after
     * index 8 when writing the speed-dial store.
     */
    static final int NUM_SPEEDDIALS = 9;

    static Vector operatorSpeedDials = new Vector();
    static int operatorSpeedDialsVersion = 0;

    static Vector searchEngines = null;
    static int currentCustomSearchEngine = 0;

    /**
     * Entries are Object[3] of two strings and a byte array; they are stored inside the settings
     * record, which is why writeEntries calls writeSettings for this vector.
     */
    static Vector savedPages = new Vector();
    static String pageDir = "";
    static boolean pageDirPrivate = false;
    /**
     * Built lazily by getEmptyUID as 16 bytes of 0xFF and shared by every caller.
     */
    static byte[] emptyUid = null;

    /**
     * Indices into the current locale's string table loaded by initStrings; getString gives "?"
     * for ids past the table or with no string.
     */
    static final int STR_ID_OK                      =    0;
    static final int STR_ID_CANCEL                  =    1;
    static final int STR_ID_ABOUT                   =    2;
    static final int STR_ID_STOP                    =    3;
    static final int STR_ID_BACK                    =    4;
    static final int STR_ID_RELOAD                  =    5;
    static final int STR_ID_TYPED_URLS              =    6;
    static final int STR_ID_BOOKMARKS               =    7;
    static final int STR_ID_SAVE_BOOKMARK           =    8;
    static final int STR_ID_SETTINGS                =    9;
    static final int STR_ID_EXIT                    =   10;
    static final int STR_ID_YES                     =   11;
    static final int STR_ID_NO                      =   12;
    static final int STR_ID_LOAD_IMAGES             =   13;
    static final int STR_ID_DELETE                  =   14;
    static final int STR_ID_EDIT                    =   15;
    static final int STR_ID_HISTORY                 =   16;
    static final int STR_ID_SAVE                    =   17;
    static final int STR_ID_HELP_ONLINE             =   18;
    static final int STR_ID_CLEAR                   =   19;
    static final int STR_ID_CONNECTING              =   20;
    static final int STR_ID_LOGIN                   =   21;
    static final int STR_ID_TRANSCODING             =   22;
    static final int STR_ID_LOADING                 =   23;
    static final int STR_ID_ENTER_ADDRESS_SHORTCUT  =   24;
    static final int STR_ID_USE_24H_CLOCK           =   25;
    static final int STR_ID_DELETE_BOOKMARK         =   26;
    static final int STR_ID_DELETE_BOOKMARK_P       =   27;
    static final int STR_ID_MENU                    =   28;
    static final int STR_ID_HELP_SHORTCUTS          =   29;
    static final int STR_ID_MOVE_UP                 =   30;
    static final int STR_ID_MOVE_DOWN               =   31;
    static final int STR_ID_FORWARD                 =   32;
    static final int STR_ID_SPEED_DIAL              =   33;
    static final int STR_ID_FEEDS                   =   34;
    static final int STR_ID_HELP                    =   35;
    static final int STR_ID_TOOLS                   =   36;
    static final int STR_ID_ERROR                   =   37;
    static final int STR_ID_CANNOT_READ             =   38;
    static final int STR_ID_ENTER_ADDRESS           =   39;
    static final int STR_ID_ENTER_FORM_VALUE        =   40;
    static final int STR_ID_LIST_TITLE              =   41;
    static final int STR_ID_START_PAGE_SHORTCUT     =   42;
    static final int STR_ID_SELECT                  =   43;
    static final int STR_ID_ADD                     =   44;
    static final int STR_ID_PAGE_INFO               =   45;
    static final int STR_ID_START_PAGE              =   46;
    static final int STR_ID_SEARCH                  =   47;
    static final int STR_ID_SETTINGS_NETWORK        =   48;
    static final int STR_ID_PAGE_INFO_SHORTCUT      =   49;
    static final int STR_ID_PROTOCOL                =   50;
    static final int STR_ID_CHANGE_WINDOW_SIZE      =   51;
    static final int STR_ID_NEXT_TAG                =   52;
    static final int STR_ID_NO_MEMORY               =   53;
    static final int STR_ID_SMS_WAS_SENT_REPLY      =   54;
    static final int STR_ID_SMS_WAS_NOT_SENT        =   55;
    static final int STR_ID_PAGE_INFO_GENERAL       =   56;
    static final int STR_ID_PAGE_INFO_ICON          =   57;
    static final int STR_ID_PAGE_INFO_SIZE          =   58;
    static final int STR_ID_PAGE_INFO_SECURITY      =   59;
    static final int STR_ID_PAGE_INFO_SECURE        =   60;
    static final int STR_ID_BUG_REPORT              =   61;
    static final int STR_ID_SUBMIT                  =   62;
    static final int STR_ID_ADDRESS                 =   63;
    static final int STR_ID_ADJUST_CLOCK            =   64;
    static final int STR_ID_TITLE                   =   65;
    static final int STR_ID_MORE                    =   66;
    static final int STR_ID_TRANSMITTED_SESSION     =   67;
    static final int STR_ID_TRANSMITTED_TOTAL       =   68;
    static final int STR_ID_ERR_CONNECTING          =   69;
    static final int STR_ID_MANAGE                  =   70;
    static final int STR_ID_SMS_WAS_SENT            =   71;
    static final int STR_ID_NO_TITLE                =   72;
    static final int STR_ID_FONT_SMALL              =   73;
    static final int STR_ID_FONT_MEDIUM             =   74;
    static final int STR_ID_FONT_LARGE              =   75;
    static final int STR_ID_FONT_XL                 =   76;
    static final int STR_ID_VISUAL_EFFECTS          =   77;
    static final int STR_ID_APPEARANCE              =   78;
    static final int STR_ID_FONT_SIZE               =   79;
    static final int STR_ID_DOWNLOAD_IMAGES         =   80;
    static final int STR_ID_IMAGES                  =   81;
    static final int STR_ID_THIRD_PARTIES           =   82;
    static final int STR_ID_CON_TEST_FAIL_1         =   83;
    static final int STR_ID_CON_TEST_FAIL_2         =   84;
    static final int STR_ID_RANDOM_DATA_1           =   85;
    static final int STR_ID_RANDOM_DATA_2           =   86;
    static final int STR_ID_CERT_VERIFICATION_FAILED=   87;
    static final int STR_ID_NO_SPACE_LEFT           =   88;
    static final int STR_ID_MOBILE_VIEW             =   89;
    static final int STR_ID_SYNCHRONIZE             =   90;
    static final int STR_ID_OPEN                    =   91;
    static final int STR_ID_OPEN_W_IMAGES           =   92;
    static final int STR_ID_OPEN_NO_IMAGES          =   93;
    static final int STR_ID_INFORMATION             =   94;
    static final int STR_ID_LINK                    =   95;
    static final int STR_ID_CLEAR_HISTORY           =   96;
    static final int STR_ID_CLEAR_COOKIES           =   97;
    static final int STR_ID_CLEAR_HISTORY_QUESTION  =   98;
    static final int STR_ID_CLEAR_COOKIES_QUESTION  =   99;
    static final int STR_ID_FONTS_PLEASEWAIT        =  100;
    static final int STR_ID_CLICK_HERE_TO_EDIT      =  101;
    static final int STR_ID_WEB_PAGES               =  102;
    static final int STR_ID_OPEN_IMAGE              =  103;
    static final int STR_ID_ACCEPT_CMD              =  104;
    static final int STR_ID_SAVE_BOOKMARK_SHORTCUT  =  105;
    static final int STR_ID_CURRENT_ADDRESS         =  106;
    static final int STR_ID_FULLSCREEN_MODE         =  107;
    static final int STR_ID_CREATE_SEARCH           =  108;
    static final int STR_ID_COPY                    =  109;
    static final int STR_ID_PAGE_TO_WIDE_TITLE      =  110;
    static final int STR_ID_PAGE_TO_WIDE_TEXT       =  111;
    static final int STR_ID_PAGE_TO_WIDE_QUESTION   =  112;
    static final int STR_ID_INSTALLING              =  113;
    static final int STR_ID_IMAGE_QUALITY           =  114;
    static final int STR_ID_IMAGE_QUALITY_LOW       =  115;
    static final int STR_ID_IMAGE_QUALITY_MEDIUM    =  116;
    static final int STR_ID_IMAGE_QUALITY_HIGH      =  117;
    static final int STR_ID_SHOW_OVERVIEW           =  118;
    static final int STR_ID_HOLDER                  =  119;
    static final int STR_ID_DOMAIN                  =  120;
    static final int STR_ID_ISSUER                  =  121;
    static final int STR_ID_EXPIRES                 =  122;
    static final int STR_ID_DELETE_SEARCH_ENGINE    =  123;
    static final int STR_ID_DELETE_SEARCH_ENGINE_Q  =  124;
    static final int STR_ID_CLEAR_SPEED_DIAL        =  125;
    static final int STR_ID_CLEAR_SPEED_DIAL_Q      =  126;
    static final int STR_ID_SEARCH_ENGINE_TEXT      =  127;
    static final int STR_ID_CLICK_TO_EDIT           =  128;
    static final int STR_ID_GET_TITLE               =  129;
    static final int STR_ID_EMPTY                   =  130;
    static final int STR_ID_NONE                    =  131;
    static final int STR_ID_COPY_FROM_BOOKMARKS     =  132;
    static final int STR_ID_COPY_FROM_HISTORY       =  133;
    static final int STR_ID_LOADING_APP             =  134;
    static final int STR_ID_SIGNUP                  =  135;
    static final int STR_ID_CONTINUE                =  136;
    static final int STR_ID_RETRY_LAST_ADDRESS      =  137;
    static final int STR_ID_DOWNLOAD_SKIN           =  138;
    static final int STR_ID_WARNING                 =  139;
    static final int STR_ID_TEXT_WILL_NOT_FIT       =  140;
    static final int STR_ID_FIND_IN_PAGE            =  141;
    static final int STR_ID_NEXT                    =  142;
    static final int STR_ID_SEARCH_AGAIN            =  143;
    static final int STR_ID_NO_MATCHES              =  144;
    static final int STR_ID_SAVE_PAGE               =  145;
    static final int STR_ID_SAVED_PAGES             =  146;
    static final int STR_ID_PAGE_SAVED              =  147;
    static final int STR_ID_COULD_NOT_SAVE_PAGE     =  148;
    static final int STR_ID_COULD_NOT_OPEN_PAGE     =  149;
    static final int STR_ID_DELETE_SAVED_PAGE       =  150;
    static final int STR_ID_DELETE_SAVED_PAGE_Q     =  151;
    static final int STR_ID_ERROR_OCCURRED          =  152;
    static final int STR_ID_ACCESS_DENIED           =  153;
    static final int STR_ID_CHANGE_PERMISSIONS      =  154;
    static final int STR_ID_SET_FOLDER_TEXT         =  155;
    static final int STR_ID_SET_FOLDER              =  156;
    static final int STR_ID_DISPLAY_ON_START_PAGE   =  157;
    static final int STR_ID_SEARCH_FOR              =  158;
    static final int STR_ID_INSERT_SYMBOL           =  159;
    static final int STR_ID_GO_TO                   =  160;
    static final int STR_ID_USE_COMPLETION          =  161;
    static final int STR_ID_BROWSE                  =  162;
    static final int STR_ID_CHECK_MEMCARD           =  163;
    static final int STR_ID_SAVE_IN                 =  164;
    static final int STR_ID_ERROR_FETCHING_FILE     =  165;
    static final int STR_ID_DOWNLOAD_STOPPED        =  166;
    static final int STR_ID_DOWNLOAD_COMPLETE       =  167;
    static final int STR_ID_FILEBROWSER_NOT_SIGNED  =  168;
    static final int STR_ID_FILEBROWSER_NO_PERMISSIONS =  169;
    static final int STR_ID_PRESS_HELP_FOR_MORE_INFO=  170;
    static final int STR_ID_CREATE_FOLDER           =  171;
    static final int STR_ID_UPLOADING               =  172;
    static final int STR_ID_DOWNLOADING             =  173;
    static final int STR_ID_ZOOM                    =  174;
    static final int STR_ID_LANDSCAPE_MODE          =  175;
    static final int STR_ID_TOGGLE_LANDSCAPE_MODE   =  176;
    static final int STR_ID_SIGN_OUT                =  177;
    static final int STR_ID_SYNCHRONIZE_OPERA       =  178;
    static final int STR_ID_MORE_BOOKMARKS          =  179;
    static final int STR_ID_NOTES                   =  180;
    static final int STR_ID_FILETYPE_NONE           =  182;
    static final int STR_ID_LANGUAGE                =  187;
    static final int STR_ID_RECOMMEND_TO_FRIEND     =  188;
    static final int STR_ID_OP_BLOCKED              =  189;
    static final int STR_ID_RUN_CONNECTION_TEST     =  205;
    static final int STR_ID_START_PAGE_LINKS        =  207;
    static final int STR_ID_SHARE_PAGE              =  208;

    /**
     * Same index as STR_ID_TRANSCODING, so both ids return the same text.
     */
    static final int STR_ID_PROCESSING              =   22;

/** The all suppported locales */
    static String[] locales;

/** The human-readable names for all suppported locales */
    static String[] localeNames;

    /**
     * Read from the customization resource; readCustomizations derives the packet payload offset
     * and WANTED_ENTROPY from it.
     */
    static boolean useEncryption;

  static int dynamicConfigVersion;
  static boolean newVFileReceived;
  static boolean hasModifiedBookmarks;
  /**
   * When true, readCustomizations reads and drops the six display settings of the customization
   * resource so the user's stored values stay.
   */
  static boolean hasModifiedSettings;
  static boolean hasEnteredURLs;
  static String[] proxyURLs =      { "http://gw-a.example:80/"
                                   , "http://gw-b.example:80/"
                                   , "http://gw-c.example:80/"
                                   , "http://gw-d.example:80/"
                                   , "http://gw-e.example:80/"
                                   , "http://gw-f.example:80/"
                                   };
  static boolean foundBitmapLanguage = false;
  static boolean arabicIsDisabled = false;
  /**
   * Locale codes for which initStrings, in builds whose configured locale is "eg", turns bitmap
   * fonts off; the selected locale must equal an entry exactly.
   */
  static String[] disableBitmapLanguages = {
    "am",			//Amharic
    "ar",			//Arabic
    "as",			//Assamese
    "az",			//Azerbaijani
    "bn",			//Bengali
    "bs",			//Bosnian
    "cs",			//Czech
    "el",			//Greek
    "fa",			//Persian/Farsi
    "gu",			//Gujarati
    "ha",			//Hausa
    "he",			//Hebrew
    "hi",			//Hindi
    "hr",			//Croatian
    "hu",			//Hungarian
    "hy",			//Armenian
    "ig",			//Igbo
    "ja",			//Japanese
    "ka",			//Georgian
    "kk",			//Kazakh
    "km",			//Cambodian
    "kn",			//Kannada
    "ko",			//Korean
    "ks",			//Kashmiri
    "ky",			//Kyrgyz
    "lo",			//Lao
    "lt",			//Lithuanian
    "lv",			//Latvian
    "mk",			//Macedonian
    "ml",			//Malayalam
    "mn",			//Mongolian
    "mr",			//Marathi
    "or",			//Oriya
    "pa",			//Punjabi
    "pl",			//Polish
    "ps",			//Pashto
    "ro",			//Romanian
    "si",			//Sinhala
    "sk",			//Slovak
    "sl",			//Slovenian
    "sr",			//Serbian
    "ta",			//Tamil
    "te",			//Telugu
    "tg",			//Tajik
    "th",			//Thai
    "tk",			//Turkmen
    "tr",			//Turkish
    "ur",			//Urdu
    "uz",			//Uzbek
    "vi",			//Vietnamese
    "yo",			//Yoruba
    "zh-cn",	//Chinese simplified
    "zh-hk",	//Chinese Hong Kong
    "zh-tw"   //Chinese Taiwan
  };
	/** Client locale.
	*/
/** The string code of the language used */
  static String locale = "";

/** The strings for the current locale */
  private static String[] strings = null;
/** The top-level domains for the current locale */
  public static String tlds = null;

  /**
   * Action codes carried in internal URLs of the form "o:" plus one char; encodeInternalURL and
   * decodeInternalURL convert, and -1 marks a URL that is not internal.
   */
  static final byte OPERA_NOT_INTERNAL_URL = -1;
  static final byte OPERA_DEBUG = 0;
  static final byte OPERA_CLEAR_HISTORY = 32;
  static final byte OPERA_CLEAR_COOKIES = 33;
  static final byte OPERA_WAIT_FONTINFO = 34;
  static final byte OPERA_CONNECT_ERROR = 36;
  static final byte OPERA_LINKINFO = 37;
  static final byte OPERA_TOGGLE_LANDSCAPE = 39;
  static final byte OPERA_COLLECT_ENTROPY = 40;
  static final byte OPERA_SEARCH_UP = 41;
  static final byte OPERA_SEARCH_DOWN = 42;
  static final byte OPERA_SEARCH_DELETE = 43;
  static final byte OPERA_SEARCH_ADD = 44;
  static final byte OPERA_SEARCH_EDIT = 45;
  static final byte OPERA_NO_SEARCH_RESULTS = 46;
  static final byte OPERA_CREATE_SEARCH = 47;
  static final byte OPERA_SPEED_DIAL_DELETE = 50;
  static final byte OPERA_NEXT_MATCH = 51;
  static final byte OPERA_SPEED_DIAL_EDIT = 52;
  static final byte OPERA_RETRIEVE_TITLE = 53;
  static final byte OPERA_SELECT_ENTRY = 54;
  static final byte OPERA_ZOOM_IN = 59;
  static final byte OPERA_FILEBROWSER = 60;
  static final byte OPERA_BLOCKED_BY_OPERATOR = 62;
  static final byte OPERA_SHARE_PAGE = 63;
  static final byte OPERA_START = 65;
  static final byte OPERA_MENU = 66;
  static final byte OPERA_SUBMENU_TOOLS = 67;
  static final byte OPERA_MANAGE_MENU = 68;
  static final byte OPERA_ALERT = 70;
  static final byte OPERA_SETTINGS = 73;
  static final byte OPERA_HELP = 74;
  static final byte OPERA_HELPSHORTCUTS = 76;
  static final byte OPERA_PAGEINFO = 77;
  static final byte OPERA_EXIT = 79;
  static final byte OPERA_OPENURL = 80;
  static final byte OPERA_BACK = 81;
  static final byte OPERA_FORWARD = 82;
  static final byte OPERA_RELOAD = 83;
  static final byte OPERA_HISTORY = 86;
  static final byte OPERA_RECOMMEND = 87;
  static final byte OPERA_ABOUT = 88;
  static final byte OPERA_BOOKMARK = 89;
  static final byte OPERA_BOOKMARKS = 90;
  static final byte OPERA_SPEED_DIAL = 91;
  static final byte OPERA_LOGIN = 92;
  static final byte OPERA_SUBMIT = 93;
  static final byte OPERA_COPY = 94;
  static final byte OPERA_SIGNUP = 96;
  static final byte OPERA_BOOKMARK_UP = 97;
  static final byte OPERA_BOOKMARK_DOWN = 98;
  static final byte OPERA_BOOKMARK_DELETE = 99;
  static final byte OPERA_BOOKMARK_ADD = 100;
  static final byte OPERA_BOOKMARK_EDIT = 101;
  static final byte OPERA_CLEARTOTAL = 104;
  static final byte OPERA_SUBMENU = 105;
  static final byte OPERA_SEARCH_LIST = 109;
  static final byte OPERA_STOP = 110;
  static final byte OPERA_SELECT_LIST = 112;
  static final byte OPERA_OK = 113;
  static final byte OPERA_CANCEL = 114;
  static final byte OPERA_SELECT = 115;
  static final byte OPERA_SAVE = 116;
  static final byte OPERA_ZOOM_OUT = 117;
  static final byte OPERA_OMLET = 118;
  static final byte OPERA_NEXT_TAG = 119;
  static final byte OPERA_TOGGLE_FULLSCREEN = 120;
  static final byte OPERA_YES = 121;
  static final byte OPERA_NO = 122;
  static final byte OPERA_CONTEXT = 123;
  static final byte OPERA_LINKMENU = 124;
  static final byte OPERA_PAGE_TOO_WIDE = 126;
  static final byte OPERA_FIND = 127;
  // Codes above the byte range are kept as chars
  static final char OPERA_INPUT_MENU = (char)128;
  static final char OPERA_INPUT_MENU_CANCEL = (char)129;
  static final char OPERA_INPUT_MENU_NATIVE = (char)130;
  static final char OPERA_INPUT_MENU_CLEAR = (char)131;
  static final char OPERA_INPUT_DELETE = (char)132;
  static final char OPERA_SAVE_PAGE = (char)134;
  static final char OPERA_SAVE_PAGE_DIALOG = (char)135;
  static final char OPERA_SAVED_PAGES_LIST = (char)136;
  static final char OPERA_SAVED_PAGE_UP = (char)137;
  static final char OPERA_SAVED_PAGE_DOWN = (char)138;
  static final char OPERA_SAVED_PAGE_DELETE = (char)139;
  static final char OPERA_SAVED_PAGE_FOLDER = (char)140;
  static final char OPERA_SAVED_PAGE_EDIT = (char)141;
  static final char OPERA_CONNECTION_TEST = (char)142;
  static final char OPERA_FILEBROWSER_ALERT = (char)143;
  static final char OPERA_TEXT_TRUNCATED_WARNING = (char)144;
  static final char OPERA_SPEED_DIAL_UP = (char)145;
  static final char OPERA_SPEED_DIAL_DOWN = (char)146;

  /**
   * Prefixes tested with isAction; stripAction removes everything up to and including the first
   * colon.
   */
  static final String URL_ACTION_MENU = "menu:";
  static final String URL_ACTION_DIALOG = "dialog:";
  static final String URL_ACTION_OVERLAY = "overlay:";
  static final String URL_ACTION_HISTORY = "history:";
  static final String URL_ACTION_BOOKMARK = "bookmark:";
  static final String URL_ACTION_SEARCH = "search:";
  static final String URL_ACTION_SPEED_DIAL = "speeddial:";
  static final String URL_ACTION_PLTFMREQ = "preq:";
  static final String URL_ACTION_NOT_INTERNAL = "nint:";
  static final String URL_ACTION_EXTERNAL = "ext:";
  static final String URL_ACTION_TOGGLE_IMG = "timg:";
  static final String URL_ACTION_TOGGLE_SSR = "tssr:";
  static final String URL_ACTION_OPEN_IN_PARENT = "openp:";

  static final String URL_ACTION_CWD = "cwd:";
  static final String URL_ACTION_GET = "get:";
  static final String URL_ACTION_PUT = "put:";
  static final String URL_ACTION_MKDIR = "mkdir:";
  static final String URL_ACTION_SET_INPUT = "si:";
  static final String URL_ACTION_OPEN = "open:";
  static final String URL_ACTION_SET_ROOT = "set:";
  static final String URL_ACTION_SET_ROOT_SAVE = "sets:";

  static final String PROTOCOL_HTTP   = "http://";
  static final String PROTOCOL_HTTPS  = "https://";
  static final String PROTOCOL_SOCKET = "socket://";
  static final String PROTOCOL_SSL    = "ssl://";
  static final String PROTOCOL_FILE   = "file:///";
  static final String PROTOCOL_RTSP   = "rtsp://";
  /**
   * findShortcut walks both strings, 2 × 12 = 24 prefix and symbol pairs, asking getShortcut for
   * each.
   */
  static final String SHORTCUT_PREFIXES = "#*";
  static final String SHORTCUT_KEYS = "1234567890#*";

  // Fonts
  static final int FONT_PLAIN_SMALL  = 0;
  /**
   * Even ids are plain and odd ids bold, with each size step adding 2; adjustFontSize and isBold
   * rely on that bit layout.
   */
  static final int FONT_BOLD_SMALL   = 1;
  static final int FONT_PLAIN_MEDIUM = 2;
  static final int FONT_BOLD_MEDIUM  = 3;
  static final int FONT_PLAIN_LARGE  = 4;
  static final int FONT_BOLD_LARGE   = 5;
  static final int FONT_COUNT        = 6;
  // Command fonts
  static final int FONT_PLAIN_COMMAND = 6;
  /**
   * Slots 6 and 7 of fontTopOffset and fontBottomOffset hold the command-bar offsets, which is why
   * those arrays have 8 entries.
   */
  static final int FONT_BOLD_COMMAND = 7;

  /**
   * Platform fonts indexed by ids 0 to 5; ids 6 and above go to the bitmap fonts instead.
   */
  static Font[] fonts;
  /**
   * Per-font pixel corrections measured by calculateFontHeights and added to the platform height
   * and draw positions.
   */
  final static byte[] fontTopOffset = new byte[8];
  final static byte[] fontBottomOffset = new byte[8];
  static BitmapFont bitmapRegular;
  static BitmapFont bitmapBold;
  /**
   * When set, widths come from altCharWidth's pixel measurement instead of the platform Font
   * methods.
   */
  static boolean brokenCharWidthWorkaround = false;
  // Cached character widths
  static byte[][] charWidths;
  /**
   * Highest char that altCharWidth measures and caches, matching the 256 * 8 = 2048 entries per
   * font in charWidths.
   */
  final static int MAX_ALT_CHARWIDTH_VALUE = 2047;
  static Image brokenCharWidthImg;

  // Font loading state
  static byte[] fontHeader;
  static int fontProgressMax;
  /**
   * Incremented once per character handled by calculateFontInfo for progress display;
   * updateFontHeader resets it to -1 when done.
   */
  static int fontWidthProgress = -1;
  /**
   * Output buffer shared by updateFontHeader, calculateFontInfo, writeBit and writeBits; it is set
   * to null again at the end of updateFontHeader.
   */
  static DirectByteArrayOutputStream fontStream;

  // Scaled favicon cache
  final static int SCALED_FAVICON_CACHE_SIZE = 20;
  static Hashtable scaledFaviconCache = null;
  /**
   * Parallel slot array for the favicon cache: a non-null key marks a used slot and names the
   * Hashtable key to remove when that slot is reused.
   */
  static Object[] scaledFaviconKeys = null;

  public static final int SCALE_IMAGE_NEAREST = 0;
  public static final int SCALE_IMAGE_BILINEAR = 1;

  // Clipping
  static Stack clipStack = new Stack();
  /**
   * True while lastClip* holds the clip saved by the latest pushClip that has not been popped;
   * only older clips are moved onto clipStack.
   */
  static boolean clipCached = false;
  static int lastClipX, lastClipY, lastClipWidth, lastClipHeight;

  // Alpha-rounded corners
  static Image rectAlpha;
  static Image rectAlphaCorner;
  /**
   * Colour and alpha that the cached rectAlpha tile and corner images were built for;
   * fillRectAlpha rebuilds them when either changes.
   */
  static int rectAlphaColor;
  static int rectAlphaAlpha;
  /**
   * 8 × 8 = 64 ARGB pixels, all set to the current fill colour by fillRectAlpha.
   */
  static int[] overlay = new int[64];
  static int[] sonyEricssonOverlay = null;
	// corner masks for rounded alpha rectangles drawn with drawRGB
  static int[] cornerBR;
  static int[] cornerBL;
  static int[] cornerTR;
  static int[] cornerTL;

  // Record store names
  public static final String RMS_HISTORY = "h1";
  public static final String RMS_RES = "r";
  private static final String RMS_SETTINGS = "s";
  public static final String RMS_BOOKMARKS = "b1";
  public static final String RMS_SPEED_DIAL = "sp";
  private static final String RMS_LOG = "g";
  public static final String RMS_SEARCH_ENGINES = "u";
  public static final String RMS_DYNAMIC_CONFIG = "d";
  public static final String RMS_ENTERED_URLS = "eurls";
  public static final String RMS_BLOB = "b";

  // Legacy record store for search engines
  public static final String RMS_OLD_SEARCH_ENGINES = "se";

  static final int RESOURCE_VERSION = 8;

  // Built-in resource ids
  static final int          C_RES_FONT_WIDTHS = 0;
  /**
   * Ids without bit 0x40 (values below 64) are served from the built-in blob that loadTRes
   * decompresses.
   */
  static final int            C_RES_JAY_TABLES = 1;
  static final int            C_RES_GUI_ELEMENTS = 2;
  static final int         C_RES_DEFAULT_FAVICON = 3;
  static final int        C_RES_BITMAPFONT_BOLD = 4;
  static final int     C_RES_BITMAPFONT_REGULAR = 5;
  static final int         C_RES_MINIATURE_JPEG = 6;
  static final int                C_RES_FEED_ICON = 7;
  static final int             C_RES_ZOOM_OUT_ICON = 8;
  static final int               C_RES_FOLDER_ICON = 9;
  static final int          C_RES_SPEED_DIAL_ICON  = 10;
  static final int                 C_RES_LINK_ICON = 11;
  static final int                 C_RES_NOTES_ICON = 12;

  // Downloadable resource ids
  static final int            V_RES_CONFIGURATION = 64;
  /**
   * Ids from 64 up carry bit 0x40 and are looked up in the downloaded blob first; n & 0x3F gives
   * the index slot, so 65 & 0x3F = 1.
   */
  static final int               V_RES_LANGUAGE = 65;
  static final int              V_RES_BOOKMARKS = 66;
  static final int          V_RES_SEARCH_ENGINES = 67;
  static final int                   V_RES_SKIN = 68;
  static final int                V_RES_SPLASH = 69;
  static final int            V_RES_CRES_HASH = 70;
  static final int           V_RES_POINTER_8BIT = 71;
  static final int          V_RES_CLICKER_8BIT = 72;
  static final int             V_RES_PMOVE_8BIT = 73;
  static final int             V_RES_PWAIT_8BIT = 74;
  static final int             V_RES_CWAIT_8BIT = 75;
  static final int              V_RES_ZOOM_8BIT = 76;
  static final int          V_RES_POINTER_1BIT = 77;
  static final int         V_RES_CLICKER_1BIT = 78;
  static final int             V_RES_PMOVE_1BIT = 79;
  static final int             V_RES_PWAIT_1BIT = 80;
  static final int             V_RES_CWAIT_1BIT = 81;
  static final int     V_RES_DEFAULT_FILE_ICON = 82;
  static final int V_RES_SPLASH_PROGRESSBAR = 83;
  static final int        V_RES_COBRAND_SPLASH = 84;
  static final int V_RES_ADDRESS_BAR_URLS = 87;
  static final int V_RES_SEARCH_EXTRA_ICON = 88;
  static final int V_RES_URL_FIELD_ICON = 89;
  static final int V_RES_SEARCH_FIELD_ICON = 90;
  static final int V_RES_LARGE_FEED_ICON = 91;
  static final int V_RES_MORE_BOOKMARKS_ICON = 92;
  static final int V_RES_LAST_RESOURCE = V_RES_MORE_BOOKMARKS_ICON; /* keep this up-to-date when adding new v-resources */
  static boolean isResourcesDownloaded = false;
  /**
   * Decompressed built-in blob, filled by loadTRes only after its hash matches.
   */
  private static byte[] tResData;
    /**
     * Cache for downloadable resources.
     *
     * @see Utils#getResourceData
     */
  public static byte[] vResData;
  static boolean vFileIsVerifiedValid;

	/** The wanted amount of entropy. */
  static int WANTED_ENTROPY = 160;
	/**	The number of usable bits of entropy. */
  static int entropy;
  /**
   * While true, updateEntropy repaints progress and, once WANTED_ENTROPY is reached, clears this
   * flag, saves settings and wakes threads waiting on randDigest.
   */
  static boolean collectingEntropy = false;
  /**
   * Entropy pool, also the monitor that updateEntropy notifies once enough entropy exists.
   */
  static SHA256Digest randDigest = new SHA256Digest();
  /**
   * Fed into the pool by each getRandom call, so two calls with no other input still produce
   * different output.
   */
  static int randCounter;

  /**
   * Byte order of the current EXIF block, set by parseExif from a leading "MM".
   */
  static boolean bigEndianExifdata;

  // JPEG parsing stuff
  private static final int MARKER_EOI     = 217 & 255;
  /**
   * 225 & 255 = 225 (0xE1); the end marker above is 217 (0xD9).
   */
  private static final int MARKER_APP1    = 225 & 255;

  // Sizes for Exif IFD components
  static final int[] componentSizes = { 1
                                      , 1
                                      , 2
                                      , 4
                                      , 8
                                      , 1
                                      , 1
                                      , 2
                                      , 4
                                      , 8
                                      , 4
                                      , 8
                                      };
  // JPEG Exif stuff
  public static final int IFD_THUMBOFFSET = 0x0201;
  public static final int IFD_THUMBLENGTH = 0x0202;
  public static final int IFD_THUMBTYPE   = 0x0103;
  public static final int IFD_EXIF_IFD    = 0x8769;
  /**
   * Reset to -1 at the start of getThumbnail and filled by readIFD when the matching tags appear.
   */
  private static int thumbnailOffset = -1;
  private static int thumbnailLength = -1;
  private static int thumbnailType   = -1;
    /**
     * JFIF resolution X from SOF*, after getThumbnail() is finished.
     */
  public static int JFIFwidth = -1;
    /**
     * JFIF resolution Y from SOF*, after getThumbnail() is finished.
     */
  public static int JFIFheight = -1;

    /**
     * @see Utils#readTIFFBytes
     */
  static int offset;

  // Debug log output methods
  private static final boolean LOG_ENABLED =  true;
  private static final int LOG_METHOD_STDOUT = 0;
  private static final int LOG_METHOD_INTERNAL = 1;
  private static final int LOG_METHOD_NATIVE = 2;
  private static final int LOG_METHOD_RMS = 3;
  private static final int LOG_METHOD_SOCKET = 4;
  private static final int LOG_METHOD_SERVER = 5;
  private static final int LOG_METHOD = LOG_METHOD_STDOUT;
  /**
   * Set while a log target does its own work, so log calls made meanwhile return early instead of
   * recursing.
   */
  private static boolean disableLogging = false;
  private static StringBuffer memDebugStore;

  private static DataOutputStream dosLogSocket;

  /* Performance */
  private static long startTime;
  private static long tickTockTime;

  /* Default ports for network protocols */
  private final static Hashtable networkProtocols = new Hashtable(6);
  /**
   * Default ports used by normalizeUrl; the static block at the end of the class adds zero-port
   * schemes and puts http and https again with the same ports.
   */
  static
  {
    networkProtocols.put("http",  new Integer(80));
    networkProtocols.put("https", new Integer(443));
    networkProtocols.put("ftp", new Integer(21));
    networkProtocols.put("rtsp",  new Integer(554));
  }

// Utility things

// Phone detection stuff

static boolean simplifyNativeInput; // Use this to simplify the way native inputbox is used


/**
 * Check manufacturer and its bugs etc.
 */
static void detectManufacturerAndWorkarounds() {
	// Get browser ua
	phoneUA = ((MIDlet) Browser.browser).getAppProperty("Operette-UA");

	// Lower-cased copy used by every UA substring test below; a missing property yields an empty
	// string so no indexOf call sees null.
	String phoneUASafe = phoneUA == null ? "" : phoneUA.toLowerCase();
	// Get phone name
	String platform = getSystemProperty("microedition.platform");
	// getSystemProperty also feeds each non-null value into the entropy pool.
	platform = platform == null ? "" : platform.toLowerCase();
	String modelName = getSystemProperty("device.model");
	modelName = modelName == null ? "" : modelName.toLowerCase();

	// Alpha levels decide three flags: more than 2 enables blending, 16 or more counts as good
	// blending, more than 4 allows 8-bit cursors; 8 levels, for example, gives true, false and
	// true.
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
	// A false first result is retried once with the same input.
	if (supportsBidiScript == false) {
		supportsBidiScript = detectBiDiSupport(new char[] {});
	}
	log("detect", "'supportsBidiScript': " + supportsBidiScript);
	// The FileConnection version property exists only where that optional API is present.
	hasFileConnection = System.getProperty("microedition.io.file.FileConnection.version") != null;
	log("detect", "hasFileConnection : " + hasFileConnection);

	// JSR-75 available, permission granted ?
	readPermission = ((MIDlet) Browser.browser).checkPermission("javax.microedition.io.Connector.file.read");
	// checkPermission gives 1, 0 or -1; the vendor branch below clears hasFileConnection when
	// either value is 0.
	writePermission = ((MIDlet) Browser.browser).checkPermission("javax.microedition.io.Connector.file.write");

	// Check for Sagems
	if (phoneUASafe.indexOf("sagem") >= 0) {
		// Set from the UA string; the platform branch further down may clear the soft-key flag
		// again.
		manufacturer = MANUFACTURER_SAGEM;
		log("detect", "'sagemSoftKeySwapWorkaround' activated.");
		sagemSoftKeySwapWorkaround = true;
	}

	// Rest are detectable through platform
	if (platform.startsWith("")) {
		manufacturer = 8;
	}
	// The platform checks run in this order and the first matching branch wins, so the
	// class-existence probes only run after the string tests fail.
	if (platform.startsWith("rim wireless") ||
	    platform.startsWith("blackberry")) {
		manufacturer = MANUFACTURER_RIM; // BlackBerry
	}
	else if (platform.indexOf("nokia") >= 0 ||
	    platform.equals("siemens_sx1") ||
	    platform.equals("sendo x") ||
	    platform.equals("panasonic x700")
	    ) {
		manufacturer = MANUFACTURER_NOKIA; // Nokia
	}
	else if (platform.indexOf("palm") >= 0 && !platform.startsWith("windows ce")) {
		manufacturer = MANUFACTURER_PALM; // Palm
	}
	else if (classExists("")) {
		manufacturer = MANUFACTURER_SIEMENS; // Siemens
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
		manufacturer = MANUFACTURER_MOTOROLA; // Motorola
	}
	else if (platform.indexOf("sonyericsson") >= 0
	         || platform.equals("symbian os")
	         || platform.startsWith("")
	         || ((getSystemProperty("com.sonyericsson.IMEI") != null ||
	              getSystemProperty("com.sonyericsson.imei") != null) && !platform.startsWith("sonimxp3.20"))) {
		manufacturer = MANUFACTURER_SONYERICSSON; // Sony Ericsson
	}
	else if (classExists("com.samsung.util.AudioClip") ||
	         classExists("com.samsung.util.LCDLight") ||
	         classExists("com.samsung.util.SM") ||
	         classExists("com.samsung.util.SMS") ||
	         classExists("com.samsung.util.Vibration") ||
	         modelName.startsWith(""))
	{
		manufacturer = MANUFACTURER_SAMSUNG; // Samsung
	}
	else if (platform.startsWith("sagem")) {
		// Reached only when the platform string itself starts with the vendor name and no earlier
		// branch matched; in that case the UA-based soft-key swap set above is undone.
		sagemSoftKeySwapWorkaround = false;
		manufacturer = MANUFACTURER_SAGEM; // Sagem
	}

	// Runtime probe reused later to force alpha and key-event workarounds and to guess
	// smartphones.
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

	// Screens 128 pixels wide or narrower force server-side rendering, except for one vendor.
	if (displayWidth <= 128 && manufacturer != MANUFACTURER_SONYERICSSON) {
		forceSSR = true;
	}
	// Vendor branches below set these to 1 to skip the WMA class probe near the end of the method.
	int noRepeatableWMAFeatureDetect = 0;
	int noRepeatableSnapshotDetect = 0;
	// Input method selection per vendor
	switch (manufacturer) {
		case MANUFACTURER_NOKIA: // Nokia
			inputMethodAuto = Window.INPUT_MULTITAP_NOKIA;
			if (platform.indexOf("") != -1 ||
			    platform.indexOf("") != -1 ||
			    platform.indexOf("") != -1 ||
			    platform.indexOf("") != -1 ||
			    platform.startsWith("nokia9300/")
			    || platform.startsWith("")
			    || platform.startsWith("nokia9500/")
			    ) { inputMethodAuto = Window.INPUT_QWERTY; inputHasDelete = true; }
			if (platform.startsWith("nokian") ||
			    platform.startsWith("") ||
			    System.getProperty("com.nokia.mid.countrycode") != null ||
			    platform.startsWith("nokia6124") || platform.startsWith("nokia6120") ||
			    platform.startsWith("nokia6121") || platform.startsWith("nokia5700") ||
			    platform.startsWith("nokia6110") || platform.startsWith("nokia5500")) { inputHasDelete = true; }
			if (platform.startsWith("")) { inputHasDelete = false; }
			// On touch devices the user's input choice defaults to 1.
			if (hasPointerEvents) {
				inputMethodUserSelection = 1;
			}
			break;
		case MANUFACTURER_MOTOROLA: // Motorola
			// A probe class picks a dedicated multitap mode; every other device of this vendor
			// gets the vendor mode.
			if (classExists("com.mot.iden.multimedia.Lighting")) {
				inputMethodAuto = Window.INPUT_MULTITAP_IDEN;
			} else {
			  inputMethodAuto = Window.INPUT_MULTITAP_MOTOROLA;
			}
			if (hasPointerEvents) {
				inputMethodUserSelection = 1;
			}
			break;
		case MANUFACTURER_SIEMENS: // Siemens
			inputMethodAuto = Window.INPUT_MULTITAP_SIEMENS;
			if (platform.startsWith("")) {
				inputMethodAuto = Window.INPUT_NATIVE;
			}
			break;
		case MANUFACTURER_SONYERICSSON: // Sony Ericsson
			if (platform.indexOf("") == -1 &&
			    platform.indexOf("") == -1) { inputHasDelete = true; }
			inputMethodAuto = Window.INPUT_MULTITAP_SONYERICSSON;
			// Platforms naming Symbian get native input instead of the vendor multitap.
			if (platform.indexOf("symbian") >= 0) {
				inputMethodAuto = Window.INPUT_NATIVE;
			} else if (platform.indexOf("") >= 0) {
				inputMethodAuto = Window.INPUT_NATIVE;
			} else if (platform.indexOf("") >= 0) {
				inputMethodAuto = Window.INPUT_NATIVE;
			} else if (platform.indexOf("") >= 0 ||
				       platform.indexOf("") >= 0 ||
				       platform.indexOf("") >= 0) {
				inputMethodAuto = Window.INPUT_QWERTY;
			}
			if (platform.indexOf("") >= 0) {
				log("detect", "Sony Ericsson TeaCake workarounds enabled.");
				inputMethodUserSelection = 1;
				teaCakeWorkaround = true;
				disableBitmapFonts = true;
				currentFontSize = 1;
				inputMethodAuto = Window.INPUT_NATIVE;
			}
			break;
		case MANUFACTURER_SAMSUNG: // Samsung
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
			inputMethodAuto = Window.INPUT_MULTITAP_SAMSUNG;
			if (phoneUASafe.indexOf("") != -1) { inputHasDelete = true; }
			break;
		case MANUFACTURER_PALM: // Palm
			inputMethodAuto = Window.INPUT_QWERTY_PALM;
			inputHasDelete = true;
			break;
		case MANUFACTURER_RIM: // BlackBerry
			inputMethodAuto = Window.INPUT_NATIVE;
			inputHasDelete = true;
			break;
		default:
			inputMethodAuto = Window.INPUT_MULTITAP_GENERIC;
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
			// Each break inside these ifs ends the default case early, so the later checks,
			// including the smartphone guess, do not run.
			if (platform.indexOf("motoq") >= 0) {
				log("detect", "Motorola Q direct input stuff activated");
				inputHasDelete = false;
				inputMethodAuto = Window.INPUT_QWERTY;
				inputMethodUserSelection = 1;
				useNativeKeyRepeats = true;
				break;
			}
			if (platform.indexOf("palm treo 700w") >= 0) {
				log("detect", "Palm 700w direct input stuff activated");
				inputHasDelete = true;
				inputMethodAuto = Window.INPUT_QWERTY;
				useNativeKeyRepeats = true;
				break;
			}
			// A runtime class, some platform names, or the bare runtime platform string on a
			// screen larger than 128 × 128 count as a smartphone and default the input choice to
			// 1.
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
	// Only devices still on generic multitap switch to this carrier's mode when its class exists.
	if (classExists("com.sprintpcs.util.System") && inputMethodAuto == Window.INPUT_MULTITAP_GENERIC) {
		log("detect", "Using Sprint direct input options");
		inputMethodAuto = Window.INPUT_MULTITAP_SPRINT;
		inputHasDelete = true;
	}
	// Vendor specific workarounds
	if (manufacturer == MANUFACTURER_NOKIA) { // Nokia
		// Screens narrower than 176 pixels mark the heap as static, so memory is probed only once.
		if (displayWidth < 176) {
			staticHeap = true;
			log("detect", "'staticHeap' activated.");
		}
		// Exactly 176-pixel-wide screens get the favicon cache and a 150-chunk probe limit (151 ×
		// 8192 bytes at most).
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
			// compareFirmwareVersion compares the text from the first '/' lexicographically, so
			// "/6.03.39" against "/6.03.40" is negative and file access is switched off for that
			// older firmware.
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
	else if (manufacturer == MANUFACTURER_SONYERICSSON) { // Sony Ericsson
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
		if (platform.indexOf("symbian") >= 0) {
			sonyEricssonSymbian7Workarounds = true;
			log("detect", "'sonyEricssonSymbian7Workarounds' activated.");
			disableImageBenchmark = true;
			log("detect", "'disableImageBenchmark' activated.");
		}
		// Multipart messaging present without the advanced multimedia manager limits text boxes to
		// 2475 characters.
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
			// This opaque image is built and then replaced; only the half-transparent image built
			// next is drawn.
			Image ck = Image.createRGBImage(rgb, 1, 1, false);
			rgb[0] = 0x80000000;
			ck = Image.createRGBImage(rgb, 1, 1, true);
			g.drawImage(ck, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Half-transparent black drawn over black should stay 0; a blue channel above 16 means
			// the blend added noise, so both blending flags are cleared.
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
	else if (manufacturer == MANUFACTURER_MOTOROLA) { // Motorola
		// File access stays on only when neither permission was explicitly denied (0).
		hasFileConnection = hasFileConnection &&
		  readPermission != 0 && writePermission != 0;
		keyUpDownEventsSwapWorkaround = true;
		log("detect", "'keyUpDownEventsSwapWorkaround' activated.");
		textBoxSizeLimit = 1024;
		log("detect", "'textBoxSizeLimit' set to " + textBoxSizeLimit + ".");
		// padRMSData pads every record shorter than this up to 290 bytes.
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
	else if (manufacturer == MANUFACTURER_SAMSUNG) { // Samsung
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
		// Applied to every device of this vendor: fillRect then clips to the rectangle and draws
		// its bottom line separately.
		samsungFillRectWorkaround = true;
		log("detect", "'samsungFillRectWorkaround' activated.");
		if (displayWidth == 320 && displayHeight == 186 && numColors == 65536 && numAlphaLevels == 65536) {
			disableSockets = true;
			log("detect", "'disableSockets' activated.");
		}
		restrictiveDecodedImageCaching = true;
		log("detect", "'restrictiveDecodedImageCaching' activated.");
		// Set to the display height, for example 320 on a 240 × 320 screen.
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
		if (manufacturer == MANUFACTURER_SIEMENS) { // Siemens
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
		manufacturer = MANUFACTURER_SIEMENS;
		log("detect", "Manufacturer set to siemens (SXG75 & EF81).");
	}
	if (manufacturer == 8 && platform.startsWith("")) {
		keyUpDownEventsSwapWorkaround = true;
		log("detect", "'keyUpDownEventsSwapWorkaround' activated.");
		nativeBarCommandsWorkaround = true;
		log("detect", "'nativeBarCommandsWorkaround' activated.");
	}
	if (manufacturer == MANUFACTURER_PALM) { // Palm
		useNativeKeyRepeats = true;
		log("detect", "'useNativeKeyRepeats' activated.");
		disableConnectorOpenTimeouts = true;
		log("detect", "'disableConnectorOpenTimeouts' activated.");
		repaintDeadlockWorkaround = true;
		log("detect", "'repaintDeadlockWorkaround' activated.");
		// Context menus open after 2000 ms instead of the default 500.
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
		// Limits the memory probe to 80 chunks of 8 KB, at most 655360 bytes.
		maxChunks = 79;
		log("detect", "'maxChunks' set to " + maxChunks + ".");
		// Manual double buffering only when the canvas reports it is not double buffered.
		if (!((Canvas) Browser.app).isDoubleBuffered()) {
			manualDoubleBuffering = true;
			log("detect", "'manualDoubleBuffering' activated.");
		}
		haveAlphaBlending = false;
		log("detect", "'haveAlphaBlending' deactivated.");
		haveGoodAlphaBlending = false;
		log("detect", "'haveGoodAlphaBlending' deactivated.");
	}
	if (manufacturer == MANUFACTURER_RIM) { // BlackBerry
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
		// Skips the WMA class probe near the end of the method.
		noRepeatableWMAFeatureDetect = 1;
		log("detect", "'doNotDetectWMA' activated.");
	}
	if (manufacturer == MANUFACTURER_UNKNOWN) { // Unknown vendor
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
				// Compares the width of string 7 in small plain, small bold and large bold: if
				// small bold is not wider than plain and also not wider than large bold, widths
				// are deemed unreliable and measured by pixel; if it is wider than large bold,
				// only bold is disabled; if it is wider than plain, nothing changes.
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
		// One exact display profile overrides the font size and forces pointer support on.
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
			inputMethodAuto = Window.INPUT_NATIVE;
			disableNativeJPEG = true;
			log("detect", "Native JPEG disabled");
			repaintDeadlockWorkaround = true;
			log("detect", "'repaintDeadlockWorkaround' activated.");
		}
		// Applied to every device that matches the carrier check.
		connectionRetryWorkaround = true;
		log("detect", "'connectionRetryWorkaround' activated.");

		noRepeatableWMAFeatureDetect = 1;
		log("detect", "'doNotDetectWMA' activated.");

		noRepeatableSnapshotDetect = 1;
		log("detect", "'doNotDetectSnapshot' activated.");

		if (manufacturer == MANUFACTURER_UNKNOWN) {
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

			// Native key repeats only when the canvas reports repeat events and 256 alpha levels.
			if (((Canvas) Browser.app).hasRepeatEvents() && numAlphaLevels == 256) {
				useNativeKeyRepeats = true;
				log("detect", "'useNativeKeyRepeats' activated.");
			}
		}
	}

	// WMA counts as present only when both the connection and the text message classes exist.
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
		// The sprite keeps a reference to i1, so each paint shows i1's current content rotated 90
		// degrees clockwise.
		si1.setTransform(Sprite.TRANS_ROT90);
		ig.setColor(0x000000);
		ig.fillRect(0, 0, 5, 5);
		si1.setPosition(0, 0);
		// First paint: the black top-left quadrant lands at the top-right of the upper half of
		// limg.
		si1.paint(lg);
		ig.setColor(0xFFFFFF);
		ig.fillRect(0, 0, 10, 10);
		ig.setColor(0x000000);
		ig.fillRect(5, 0, 5, 5);
		si1.setPosition(0, 10);
		// Second paint: the black top-right quadrant lands at the bottom-right of the lower half,
		// so pixel (9, 19) must be black.
		si1.paint(lg);
		int[] rgb = new int[1];
		limg.getRGB(rgb, 0, 1, 9, 19, 1, 1);
		// Any colour at (9, 19) other than black means the rotation did not behave as expected,
		// and landscape mode is disabled.
		if ((rgb[0] & 0xFFFFFF) != 0) {
			disableRotation = true;
			log("detect", "rotation test failed, disabling landscape mode");
		}
	} else {
		// The two UA ids skip the test; this flag instead keeps landscape mode out of the saved
		// settings.
		samsungA900A920LanscapeWorkaround = true;
	}
}

	private static final String TAG = "detect";
	private static final String TAG_STATS = "rms";


	/**
	 * Compares the parts of two platform strings from their first '/' as plain String order and
	 * returns 0 when either is null or lacks a '/'. Being textual, "/10.0" sorts before "/9.0",
	 * and "x/6.03.39" against "/6.03.40" gives a negative value.
	 */
	static int compareFirmwareVersion(String platform, String version)
	{
		if (platform == null || version == null || platform.indexOf('/') == -1 || version.indexOf('/') == -1)
			return 0;

		String platformFirmware = platform.substring(platform.indexOf('/'));
		String firmware = version.substring(version.indexOf('/'));
		int val = platformFirmware.compareTo(firmware);
		log(TAG, platform + (val < 0 ? " < " : val > 0 ? " > " : " == ") + version);
		return val;
	}

	/**
	 * True when the blackBerryWorkarounds flag is set or read permission was explicitly granted
	 * (1).
	 */
	static boolean showFileDetails()
	{
		return blackBerryWorkarounds || readPermission == 1;
	}

	/**
	 * Same result as System.getProperty, but each non-null value's bytes also go into randDigest,
	 * so every property read during detection adds to the entropy pool.
	 */
	static String getSystemProperty(String key)
	{
		String ret = System.getProperty(key);

		if (ret != null)
			churnRandom(ret.getBytes());

		return ret;
	}

	/**
	 * Catches Throwable, not only ClassNotFoundException, so a class that fails to load or
	 * initialise also counts as absent.
	 */
	static boolean classExists(String name)
	{
		try
		{
			Class.forName(name);
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Decodes the tiny built-in JPEG resource through getResourceImage; supportsJPEG is true only
	 * when the platform decode yields an image exactly 1 pixel wide.
	 */
	static void detectJPEGDecoder()
	{
		if (disableNativeJPEG)
			return;

		Image image = getResourceImage(C_RES_MINIATURE_JPEG);
		supportsJPEG = image != null && image.getWidth() == 1;
		if (supportsJPEG)
			log(TAG, "JPEG detected.");
		else
			log(TAG, "JPEG not detected.");
	}

	/**
	 * Chooses a fixed figure, an estimate from freeMemory, or an allocation probe, then logs the
	 * result; the probe only runs once when staticHeap is set and a value already exists.
	 */
	static void findAvailableMemory()
	{
		System.gc();
		log(TAG, "freeMemory reports: " + Runtime.getRuntime().freeMemory());
		// A fixed 1000000-byte figure when blackBerryWorkarounds is set.
		if (blackBerryWorkarounds)
			availableMemory = 1000000;
		else if (altFreeMemoryDetectionWorkaround)
		{
			log(TAG, "Using alternative free memory detection...");
			// For example 400000 free bytes give 400000 * 10 / 8 = 500000.
			availableMemory = (Runtime.getRuntime().freeMemory() * 10) / 8;
		}
		else
		{
			// Only do this once on devices that have a static Java heap.
			if (staticHeap && availableMemory > 0)
				return;

			// Calculate available memory by allocating byte arrays. Do not use any Strings or Objects before allocating.
			Vector grabbledMemory = new Vector(maxChunks);

			int bytesFound = 0;
			int bytesPerChunk = 8192;

			// The OutOfMemoryError that ends the probe is swallowed by the empty catch below,
			// leaving bytesFound at what was allocated.
			try
			{
				Object allocationObject;

				System.gc();

				// Allocates 8 KB chunks until maxChunks + 1 are held or allocation fails; with the
				// default 256 that is at most 257 × 8192 = 2105344 bytes.
				while (grabbledMemory.size() <= maxChunks)
				{
					allocationObject = new byte[bytesPerChunk];
					grabbledMemory.addElement(allocationObject);
					bytesFound += bytesPerChunk;
				}
			}
			catch (Throwable t)
			{
			}

			// Dropping the vector and collecting returns the probed memory before the figure is
			// stored.
			grabbledMemory = null;
			System.gc();

			// Four bytes are added to the counted chunk total.
			availableMemory = bytesFound + 4;

			// On these devices freeMemory may report more than the allocation test found.
			if (manufacturer == MANUFACTURER_PALM)
				availableMemory = Math.max(availableMemory, Runtime.getRuntime().freeMemory());
		}
		log(TAG, "findAvailableMemory reports: " + availableMemory);
	}

	/**
	 * Builds "key=value;" pairs for each listed property that exists, such as
	 * "media=1.1;file=1.0;"; the local specs array is overwritten with the values as it goes, and
	 * a fresh one is built on each call.
	 */
	static String detectCapabilities()
	{
		String[][] specs = {
			{"device", "device.model"},
			{"jtwi", "microedition.jtwi.version"},
			{"msa", "microedition.msa.version"},
			{"media", "microedition.media.version"},
			{"pim", "microedition.pim.version"},
			{"m3g", "microedition.m3g.version"},
			{"loc", "microedition.location.version"},
			{"bt", "bluetooth.api.version"},
			{"file", "microedition.io.file.FileConnection.version"},
			{"global", "microedition.global.version"},
			{"chapi", "microedition.chapi.version"},
			{"sip", "microedition.sip.version"},
			{"msg", "wireless.messaging.version"},
			{"amms", "microedition.amms.version"},
			{"svg", "microedition.m2g.version"},
			{"pay", "microedition.payment.version"},
			{"cl", "microedition.contactless.version"},
			{"sensor", "microedition.sensor.version"},
			{"obex", "obex.api.version"},
			{"satsaa", "microedition.satsa.apdu.version"},
			{"satsac", "microedition.satsa.crypto.version"},
			{"satsap", "microedition.satsa.pki.version"},
			{"jaxp", "xml.jaxp.subset.version"},
			{"rpc", "xml.rpc.subset.version"},
			{"sejp", "com.sonyericsson.java.platform"},
			{"drm", "microedition.drm.version"},
		};

		StringBuffer sb = new StringBuffer();
		String temp;

		for (int i = 0; i < specs.length; i++)
		{
			temp = specs[i][0];
			if ((specs[i][1] = System.getProperty(specs[i][1])) != null)
				sb.append(temp).append('=').append(specs[i][1]).append(';');
		}

		return sb.toString();
	}

	/**
	 * Case-insensitive substring test on an application property; a missing property gives false.
	 */
	static boolean attributeHasValue(String key, String value)
	{
		String attribute = ((MIDlet) Browser.browser).getAppProperty(key);
		if (attribute != null && attribute.toLowerCase().indexOf(value.toLowerCase()) != -1)
			return true;
		else
			return false;
	}

	/**
	 *	Returns the cookie in the given slot, or an empty string if none is set.
	 */
	static String getCookie(int n)
	{
		if (cookies[n] != null)
			return cookies[n];

		return "";
	}

	/**
	 *	Sets a cookie. If the bookmarks cookie differs from the old one and
	 *	forceWrite is set, the settings are written to the RMS store.
	 *
	 *	@param n The cookie slot.
	 *	@param s The new cookie value.
	 *	@param forceWrite Force Utils.writeSettings.
	 */
	static void setCookie(int n, String s, boolean forceWrite)
	{
		log("cookie", "Got cookie number " + n + " value: " + s);
		if (cookies[n] == null || !cookies[n].equals(s))
		{
			cookies[n] = s;
			// Only slot COOKIE_ID (1) with forceWrite triggers a settings write; other slots
			// change only in memory.
			if (n == COOKIE_ID && forceWrite)
				writeSettings(false);
		}
		log("cookie", "Cookie updated OK");
	}

	/**
	 *	Read the customization file.
	 */
	static void readCustomizations()
	{
		DataInputStream dis = null;

		try
		{
			// The resource is read strictly in order: int version, language, locale, product name,
			// five URLs, six settings, a bitmap-font flag, a proxy and an encryption flag; a
			// failed read leaves the remaining fields at their previous values.
			dis = getResourceStream(V_RES_CONFIGURATION);

			dynamicConfigVersion = dis.readInt();
			dis.readUTF();		// Language.

			Config.LOCALE = dis.readUTF();

			// The country is the text after the first '-', so locale "en-gb" gives "gb".
			if (Config.LOCALE != null && Config.LOCALE.indexOf("-") != -1)
				Config.COUNTRY = Config.LOCALE.substring(Config.LOCALE.indexOf("-")+1);

			Config.PRODUCT_NAME = dis.readUTF();

			// Branding and locale are each preceded by a space only when non-empty.
			Application.VERSION_TEXT = Config.PRODUCT_NAME + "" +
				" " + "hifi" +
				(Config.BRANDING.length() > 0 ? " " : "") + Config.BRANDING +
				(Config.LOCALE.length() > 0 ? " " : "") + Config.LOCALE +
				" v. " + "4.3.26366" + ", " + "20110926";

			Application.VERSION_SHORT = Config.PRODUCT_NAME + "/" + "4.3.26366" + "/" + "hifi" +
					"/" + Config.BRANDING + "/" + Config.LOCALE;

			Config.reportBugURL = dis.readUTF();
			Config.helpURL = dis.readUTF();
			Config.signedHelpURL = dis.readUTF();
			Config.START_URL = dis.readUTF();
			Config.FIRST_TIME_START_URL = dis.readUTF();

			// The start page counts as external unless the configured start URL is an internal
			// "o:" URL.
			useExternalStartPage = decodeInternalURL(Config.START_URL) == -1;

			if (hasModifiedSettings)
			{
				// The settings have been changed and written. A changed V-File won't overwrite
				// the settings.
				dis.readBoolean();	// loadImages
				dis.readInt();		// imageQuality
				dis.readBoolean();	// useContentFolding
				dis.readBoolean();	// useAnimations
				dis.readBoolean();	// useSSR
				dis.readBoolean();	// use24HourClock
			}
			else
			{
				if (newVFileReceived)
					log("Using settings from v-file.");

				// The configured values apply only while the user has not changed settings; the
				// folding and SSR flags are read and dropped in both branches.
				loadImages = dis.readBoolean();
				imageQuality = dis.readInt();
				dis.readBoolean();
				useAnimations = dis.readBoolean();
				dis.readBoolean();
				use24HourClock = dis.readBoolean();
			}

			// Overrides whatever device detection chose for bitmap fonts.
			disableBitmapFonts = dis.readBoolean();

			String proxy = dis.readUTF();

			// A non-empty proxy replaces the whole proxy list with that single entry.
			if (proxy != null && proxy.length() > 0)
			{
				Config.PROXY_URLS = new String[] { proxy };
				SocketMaster.setPreferredProxy(proxy);
			}

			useEncryption = dis.readBoolean();

			if (useEncryption)
			{
				// With encryption the payload starts at byte 8, otherwise at 4, so
				// MAX_PACKET_PAYLOAD becomes 65535 - 8 + 2 = 65529 or 65535 - 4 + 2 = 65533;
				// WANTED_ENTROPY 0 means no entropy has to be collected.
				SocketMaster.PAYLOAD_OFFSET = 8;
				WANTED_ENTROPY = 160;
			}
			else
			{
				SocketMaster.PAYLOAD_OFFSET = 4;
				WANTED_ENTROPY = 0;
			}
			SocketMaster.PACKET_OVERHEAD = SocketMaster.PAYLOAD_OFFSET;
			SocketMaster.MAX_PACKET_PAYLOAD = 65535 - SocketMaster.PACKET_OVERHEAD + 2;

			log("Customization file has been read successfully.");
		}
		catch (Throwable t)
		{
			log(t, "Utils.readCustomizations");
		}
		finally
		{
			Utils.closeGeneric(dis);
		}

		// Runs after the stream is closed, even when reading the configuration failed.
		readCustomizationsEnteredURLs();
	}

	/**
	 * Seeds the typed-URL list from the resource (an unsigned count byte, then that many UTF
	 * strings), but only while the list is still empty.
	 */
	static void readCustomizationsEnteredURLs()
	{
		DataInputStream dis = null;

		try
		{
			// If URLs have already been entered.
			if (Application.enteredURLs.size() > 0)
				return;

			dis = getResourceStream(V_RES_ADDRESS_BAR_URLS);

			int enteredURLs = dis.readUnsignedByte();

			for (int i = 0; i < enteredURLs; i++)
				Application.enteredURLs.addElement(dis.readUTF());
		}
		catch (Throwable t)
		{
			log(t, "Utils.readCustomizations (try/catch nr 2)");
		}
		finally
		{
			Utils.closeGeneric(dis);
		}
	}

	/**
	 * Parses the last settings record in exactly the order writeSettings emits it. An older major
	 * version only recovers a 64-char cookie, and any other version mismatch keeps defaults. Any
	 * exception, including the end of the stream reached by readEntropy with Integer.MAX_VALUE on
	 * those early exits, ends in the catch that revokes the connection key.
	 */
	static synchronized void readSettings()
	{
		try
		{
			// readRMS returns an empty Vector when the store does not exist, so on a first start
			// firstElement throws NoSuchElementException and the catch below runs.
			byte[] b = (byte[]) readRMS(RMS_SETTINGS).firstElement();

			if (b != null)
			{
				log(TAG_STATS, "Parsing settings data, " + b.length + " bytes");
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bais);

				int majorVersion = dis.readUnsignedByte();

				// Version bytes are unsigned; a stored major of 8, for example, marks an upgrade
				// and takes the legacy branch.
				upgradingClient |= majorVersion < SETTINGS_VERSION_MAJOR;
				if (majorVersion < SETTINGS_VERSION_MAJOR)
				{
					log(TAG_STATS, "Found settings RMS v8 or below, trying to import cookie...");
					// Legacy layout: 5 skipped bytes, a UTF string, 6 more bytes, then the cookie.
					performExactSkip(dis, 5);
					dis.readUTF();

					performExactSkip(dis, 6);
					String cookie = dis.readUTF();
					if (cookie.length() == 64)
					{
						log(TAG_STATS, "Cookie read OK! Data: " + cookie);
						cookies[COOKIE_ID] = cookie;
					}
					else
					{
						log(TAG_STATS, "Invalid cookie found! Data: " + cookie + " (length " + cookie.length() + ")");
					}
					readEntropy(dis, Integer.MAX_VALUE);
					return;
				}

				// A major version newer than 9 also keeps defaults.
				if (majorVersion != SETTINGS_VERSION_MAJOR)
				{
					log(TAG_STATS, "Settings major version mismatch. Using defaults.");
					readEntropy(dis, Integer.MAX_VALUE);
					return;
				}

				String cookie = dis.readUTF();
				if (cookie.length() >= 64)
					setCookie(COOKIE_ID, cookie, false);

				SocketMaster.setPreferredProxy(dis.readUTF());

				// The byte is written as 2 or 0; values of 2 and up count as accepted.
				everAcceptedEULA = dis.readByte() >= 2;

				// A stored true restores the full WANTED_ENTROPY count, so collection is not
				// repeated.
				entropy = dis.readBoolean() ? WANTED_ENTROPY : 0;

				// Matches the 14 zero bytes writeSettings writes after the entropy flag.
				performExactSkip(dis, 14);

				int minorVersion = dis.readUnsignedByte();

				upgradingClient |= minorVersion < SETTINGS_VERSION_MINOR;
				if (minorVersion != SETTINGS_VERSION_MINOR)
				{
					log(TAG_STATS, "Settings minor version mismatch. Using defaults.");
					readEntropy(dis, Integer.MAX_VALUE);
					return;
				}

				loadImages = dis.readBoolean();
				imageQuality = dis.readInt();
				useAnimations = dis.readBoolean();

				everConnected = dis.readBoolean();

				showClock = dis.readBoolean();
				use24HourClock = dis.readBoolean();
				hourAdjustment = dis.readInt();
				minuteAdjustment = dis.readInt();
				benchmarkScoreScale = dis.readInt();
				log(TAG, "RMS benchmarkScoreScale score: " + benchmarkScoreScale);
				// With the default threshold of 1, a stored -1 or 0 disables refined scaling.
				if (benchmarkScoreScale < ScaleScoreThreshold)
				{
					disableRefinedScale = true;
					log(TAG, "Disable scale image!");
				}
				benchmarkScoreImages = dis.readInt();
				log(TAG, "RMS benchmarkScoreImages score: " + benchmarkScoreImages);
				availableMemory = dis.readLong();
				totalBytes = dis.readLong();
				locale = dis.readUTF();
				currentSearchEngine = dis.readInt();

				// The stored search engine is ignored.
				currentSearchEngine = 0;
				currentStartDocID = dis.readInt();

				currentFontSize = dis.readInt();

				dis.readBoolean();

				// 2 means a downloaded skin whose flag and name are restored; any other value
				// reads the two fields and drops them.
				byte skinFormat = dis.readByte();

				currentSkinId = dis.readInt();

				if (skinFormat == 2)
				{
					useBuiltInSkin = dis.readBoolean();
					currentSkinName = dis.readUTF();
				}
				else
				{
					dis.readBoolean();
					dis.readUTF();
				}

				useContentFolding = dis.readBoolean();

				SocketMaster.connectionType = dis.readByte();
				SocketMaster.testingProxy = dis.readByte();
				SocketMaster.connectionTest = dis.readBoolean();

				// Resets testingProxy to -1 when the next index would fall past the proxy list;
				// with 6 proxies, a stored 5 becomes -1.
				if (SocketMaster.testingProxy + 1 >= Config.PROXY_URLS.length)
					SocketMaster.testingProxy = -1;

				// 8 ints = 32 bytes, the block writeSettings draws from the digest, mixed back
				// into the pool.
				readEntropy(dis, 8);

				SocketMaster.keyExpire = dis.readLong();

				// readFully fills the existing salt array, so its length must equal what
				// writeSettings wrote.
				dis.readFully(SocketMaster.salt);

				// One unsigned length byte, then the cookie bytes.
				int arrayLength = dis.readUnsignedByte();
				SocketMaster.mtlsCookie = new byte[arrayLength];
				dis.readFully(SocketMaster.mtlsCookie);

				// The stored count is of ints; 64 ints, for example, are 256 bytes.
				arrayLength = dis.readUnsignedShort() * 4;
				if (arrayLength > 0)
				{
					byte[] data = new byte[arrayLength];
					dis.readFully(data);
					SocketMaster.encryptModulus = toIntArray(data, 0, arrayLength);
				}

				arrayLength = dis.readUnsignedShort() * 4;
				if (arrayLength > 0)
				{
					byte[] data = new byte[arrayLength];
					dis.readFully(data);
					SocketMaster.signature = toIntArray(data, 0, arrayLength);
				}

				hasImportedBookmarks = dis.readBoolean();
				forceSSR = dis.readBoolean();
				showOverView = dis.readBoolean();

				fullScreenMode = dis.readBoolean();
				landscapeMode = dis.readBoolean();
				hasEditedText = dis.readBoolean();

				// Skips the ints 0, 1, 0 and the short 0 that writeSettings writes here (4 + 4 + 4
				// + 2 = 14 bytes).
				performExactSkip(dis, 14);

				// Unused text fields.
				dis.readUTF();
				dis.readUTF();

				// Unused checkboxes.
				dis.readBoolean();
				dis.readBoolean();
				dis.readBoolean();

				// Signed byte count of typed URLs, each followed by its UTF string.
				byte enteredURLs = dis.readByte();

				// Replaces any URLs already in the list with the saved ones.
				if (Application.enteredURLs.size() > 0)
					Application.enteredURLs.removeAllElements();

				for (int i = 0; i < enteredURLs; i++)
					Application.enteredURLs.addElement(dis.readUTF());

				byte enteredSearches = dis.readByte();
				for (int i = 0; i < enteredSearches; i++)
					Application.enteredSearches.addElement(dis.readUTF());

				dis.readBoolean();
				dis.readBoolean();

				bookmarkFsckDone = dis.readBoolean();

				SocketMaster.enableFiltering = dis.readBoolean();

				inputMethodUserSelection = dis.readInt();

				pageDir = dis.readUTF();

				pageDirPrivate = dis.readBoolean();

				// Each saved page is two UTF strings and a short-prefixed byte array.
				byte savedPages = dis.readByte();
				for (int i = 0; i < savedPages; i++)
				{
					Object[] s = new Object[3];
					s[0] = dis.readUTF();
					s[1] = dis.readUTF();
					byte[] mht = new byte[dis.readShort()];
					dis.readFully(mht);
					s[2] = mht;
					Utils.savedPages.addElement(s);
				}

				dis.readBoolean();
				statisticsSent = dis.readBoolean();
				hasModifiedBookmarks = dis.readBoolean();
				hasModifiedSettings = dis.readBoolean();
				hasEnteredURLs = dis.readBoolean();

				campaignVersionNumber = dis.readInt();
				campaignHeader = dis.readUTF();

				// Only bit 0 is used, for showPushedLinks.
				int flags = dis.readByte();
				showPushedLinks = (flags & 1) != 0;

				startPageLinksVersion = dis.readInt();
				startPageLinks = readPushedVector(dis);

				// Zero rating data.
				ZeroRating.checksum = dis.readInt();
				ZeroRating.useHttpForNonDefaultSlot = dis.readBoolean();

				// Each slot row stores ID, name, authorization, rule count and current rule;
				// indices 2 and 3 are filled out of order to follow the field order on disk.
				int slots = dis.readUnsignedByte();
				Object[][] newRuleTable = new Object[slots][];
				for (int i = 0; i < slots; i++)
				{
					newRuleTable[i] = new Object[5];
					newRuleTable[i][0] = dis.readUTF();		// Slot ID.
					newRuleTable[i][1] = dis.readUTF();		// Slot name.
					newRuleTable[i][3] = dis.readUTF();		// Authorization.
					newRuleTable[i][2] = new Integer(dis.readUnsignedShort());	// Rule count.
					newRuleTable[i][4] = new Integer(dis.readUnsignedByte());	// Current rule.
				}
				ZeroRating.ruleTable = newRuleTable;

				// Reserved byte, written as 0 by writeSettings.
				dis.readByte();

				operatorSpeedDialsVersion = dis.readInt();
				operatorSpeedDials = readPushedVector(dis);

				log(TAG_STATS, "Done parsing settings data.");
			}
			else
				log(TAG_STATS, "Settings data is null!");
		}
		catch (Throwable t)
		{
			log(TAG_STATS, "Throwable during parse: " + t);
			if (debug(TAG_STATS))
				log(t, "Utils.readSettings");

			// Reached on every failure, including the early exits above and a first start with no
			// record.
			SocketMaster.revokeKey();
		}
	}

	/**
	 * Reads a signed byte count, then per entry the URL, the text and a short banner length with
	 * its bytes; the array keeps text at 0 and URL at 1, the reverse of the disk order, and a
	 * length of 0 or less leaves the banner null.
	 */
	static Vector readPushedVector(DataInputStream dis) throws IOException
	{
		byte linkCount = dis.readByte();
		Vector pushedVector = new Vector(linkCount);
		for (int i = 0; i < linkCount; i++)
		{
			Object[] s = new Object[4];
			s[1] = dis.readUTF();		// Link URL.
			s[0] = dis.readUTF();		// Link text.

			// Banner.
			short byteCount = dis.readShort();
			if (byteCount > 0)
			{
				byte[] mht = new byte[byteCount];
				dis.readFully(mht, 0, byteCount);
				s[2] = mht;
			}

			pushedVector.addElement(s);
		}
		return pushedVector;
	}

	/**
	 * Feeds wanted_entropy ints into the pool; with Integer.MAX_VALUE it reads until the stream
	 * ends and lets the EOFException through.
	 */
	static void readEntropy(DataInputStream dis, int wanted_entropy) throws IOException
	{
		while (wanted_entropy-- > 0)
			churnRandom(dis.readInt());
	}

// Settings persistence, bookmark and search-engine loading, and helper routines
// for managing the entries stored in vectors.

	static void writePushedVector(DataOutputStream ds, Vector v) throws IOException{
		// Mirror of readPushedVector: a count byte, then the URL from slot 1, the text from slot 0
		// and a short-prefixed banner; a null vector writes a count of 0.
		int cnt=v!=null?v.size():0;
		ds.writeByte(cnt);
		for(int j=0; j<cnt; j++){
			Object[] entry=getEntry(v, j);
			ds.writeUTF((String)entry[1]);
			ds.writeUTF((String)entry[0]);
			byte[] data=(byte[])entry[2];
			if(data!=null){
				ds.writeShort(data.length);
				ds.write(data);
			}else{
				ds.writeShort(0);
			}
		}
	}

	/**
	 * Flags live in slot 3 as an Integer; a missing slot counts as 0.
	 */
	static boolean entryFlagExists(Object[] entry, int flag) {
		return (getEntryFlag(entry, 3) & flag) != 0;
	}


	/**
	 * Loads the three stores; a missing bookmark store becomes empty, and a missing speed-dial
	 * store both starts empty and lets the built-in start-page entries fill it.
	 */
	static void readBookmarksAndSearchEngines() {
		boolean needSpeedDialImport = false;
		bookmarks = readVector(true, RMS_BOOKMARKS, 0);
		speedDials = readVector(true, RMS_SPEED_DIAL, 0);
		searchEngines = readVector(true, RMS_SEARCH_ENGINES, 0);
		if (bookmarks == null)
			bookmarks = new Vector();
		if (speedDials == null) {
			needSpeedDialImport = true;
			speedDials = new Vector();
		}
		// ensure exist 9 valid speed dials
		while (speedDials.size() < NUM_SPEEDDIALS) {
			// New slots are marked synched with no extra flags, so they do not count as local
			// additions.
			Object[] a = createNewEntry();
			a[5] = new Integer(LINK_STATUS_SYNCHED);
			a[6] = new Integer(0);
			speedDials.addElement(a);
		}
		// A missing store takes the full built-in list; on an upgrade only slot 0 is replaced and
		// the list is saved at once.
		if (searchEngines == null) {
			// read built-in on first time start
			searchEngines = readVector(false, null, V_RES_SEARCH_ENGINES);
		} else if (upgradingClient) {
			// but use only the first built-in
			// search engine from upgraded client
			Vector builtIn = readVector(false, null, V_RES_SEARCH_ENGINES);
			if (builtIn.size() > 0)
				searchEngines.setElementAt(builtIn.elementAt(0), 0);
			writeEntries(searchEngines, false);
		}

		if (!hasImportedBookmarks) {
			// Built-in entries with internal "o:" URLs or URLs already bookmarked are skipped;
			// start-page entries fill speed-dial slots from 0 only when the speed dials were just
			// created, and the rest become bookmarks.
			Vector nokiaVector = readVector(false, null, V_RES_BOOKMARKS);
			int pos = 0;
			for (int i = 0; i < nokiaVector.size(); i++) {
				Object[] entry = (Object[]) nokiaVector.elementAt(i);
				int pushIndex = decodeInternalURL((String) entry[0]);
				if (pushIndex == -1 && !bookmarkExists(entry, bookmarks)) {
					if (entryFlagExists(entry, ENTRY_FLAG_STARTPAGE)) {
						if (needSpeedDialImport)
							speedDials.setElementAt(entry, pos++);
					} else{
						bookmarks.addElement(entry);
					}
				}
			}

			// backup the modified flags since we're not editing the user's bookmarks
			boolean hadModBookmarks = hasModifiedBookmarks;
			writeEntries(bookmarks, true);
			writeEntries(speedDials, true);
			hasModifiedBookmarks = hadModBookmarks;
			Utils.log("resetting hasModifiedBookmarks to " + hasModifiedBookmarks + ", since they weren't really edited.");
		}
		hasImportedBookmarks = true;

		updateOperatorSpeedDialVisibility();
	}

	/**
	 * Exact, case-sensitive comparison of the slot 0 URLs.
	 */
	private static boolean bookmarkExists(Object[] entry, Vector bookmarks) {
		String url = (String) entry[0];
		for (int i = 0; i < bookmarks.size(); i++) {
			Object[] b = (Object[]) bookmarks.elementAt(i);
			String b_url = (String) b[0];
			if (b_url.equals(url)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Slot 3 gets a non-null marker object when the operator entry's URL already appears among the
	 * speed dials, and null otherwise.
	 */
	static void updateOperatorSpeedDialVisibility(){
		Utils.log("dyncont", "Updating operator speed dial visibility");
		for (int i = 0; i < operatorSpeedDials.size(); i++) {
			Object[] entry = (Object[]) operatorSpeedDials.elementAt(i);
			entry[3] = bookmarkExists(entry, speedDials) ? new Object() : null;
		}
	}

	/**
	 * PRE-CONDITION: ord is a valid vector.
	 */
	public static void writeEntries(Vector ord, boolean userEvent) {
		// The store is chosen by identity: bookmarks go to "b1", search engines to "u", saved
		// pages to the whole settings record, and any other vector, speed dials included, to "sp".
		// User edits of bookmarks or speed dials also set hasModifiedBookmarks.
		if (userEvent && (ord == bookmarks || ord == speedDials)) {
			Utils.log("setting hasModifiedBookmarks to true");
			hasModifiedBookmarks = true;
		}
		if (ord == savedPages) {
			// also save everything that's always written when the saved pages
			// vector is written.
			writeSettings(false);
		} else {
			writeVector((ord == bookmarks ? RMS_BOOKMARKS
					: (ord == searchEngines ? RMS_SEARCH_ENGINES : RMS_SPEED_DIAL)), ord);
		}
	}

	/**
	 * Records a failed write in failedSaveSearch instead of returning it.
	 */
	static void writeCustomSearchEngines() {
		failedSaveSearch = !writeVector(RMS_SEARCH_ENGINES, searchEngines);
	}

	/**
	 * Returns the Integer in slot id, or 0 when the array is too short or the slot is null; a
	 * non-Integer slot throws ClassCastException.
	 */
	static int getEntryFlag(Object[] ord, int id) {
		return ord.length > id && ord[id] != null ? ((Integer) ord[id])
				.intValue() : 0;
	}

	/**
	 * Slot 10 may carry an explicit index; otherwise the caller's index comes back unchanged.
	 */
	static int getEntryIndex(Object[] entry, int index) {
		return entry != null && entry.length > 10 && entry[10] != null
				&& entry[10] instanceof Integer ? ((Integer) entry[10])
				.intValue() : index;
	}

	/**
	 * PRE-CONDITION: ord is a valid vector.
	 */
	static void moveEntry(Vector ord, int index, int dir) {
		// Swaps with index + dir, so dir -1 moves the entry up one place; index + dir must lie
		// inside the vector.
		switchEntries(ord, index, index + dir);
	}

	/**
	 * Swaps two elements and saves the vector as a user edit.
	 */
	static void switchEntries(Vector ord, int i1, int i2) {
		if (ord != null) {
			Object aux1 = ord.elementAt(i1), aux2 = ord.elementAt(i2);
			ord.setElementAt(aux1, i2);
			ord.setElementAt(aux2, i1);
			writeEntries(ord, true);
		}
	}

	/**
	 * PRE-CONDITION: pos is a valid index in ord or ord is null
	 */
	static Object[] getEntry(Vector ord, int index) {
		// Null for a null vector or an index at or past the end; a negative index still throws.
		return (ord != null && index < ord.size()) ? ((Object[]) ord
				.elementAt(index)) : null;
	}

	static Vector getEntries(int where) {
		switch (where) {
		case 52:
			return Utils.speedDials;
		case 'e':
			return Utils.bookmarks;
		case '\u008d':
			return Utils.savedPages;
		default:
			return Utils.searchEngines;
		}
	}

	static byte[] getEmptyUID() {
		if (emptyUid == null) {
			emptyUid = new byte[16];
			for (int i = 0; i < 16; i++)
				emptyUid[i] = -1;
		}
		return emptyUid;
	}

	/**
	 * Each byte is the low 8 bits of a Random int.
	 */
	static byte[] getNewUID() {
		byte[] UID = new byte[16];
		for (int i = 0; i < 16; i++) {
			UID[i] = (byte) rnd.nextInt();
		}
		return UID;
	}

	/**
	 * Compares exactly the first 16 bytes; null on either side never matches.
	 */
	static boolean compareEntryUID(byte[] u1, byte[] u2) {
		if (u1 == null || u2 == null) {
			return false;
		}
		for (int i = 0; i < 16; i++) {
			if (u1[i] != u2[i])
				return false;
		}
		return true;
	}

	/**
	 * remote selects slot 8 (remote id) instead of slot 7 (local id); returns the first matching
	 * index or -1.
	 */
	static int findEntry(Vector ourVector, byte[] uid, boolean remote) {
		for (int i = 0; i < ourVector.size(); i++) {
			Object[] ourEntry = (Object[]) ourVector.elementAt(i);
			byte[] ourUID = (byte[]) ourEntry[remote ? 8 : 7];
			if (compareEntryUID(uid, ourUID)) {
				return i;
			}
		}
		return -1;
	}

	static Object[] createNewEntry() {
		Object[] entry = new Object[11];
		entry[0] = "www.";
		entry[1] = "";
		entry[3] = new Integer(0);
		entry[4] = new Integer(2);
		entry[5] = new Integer(LINK_STATUS_LOCALLY_ADDED);
		entry[6] = new Integer(0);
		entry[7] = getNewUID();
		entry[8] = getEmptyUID();
		entry[10] = null;
		return entry;
	}

	/**
	 * Shallow copy: UID arrays and logo bytes stay shared with the source.
	 */
	static Object[] copyEntry(Object[] src) {
		Object[] dst = new Object[src.length];
		for (int i = dst.length - 1; i >= 0; i--)
			dst[i] = src[i];
		return dst;
	}

	/**
	 * PRE-CONDITION: ord is a valid vector, and pos is a valid index in ord or
	 * ord is null
	 */
	static void deleteEntry(Vector ourVector, int pos) {
		if (ourVector != null) {
			Object[] entry = getEntry(ourVector, pos);
			entry[1] = "";
			entry[0] = ourVector == speedDials ? "www." : "";
			entry[2] = null;
			if (getEntryFlag(entry, 5) == LINK_STATUS_LOCALLY_ADDED) {
				Utils.log("entries", "Removing/clearing Locally [a]dded entry "
						+ pos);
				if (ourVector != speedDials)
					ourVector.removeElementAt(pos);
				else
					entry[5] = new Integer(LINK_STATUS_SYNCHED);
			} else {
				if(ourVector==savedPages){
					ourVector.removeElementAt(pos);
				}else{
					Utils.log("entries", "Marking entry " + pos
						+ " as [R]emoved and stripping data");
					entry[5] = new Integer(LINK_STATUS_REMOVED);
				}
			}
			writeEntries(ourVector, true);
		}
	}

	/**
	 * PRE-CONDITION: ord is a valid vector, and pos is a valid index
	 * in ord
	 */
	static void replaceEntry(Vector ord, Object[] entry, int index) {
		// Grows the vector with nulls when index is past the end: size 3 and index 5 give size 6,
		// with slots 3 and 4 null.
		if (ord != null) {
			if (index + 1 > ord.size())
				ord.setSize(index + 1);
			ord.setElementAt(entry, index);
			writeEntries(ord, true);
		}
	}

	/**
	 * PRE-CONDITION: ord is a valid vector.
	 */
	static void addEntry(Vector ord, Object[] entry) {
		if (ord != null && entry != null) {
			ord.addElement(entry);
			writeEntries(ord, true);
		}
	}

	static boolean speedDialEmpty(Object[] entry) {
		return (entry[0].equals("www.") || entry[0].equals(""))
				&& entry[1].equals("");
	}

	static int firstAvailableSpeedDial() {
		if(speedDials==null)
			return -1;

		for (int i = 0; i < speedDials.size(); i++)
			if (speedDialEmpty((Object[]) speedDials.elementAt(i)))
				return i;

		return -1;
	}

	/**
	 * URLs are compared after stripURL, so "3/abc" matches "abc".
	 */
	static boolean entryExists(Vector vec, Object[] entry) {
		for (int i = 0; vec != null && i < vec.size(); i++) {
			Object[] ent = (Object[]) vec.elementAt(i);
			if(stripURL((String)entry[0]).equals(stripURL((String)ent[0]))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Debug dump; expects slots 5 to 8 filled as by createNewEntry or readVector.
	 */
	static void printEntries(Vector v, String name) {
		if (v != null) {
			System.out.println("------[ " + name + " (size " + v.size()
					+ ") ]------");
			for (int i = 0; i < v.size(); i++) {
				Object[] entry = (Object[]) v.elementAt(i);
				System.out.print("  " + i + ". ");
				System.out.print("<" + (String) entry[1] + "> ");
				System.out.print("<" + (String) entry[0] + "> ");
				System.out.print("<" + (Integer) entry[5] + "> ");
				System.out.print("<["
						+ Integer.toBinaryString(((Integer) entry[6])
								.intValue()) + "]> ");
				System.out.print("<" + ((byte[]) entry[7])[0] + ":"
						+ ((byte[]) entry[7])[1] + "> ");
				System.out.print("<" + ((byte[]) entry[8])[0] + ":"
						+ ((byte[]) entry[8])[1] + "> ");
				System.out.println();
			}
			System.out
					.println("-----------------------------------------------");
		}
	}

	/**
	 * Serializes settings in the order readSettings parses them, writing fixed placeholders where
	 * readSettings skips fields. A failed store write frees memory, drops typed URLs and history,
	 * and allows a second pass; remember is passed to writeRMS as its force flag.
	 */
	static synchronized void writeSettings(boolean remember) {
		// on a failed write, free memory and try once more
		boolean retry = false;
		// The bound is re-read each pass, so a failure in pass 0 raises it to 2 and allows exactly
		// one retry.
		for (int rms = 0; rms < (retry ? 2 : 1); ++rms) {
			// A new buffer per pass, so the retry rebuilds the record from the reduced state.
			ByteArrayOutputStream baos = new DirectByteArrayOutputStream();
			try {
				DataOutputStream ds = new DataOutputStream(baos);
				// write() emits only the low byte, here 9.
				ds.write(SETTINGS_VERSION_MAJOR); // version
				ds.writeUTF(getCookie(COOKIE_ID));
				ds.writeUTF(SocketMaster.getPreferredProxy());
				// 2 or 0; readSettings treats 2 and up as accepted.
				ds.write(everAcceptedEULA ? 2
						: 0);
				ds.writeBoolean(entropy >= WANTED_ENTROPY);
				// Fourteen zero bytes that readSettings skips.
				ds.write(new byte[14]);
				ds.write(SETTINGS_VERSION_MINOR);
				ds.writeBoolean(loadImages);
				ds.writeInt(imageQuality);
				ds.writeBoolean(useAnimations);
				ds.writeBoolean(everConnected);
				ds.writeBoolean(showClock);
				ds.writeBoolean(use24HourClock);
				ds.writeInt(hourAdjustment);
				ds.writeInt(minuteAdjustment);
				ds.writeInt(benchmarkScoreScale);
				ds.writeInt(benchmarkScoreImages);
				ds.writeLong(availableMemory);
				ds.writeLong(totalBytes);
				ds.writeUTF(locale);
				ds.writeInt(currentSearchEngine);
				ds.writeInt(currentStartDocID);
				ds.writeInt(currentFontSize);
				ds.writeBoolean(false);
				// Format byte 0 or 2; readSettings restores the skin name and flag only for 2.
				ds.write(useBuiltInSkin ? 0
						: 0x02);
				ds.writeInt(currentSkinId);
				ds.writeBoolean(useBuiltInSkin);
				ds.writeUTF(currentSkinName);
				ds.writeBoolean(useContentFolding);
				ds.write(SocketMaster.connectionType);
				ds.write(SocketMaster.testingProxy);
				ds.writeBoolean(SocketMaster.connectionTest);

				// 32 bytes are drawn from the entropy pool and fed straight back in, so the pool
				// continues from its own output; readSettings later mixes these bytes back in.
				byte[] basicKey = new byte[32];
				randDigest.doFinal(basicKey, 0);
				randDigest.update(basicKey, 0, 32);
				ds.write(basicKey);
				ds.writeLong(SocketMaster.keyExpire);
				ds.write(SocketMaster.salt);
				// One length byte, then the cookie bytes.
				ds.write(SocketMaster.mtlsCookie.length);
				ds.write(SocketMaster.mtlsCookie);
				if (SocketMaster.encryptModulus != null) {
					ds.writeShort(SocketMaster.encryptModulus.length);
					ds.write(toByteArray(SocketMaster.encryptModulus));
				} else
					ds.writeShort(0);
				if (SocketMaster.signature != null) {
					ds.writeShort(SocketMaster.signature.length);
					ds.write(toByteArray(SocketMaster.signature));
				} else
					ds.writeShort(0);

				ds.writeBoolean(hasImportedBookmarks);
				ds.writeBoolean(forceSSR);
				ds.writeBoolean(Utils.showOverView);
				ds.writeBoolean(Utils.fullScreenMode);
				ds.writeBoolean(landscapeMode
						&& !samsungA900A920LanscapeWorkaround);
				ds.writeBoolean(Utils.hasEditedText);
				// The ints 0, 1, 0 and short 0 that readSettings skips as 14 bytes, followed by
				// two empty strings and three checkbox values it drops.
				ds.writeInt(0);
				ds.writeInt(1);
				ds.writeInt(0);
				ds.writeShort(0);
				ds.writeUTF("");
				ds.writeUTF("");
				ds.writeBoolean(true);
				ds.writeBoolean(false);
				ds.writeBoolean(false);
				int noOfURLs = Application.enteredURLs.size();
				// write() keeps only the low 8 bits of the count.
				ds.write(noOfURLs);
				for (int j = 0; j < noOfURLs; j++)
					ds.writeUTF((String) Application.enteredURLs.elementAt(j));
				int noOfSearches = Application.enteredSearches.size();
				ds.write(noOfSearches);
				for (int j = 0; j < noOfSearches; j++)
					ds.writeUTF((String) Application.enteredSearches.elementAt(j));
				ds.writeBoolean(false);
				ds.writeBoolean(false);
				ds.writeBoolean(bookmarkFsckDone);
				ds.writeBoolean(SocketMaster.enableFiltering);
				ds.writeInt(inputMethodUserSelection);
				ds.writeUTF(pageDir);
				ds.writeBoolean(pageDirPrivate);
				int noOfSavedPages=savedPages.size();
				// One count byte, then two strings and a short-prefixed byte array per page.
				ds.writeByte(noOfSavedPages);
				for(int j=0; j<savedPages.size(); j++){
					Object[] pageEntry=(Object[])savedPages.elementAt(j);
					ds.writeUTF((String)pageEntry[0]);
					ds.writeUTF((String)pageEntry[1]);
					byte[] privateKey=(byte[])pageEntry[2];
					ds.writeShort(privateKey.length);
					ds.write(privateKey);
				}
				ds.writeBoolean(false);
				ds.writeBoolean(statisticsSent);
				ds.writeBoolean(hasModifiedBookmarks);
				ds.writeBoolean(hasModifiedSettings);
				ds.writeBoolean(hasEnteredURLs);
				ds.writeInt(campaignVersionNumber);
				ds.writeUTF((campaignHeader != null) ? campaignHeader : "");
				ds.writeByte(showPushedLinks?1:0);
				ds.writeInt(startPageLinksVersion);
				writePushedVector(ds, startPageLinks);
				ds.writeInt(ZeroRating.checksum);
				ds.writeBoolean(ZeroRating.useHttpForNonDefaultSlot);
				ds.writeByte(ZeroRating.ruleTable.length);
				for(int j=0; j<ZeroRating.ruleTable.length; j++){
					Object[] rule=ZeroRating.ruleTable[j];
					ds.writeUTF((String)rule[0]);
					ds.writeUTF((String)rule[1]);
					ds.writeUTF((String)rule[3]);
					ds.writeShort(((Integer)rule[2]).intValue());
					ds.writeByte(((Integer)rule[4]).intValue());
				}
				ds.writeByte(0);
				ds.writeInt(operatorSpeedDialsVersion);
				writePushedVector(ds, operatorSpeedDials);
			} catch (IOException ioe) {
				Utils.log("rms", "Error when writing settings: " + ioe);
			}
			// Runs even when serialization threw, storing whatever reached the buffer.
			if (!writeRMS(RMS_SETTINGS, baos.toByteArray(), null, remember)) {
				retry = true;
				// Frees memory and drops typed URLs and history before the retry, making the
				// record smaller and the store freer.
				Browser.app.freeMemory(1);
				Application.enteredURLs.removeAllElements();
				Utils.deleteRMS(RMS_HISTORY);
				Utils.log("rms", "Could not write settings.");
			}
		}
	}


static boolean defaultToEnglish = false; // when set, the "eg" build does not select Arabic


/**
 * Picks the locale (stored value, else the device locale cut to two letters except zh-cn and
 * zh-tw, with "no" mapped to "nb"), then reads the language resource: a locale count, the locale
 * names, a string count, and per locale its display name, its TLD list and its strings, keeping
 * only the selected locale's.
 */
static void initStrings() {
	if (locale.length() == 0) {
		locale = getSystemProperty("microedition.locale");
		if (locale != null && locale.length() >= 2) {
			locale = locale.toLowerCase();
			if (!"zh-cn".equals(locale)
					&& !"zh-tw".equals(locale)) {
				locale = locale.substring(0, 2);
				if (locale.equals("no")) {
					locale = "nb";
				}
			}
		}
		if (locale == null) {
			locale = "";
		}
	}
	// In "eg" builds with defaultToEnglish, an Arabic choice is cleared so the fallback below
	// picks the first listed language.
	if (locale.equals("ar") && defaultToEnglish && Config.LOCALE.equals("eg")) {
		locale = "";
	}
	DataInputStream in = null;
	try {
		in = getResourceStream(V_RES_LANGUAGE);
		byte numberOfLocales = in.readByte();
		byte selectedLanguageIndex = -1;
		locales = new String[numberOfLocales];
		localeNames = new String[numberOfLocales];
		arabicIsDisabled = false;
		// read in all locale strings
		for (byte i = 0; i < numberOfLocales; ++i) {
			String name = in.readUTF();
			// Prefix match: "en" selects the first name starting with "en", such as "en-gb";
			// locale then becomes that full name, so a later name must start with it to replace
			// the choice.
			if (locale.length() > 0 && name.startsWith(locale)) {
				locale = name;
				selectedLanguageIndex = i;
			}
			locales[i] = name;
			// The disabled entry becomes "", and the fallback below moves on to the second listed
			// language when the first is "".
			if (name.equals("ar") && defaultToEnglish && Config.LOCALE.equals("eg")) {
				locales[i] = "";
				arabicIsDisabled = true;
			}
		}
		// if current language isn't available, fall back on first listed language
		if (selectedLanguageIndex == -1) {
			selectedLanguageIndex = 0;
			locale = locales[0];
			if (locale.equals("") && locales.length > 1) {
				selectedLanguageIndex = 1;
				locale = locales[1];
			}
		}

		/*
		 * Here we prepare the Egyptian build for the selected locale (selectedLanguageIndex)
		 */
		if (Config.LOCALE.equals("eg")) {
			// First check for bitmap support based on the language
			foundBitmapLanguage = false;
			for (int l = 0; l < disableBitmapLanguages.length; l++) {
				if (locale.equals(disableBitmapLanguages[l])) {
					foundBitmapLanguage = true;
				}
			}
			// Size 3 is reset to 0 when bitmap fonts get disabled.
			if (foundBitmapLanguage) {
				disableBitmapFonts = true;
				if (currentFontSize == 3) {
					currentFontSize = 0;
				}
			} else {
				disableBitmapFonts = false;
			}
			
			// reset cached documents, fonts and skin
			if (!Application.delaySplash) {
				Application.resetDocumentCache();
				Browser.app.setupFontsAndSkin();	
			}
		}
		
		// read in the strings for this locale
		short numberOfStrings = (short)(in.readShort() - 1);
		strings = new String[numberOfStrings];
		for (int l = 0; l < numberOfLocales; ++l) {
			localeNames[l] = in.readUTF();
			String tlds_ = in.readUTF();
			// Every locale's strings must still be read to step past them; only the selected one
			// is kept.
			if (l == selectedLanguageIndex) {
				tlds = tlds_;
			}
			for (int i = 0; i < numberOfStrings; ++i) {
				String string = in.readUTF();
				if (l == selectedLanguageIndex) {
					strings[i] = string;
				}
			}
		}
	} catch (IOException e) {
		log(e, "Utils.initStrings");
	} finally {
		closeGeneric(in);
	}
}


/**
 * Loads the table on first use; an id past the table or with no string gives "?", because the
 * "default" scope is in the debug whitelist. A negative id throws.
 */
static String getString(int stringId) {
	if (strings == null) {
		initStrings();
	}
	if (strings == null
			|| stringId >= strings.length
			|| strings[stringId] == null) {
		return debug("default") ? "?" : "";
	} else {
		return strings[stringId];
	}
}


/**
 * Replaces only the first occurrence: ("Go to %s", "%s", "x") gives "Go to x".
 */
static String replaceString(String str, String slot, String value) {
	int k = str.indexOf(slot);
	return (k < 0 ? str :
			new StringBuffer().append(str.substring(0, k)).
			append(value).append(str.substring(k + slot.length())).toString());
}

// Only the first "%s" is substituted.
static String getString(int stringId, String arg) {
	return replaceString(getString(stringId), "%s", arg);
}


/**
 * A '\0' replacement deletes, and i is stepped back so the character shifted into position i is
 * checked too.
 */
static void replaceChar(StringBuffer buf, char c, char replacement) {
	for (int i = 0; i < buf.length(); ++i) {
		if (buf.charAt(i) == c) {
			if (replacement == '\0') {
				buf.deleteCharAt(i);
				--i;
			} else {
				buf.setCharAt(i, replacement);
			}
		}
	}
}


/**
 * Returns the char after "o:" as an int, so "o:S" gives 83; a bare "o:" throws
 * StringIndexOutOfBoundsException.
 */
static int decodeInternalURL(String url) {
	if (url != null && url.startsWith("o:")) {
		return url.charAt(2);
	}
	return -1;
}


/**
 * Inverse of decodeInternalURL: 120 gives "o:x".
 */
static String encodeInternalURL(int action) {
	return "o:" + (char) action;
}


static boolean isAction(String url, String actionData) {
	return (url == null ? false : url.startsWith(actionData));
}


/**
 * Without a colon, indexOf returns -1 and the whole string comes back.
 */
static String stripAction(String url) {
	return url.substring(url.indexOf(':') + 1);
}


/**
 * Wrapping parameters in '&' delimits every variable on both sides: "&name&" gives "", "&name="
 * gives the unescaped value up to the next '&', absence gives null. For "a=1&b", "b" gives "" and
 * "a" gives "1".
 */
static String getFormVarValue(String parameters, String variable) {
	if (parameters != null && variable != null) {
		String query = new StringBuffer().append('&').append(parameters).append('&').toString();
		if (query.indexOf(new StringBuffer().append('&').append(variable).append('&').toString()) >= 0) {
			return "";
		} else {
			int i = query.indexOf(new StringBuffer().append('&').append(variable).append('=').toString());
			if (i >= 0) {
				// + 2 skips the leading '&' and the '='.
				int vstart = i + variable.length() + 2;
				int vend = query.indexOf('&', vstart);
				return unescape(query.substring(vstart, vend));
			}
		}
	}
	return null;
}


static boolean getFormVarExistence(String parameters, String variable) {
	return (getFormVarValue(parameters, variable) != null);
}


/**
 * If the string starts with one or two digits followed by a slash, remove them
 */
static String stripURL(String url) {
	// "12/abc" becomes "abc", while "123/abc" and "1/" stay as they are.
	if (url != null && url.length() > 0) {
		int slash = url.indexOf('/');
		if (Character.isDigit(url.charAt(0))
				&& (slash == 1 || slash == 2)
				&& slash + 1 < url.length()) {
			return url.substring(slash + 1);
		}
	}
	return url;
}


/**
 * Remove the http preface and www stub from a url, if present.
 */
static String simplifyURL(String url) {
	if (url.startsWith("http://")) {
		url = url.substring("http://".length());
	} else if (url.startsWith("https://")) {
		url = url.substring("https://".length());
	}
	if (url.startsWith("www.")) {
		url = url.substring("www.".length());
	}
	return url;
}


/**
 * Test whether two URLs match, regardless of "http://" and "www." presence.
 */
static int matchURL(String url1, String url2) {
	final int i = url1.indexOf("://");
	final int k = url1.indexOf("www.");
	int offset = 0;
	if (startsWithIgnoreCase(url1, "http://", 0)
			&& !startsWithIgnoreCase(url2, "http://", 0)) {
		offset = "http://".length();
	}
	if (startsWithIgnoreCase(url1, url2, offset)) {
		return 0;
	} else if (k == 0
			&& startsWithIgnoreCase(url1, url2, offset + "www.".length())) {
		return "www.".length();
	} else if (i != -1
			&& startsWithIgnoreCase(url1, url2, i + "://".length())) {
		return i + "://".length();
	} else if (i != -1 && k == i + "://".length()
			&& startsWithIgnoreCase(url1, url2, k + "www.".length())) {
		return k + "www.".length();
	} else return -1;
}


/**
 * Compares from the last char backwards; an offset leaving too little room returns false without
 * reading.
 */
static boolean startsWithIgnoreCase(String str, String prefix, int offset) {
	if (offset < 0 || offset > str.length() - prefix.length()) {
		return false;
	}
	for (int i = prefix.length() - 1; 0 <= i; --i) {
		if (Character.toLowerCase(str.charAt(i + offset))
				!= Character.toLowerCase(prefix.charAt(i))) {
			return false;
		}
	}
	return true;
}


/**
 * An empty substr returns fromIndex (negatives clamped to 0) even past the end of str.
 */
static int indexOfIgnoreCase(String str, String substr, int fromIndex) {
	fromIndex = Math.max(0, fromIndex);
	if (substr.length() == 0) {
		return fromIndex;
	} else if (fromIndex <= str.length() - substr.length()) {
		for (int i = fromIndex; i <= str.length() - substr.length(); ++i) {
			if (startsWithIgnoreCase(str, substr, i)) {
				return i;
			}
		}
	}
	return -1;
}


/**
 * With '*': 0 gives a feed address carrying the current time, '*' and '#' give the toggles, 1 to 9
 * the speed dial at index symbol - '1'. With '#', digits and symbols map to internal actions.
 * returnLabel picks the label over the address; unknown pairs give null.
 */
static String getShortcut(int prefix, int symbol, boolean returnLabel) {
	String address = null;
	String label = null;
	
	if (prefix == '*') {
		if (symbol == '0') {
			// Show activity feed
			address = "feed:start//" + System.currentTimeMillis();
			label = getString(STR_ID_FEEDS);
		}
		
		// Full screen mode
		if (symbol == '*') {
			if (disableFullScreenMode) {
				return null;
			}
			// 120 and 39 equal the full-screen and landscape toggle action codes declared above.
			address = encodeInternalURL(120);
			label = getString(STR_ID_CHANGE_WINDOW_SIZE);
		} else if (symbol == '#') {
			if (disableRotation) {
				return null;
			}
			address = encodeInternalURL(39);
			label = getString(STR_ID_TOGGLE_LANDSCAPE_MODE);
		}
		
		// Speed dial
		if ('1' <= symbol && symbol <= '9') {
			// '1' to '9' map to indices 0 to 8; an empty or missing slot leaves address null.
			Object[] speedDial = getEntry(speedDials, symbol - '1');
			if (speedDial != null && !speedDialEmpty(speedDial)) {
				// The label prefers the title in slot 1 and falls back to the address, both passed
				// through simplifyURL.
				address = "ext:" + speedDial[0];
				String url = (String)speedDial[1];
				label = simplifyURL(url == null || url.length() == 0
						? address : url);
			}
		}
	} else if (prefix == '#') {
		String protocolPrefix = "";
		int action;
		int name;
		// Each number equals one of the action codes above: 83 reload, 80 open URL, 90 bookmarks,
		// 119 next tag, 65 start, 86 history, 77 page info, 89 bookmark, 73 settings, 127 find, 82
		// forward.
		switch (symbol) {
			case '0':
				action = 83;
				name = STR_ID_RELOAD;
				break;
			
			case '1':
				action = 80;
				name = STR_ID_ENTER_ADDRESS_SHORTCUT;
				break;
			
			case '2':
				action = 90;
				name = STR_ID_BOOKMARKS;
				break;
			
			case '3':
				action = 119;
				name = STR_ID_NEXT_TAG;
				break;
			
			case '4':
				action = 65;
				name = STR_ID_START_PAGE_SHORTCUT;
				break;
			
			case '5':
				action = 86;
				name = STR_ID_HISTORY;
				break;
			
			case '6':
				action = 77;
				name = STR_ID_PAGE_INFO_SHORTCUT;
				// These two actions get extra prefixes placed before the "o:" URL.
				protocolPrefix = "nint:";
				break;
			
			case '7':
				action = 89;
				name = STR_ID_SAVE_BOOKMARK_SHORTCUT;
				protocolPrefix = "nint:dialog:";
				break;
			
			case '8':
				action = 73;
				name = STR_ID_SETTINGS;
				break;
			
			case '*':
				action = 127;
				name = STR_ID_FIND_IN_PAGE;
				break;
			
			case '#':
				action = 82;
				name = STR_ID_FORWARD;
				break;
			
			default:
				return null;
		}
		address = protocolPrefix + encodeInternalURL(action);
		label = getString(name);
	}
	
	return (returnLabel ? label : address);
}


/**
 * Return the prefix and symbol for this shortcut
 */
static char[] findShortcut(String address) {
	// Returns the first prefix and symbol whose getShortcut address equals address, equals it with
	// "ext:" or "nint:" added, or is a feed address when address is one too; with no match both
	// chars stay 0. This calls getShortcut up to 24 times.
	char shortcut[] = new char[2];

	// strip the speed dial action prefix
	if (isAction(address, "speeddial:")) {
		// Drops the 10-char action prefix plus the next two characters.
		address = address.substring(12);
	}
	for (int i = 0; i < "#*".length(); ++i) {
		char prefix = "#*".charAt(i);
		for (int j = 0; j < "1234567890#*".length(); ++j) {
			char symbol = "1234567890#*".charAt(j);
			String compare = getShortcut(prefix, symbol, false);
			if (compare != null
					&& (compare.equals(address)
							|| compare.equals("ext:" + address)
							|| compare.equals("nint:" + address)
							|| compare.startsWith("feed:start") && address.startsWith("feed:start"))) {
				shortcut[0] = prefix;
				shortcut[1] = symbol;
				return shortcut;
			}
		}
	}
	return shortcut;
}


/**
 * Treats the argument as an id relative to the current size: adds currentFontSize * 2, clamps to
 * 0..4 (0..6 with bitmap fonts), clears the style bit and restores the argument's. With
 * currentFontSize 1, id 1 gives 3 (bold medium); with size 3 and bitmap fonts, 7 clamps to 6 and
 * becomes 7, the bold bitmap id.
 */
static int adjustFontSize(int sizeChange) {
	// High bits select the size, the low bit the style (0=normal; 1=bold).
	int style = sizeChange & 1;
	int farthest = clamp(currentFontSize * 2 + sizeChange
			, 0, disableBitmapFonts ? 4 : 6);
	sizeChange = farthest & ~1;
	sizeChange += style;
	return sizeChange;
}

/**
 * Undoes the size shift, so adjustFontSize(getAbsoluteFont(i)) returns i whenever i lies inside
 * the clamp range.
 */
static int getAbsoluteFont(int fontId) {
	return fontId - currentFontSize * 2;
}

static boolean isBold(int fontId) {
	return ((fontId & 1) != 0);
}


static void perhapsLoadBitmapFonts() {
	if (!disableBitmapFonts) {
		try {
			if (bitmapRegular == null) {
				bitmapRegular = new BitmapFont(false);
			}
			if (bitmapBold == null) {
				bitmapBold = new BitmapFont(true);
			}
		} catch (OutOfMemoryError oome) {
			System.gc();
			disableBitmapFonts = true;
			fontHeader = null;
			log(oome, "Utils.perhapsLoadBitmapFonts");
		} catch (Throwable t) {
			// Bitmap fonts unavailable
		}
	}
}


/**
 * Only the low bit matters, so relative and absolute ids both work.
 */
static BitmapFont getBitmapFont(int fontId) {
	if (isBold(fontId)) {
		return bitmapBold;
	} else {
		return bitmapRegular;
	}
}


/**
 * Measures ink extents first for the command font at the current size, plain and bold, over
 * command labels 0 to 14 and strings 20 to 23, copying them into slots 6 and 7; then measures all
 * six text fonts; finally slots 6 and 7 become differences from the text fonts' values.
 */
static void calculateFontHeights() {
	// initialize each to -128, the most negative a byte can hold
	fontBottomOffset[adjustFontSize(0)] = -128;
	fontTopOffset[adjustFontSize(0)] = -128;
	fontBottomOffset[adjustFontSize(1)] = -128;
	fontTopOffset[adjustFontSize(1)] = -128;
	for (int i = 0; i <= 14; i++) {
		calculateFontHeights(adjustFontSize(0), Application.commands[i].getLabel());
		calculateFontHeights(adjustFontSize(1), Application.commands[i].getLabel());
	}
	for (int i = 20; i <= 23; i++) {
		calculateFontHeights(adjustFontSize(0), Utils.getString(i));
		calculateFontHeights(adjustFontSize(1), Utils.getString(i));
	}
	// Slots 6 and 7 hold the command bar offsets for plain and bold
	fontTopOffset[FONT_PLAIN_COMMAND] = fontBottomOffset[adjustFontSize(0)];
	fontTopOffset[FONT_BOLD_COMMAND] = fontBottomOffset[adjustFontSize(1)];
	fontBottomOffset[FONT_PLAIN_COMMAND] = fontBottomOffset[adjustFontSize(0)];
	fontBottomOffset[FONT_BOLD_COMMAND] = fontBottomOffset[adjustFontSize(1)];
	
	log("fontinfo", "command bar offsets for plain: "
			+ fontTopOffset[FONT_PLAIN_COMMAND] + ", " + fontBottomOffset[FONT_PLAIN_COMMAND]);
	log("fontinfo", "command bar offsets for bold: "
			+ fontTopOffset[FONT_BOLD_COMMAND] + ", " + fontBottomOffset[FONT_BOLD_COMMAND]);
	// Resetting to -128 first lets the Math.max in the measurement take the measured value.
	for (int i = 0; i < FONT_COUNT; i++) {
		fontTopOffset[i] = fontBottomOffset[i] = -128;
		calculateFontHeights(i, "\u00c5\u8ba4\u5343I[jg"); // accented, CJK and latin letters with ascenders and descenders
		log("fontinfo", "TestString gives fto " + fontTopOffset[i] + " and bto " + fontBottomOffset[i]);
	}
	// Make the command bar offsets relative to the recalculated text font offsets
	fontTopOffset[FONT_PLAIN_COMMAND] -= fontBottomOffset[adjustFontSize(0)];
	fontTopOffset[FONT_BOLD_COMMAND] -= fontBottomOffset[adjustFontSize(1)];
	fontBottomOffset[FONT_PLAIN_COMMAND] -= fontBottomOffset[adjustFontSize(0)];
	fontBottomOffset[FONT_BOLD_COMMAND] -= fontBottomOffset[adjustFontSize(1)];
}


/**
 * Draws testString at y = 10 into a white image 10 pixels taller than the font and scans rows
 * bottom-up. bto becomes the lowest ink row's distance above the image bottom (0 or negative) and
 * fto the negated top ink row, stored as fto + 10; stored values keep the maximum over calls.
 */
static void calculateFontHeights(int whichFont, String testString) {
	if (testString.length() == 0) return;
	// Ids 6 and 7 are skipped, so command slots change only through the copies in
	// calculateFontHeights().
	if (whichFont >= 6) return;
	//!
	//!		Do a general run-through of characters to determine
	//!		the top and bottom offsets in this font.
	//!
	int sx, sy;
	Font ft = fonts[whichFont];
	sx = ft.stringWidth(testString);
	int cw = ft.charWidth(testString.charAt(0));
	//!
	//!		Create a temporary image to draw the string on.
	//!
	int fullHeight = 10 + ft.getHeight();	// widen the "picture" (maybe more than necessary)
	Image image = Image.createImage(sx, fullHeight);
	Graphics g = image.getGraphics();
	int[] buffer = new int[sx];
	//!
	//!		Get the background colour, assuming it is clear.
	//!
	fillRect(g, 0, 0, sx, fullHeight, 0x00FFFFFF);
	image.getRGB(buffer, 0, 1, 0, 0, 1, 1);
	int backColor = buffer[0];
	//!
	//!		Draw the string on the image and scan it row by row.
	//!
	g.setColor(0x00000000);
	g.setFont(ft);
	g.drawString(testString, 0, 10, 0);
	int bto = 0;	// bottom offset
	int fto = 0;	// top offset
	boolean seto = false;
	boolean okF = false;
	//!
	//!		Scan from the bottom up to find the actual top and bottom of the glyphs.
	//!
	for (int row = fullHeight - 1; row >= 0; row--) {
		image.getRGB(buffer, 0, sx, 0, row, sx, 1);
		for (int j = 0; j < sx; j++) {
			if (buffer[j] != backColor) {
				if (! seto) {
					seto = true;
					// The first ink row found from the bottom sets bto once; fto keeps moving up
					// with every ink row.
					bto = (row + 1 - fullHeight);
				}
				okF = j >= cw;
				fto = - row;
			}
		}
	}
	// okF reflects the last ink pixel found, in the topmost ink row: when it lies at or past the
	// first char's width, the top offset shrinks by one.
	if (okF) fto++;
	// Cast to byte; the values stay small because the image is only 10 pixels taller than the
	// font.
	fontTopOffset[whichFont] = (byte) Math.max(fontTopOffset[whichFont], fto + 10);
	fontBottomOffset[whichFont] = (byte) Math.max(fontBottomOffset[whichFont], bto);
}


/**
 * Draws the first char alone, then the whole string, into a one-char-wide image; any differing
 * pixel means the platform laid out the string differently from its first char. An empty array
 * returns false before drawing.
 */
static boolean detectBiDiSupport(char[] testString) {
	String testStr = new String(testString);
	if (testString.length == 0) return false;
	char testChar = testString[0];
	Font f = Font.getDefaultFont();
	int w = f.charWidth(testChar);
	int h = f.getHeight();
	if (w < 1) w = 1;
	Image image = Image.createImage(w, h);
	Graphics g = image.getGraphics();
	int[] rgbChar = new int[(image.getWidth() * image.getHeight())];
	int[] rgbString = new int[(image.getWidth() * image.getHeight())];
	g.setColor(0x00FFFFFF);
	g.fillRect(0, 0, image.getWidth(), image.getHeight());
	g.setColor(0x00000000);
	g.drawChar(testChar, 0, 0, Graphics.TOP | Graphics.LEFT);
	image.getRGB(rgbChar, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
	// Reset the image to white
	g.setColor(0x00FFFFFF);
	g.fillRect(0, 0, image.getWidth(), image.getHeight());
	g.setColor(0x00000000);
	g.drawString(testStr, 0, 0, Graphics.TOP | Graphics.LEFT);
	image.getRGB(rgbString, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
	boolean outcome = false;
	for (int i = 0; i < rgbString.length; i ++) {
		if (rgbString[i] != rgbChar[i]) outcome = true;
	}
	log("detect", "Implementation reverses LTR writing: " + outcome);
	return outcome;
}


/**
 * fontId is 0 (plain) or 1 (bold) here, selecting command slot 6 or 7.
 */
static int getBarFontHeight(int fontId) {
	return getFontHeight(fontId) + fontTopOffset[fontId + FONT_PLAIN_COMMAND] + fontBottomOffset[fontId + FONT_PLAIN_COMMAND];
}


/**
 * A relative id: bitmap ids (6 and up) use the fixed bitmap height, the rest the platform height
 * plus the measured offsets.
 */
static int getFontHeight(int fontId) {
	if ((fontId = adjustFontSize(fontId)) >= 6) {
		return BitmapFont.getHeight();
	} else {
		return fonts[fontId].getHeight() + fontTopOffset[fontId] + fontBottomOffset[fontId];
	}
}


/**
 * Takes an absolute id; when the platform baseline is not positive it falls back to the height
 * plus the bottom offset.
 */
static int getFontBaseline(int fontId) {
	return (fonts[fontId].getBaselinePosition() > 0)
			? fonts[fontId].getBaselinePosition()
			: (fonts[fontId].getHeight() + fontBottomOffset[fontId]);
}


/**
 * Relative id; the pixel-measured path is used only while the broken-width workaround is on.
 */
static int getCharsWidth(int fontId, char[] s, int offset, int len) {
	fontId = adjustFontSize(fontId);
	if (fontId >= 6) {
		return getBitmapFont(fontId).charsWidth(s, offset, len);
	} else {
		if (!brokenCharWidthWorkaround) {
			return fonts[fontId].charsWidth(s, offset, len);
		} else {
			return altCharsWidth(fontId, s, offset, len);
		}
	}
}


/**
 * Always goes through altCharWidth, which defers to the platform unless the workaround is on.
 */
static int getCharWidth(int fontId, char c) {
	fontId = adjustFontSize(fontId);
	if (fontId >= 6) {
		return getBitmapFont(fontId).charWidth(c);
	} else {
		return altCharWidth(fontId, c);
	}
}


/**
 * Relative id; with the workaround the string is measured char by char through the cache.
 */
static int getStringWidth(int fontId, String s) {
	fontId = adjustFontSize(fontId);
	if (fontId >= 6) {
		return getBitmapFont(fontId).stringWidth(s);
	} else {
		if (!brokenCharWidthWorkaround) {
			return fonts[fontId].stringWidth(s);
		} else {
			return altCharsWidth(fontId, s.toCharArray(),
					0, s.length());
		}
	}
}


// ---------------------------------------------------------------------------
// Workaround for implementations that report wrong character widths:
// measure the drawn glyph and cache the result.
// ---------------------------------------------------------------------------
static int altCharWidth(int fontId, char testChar) {
	// Measured only with the workaround on and for chars up to 2047 other than space; cached
	// widths return at once and other chars use the platform width.
	if (brokenCharWidthWorkaround && testChar != ' ' && testChar <= 2047) {
		if (charWidths[fontId][testChar] != -1) {
			return charWidths[fontId][testChar];
		}
		// Okay, we've got to do this ourselves.
		int h = fonts[fonts.length - 1].getHeight();
		if (brokenCharWidthImg == null) {
			brokenCharWidthImg = Image.createImage(32, h);
		}
		Graphics g = brokenCharWidthImg.getGraphics();
		g.setColor(-1);
		g.fillRect(0, 0, 32, h);
		g.setColor(0x00000000);
		g.setFont(fonts[fontId]);
		g.drawChar(testChar, 0, 0, Graphics.TOP | Graphics.LEFT);

		int buffer[] = new int[32 * h];
		brokenCharWidthImg.getRGB(buffer, 0, 32, 0, 0, 32, h);
		// The bottom-right pixel is taken as background.
		int color = buffer[buffer.length - 1];
		int x = 0;
		// Scans backwards; on an ink pixel, i & 31 is its column and i &= ~31 jumps to column 0 of
		// that row so the decrement continues on the previous row. i = 100 is column 4 of row 3; i
		// becomes 96 and the next i is 95.
		for (int i = 32 * h - 1; i >= 0; i--) {
			if (buffer[i] != color) {
				x = Math.max(i & 31, x);
				i &= ~31; // skip the rest of this row
			}
		}
		// add a margin of two pixels
		x += 2;
		// x is at most 31 + 2 = 33, so the byte cast holds it.
		return charWidths[fontId][testChar] = (byte)x;
	} else {
		return fonts[fontId].charWidth(testChar);
	}
}


   static int bytePos;    // number of pending bits not yet written
   static int bits;       // the pending bits
   static int bitWidth;   // current width of an entry
   static int escapeCode; // only the highest bit of width 'bitWidth' set
   
	/**
	 * Sums per-char widths through the measurement cache.
	 */
	static int altCharsWidth(int font, char[] chars, int offset, int len){
      int width = 0;
      for(int i = offset; i < offset + len; i++)
         width += altCharWidth(font, chars[i]);
      return width;
	}
	
	/**
	 * Bitmap ids draw through BitmapFont; platform fonts get y shifted by the measured top offset,
	 * and the workaround draws via drawString instead of drawChars.
	 */
	static void drawChars(Graphics g, int font, char[] chars, int offset, int len, int x, int y, int anchor){
      font = adjustFontSize(font);
      if (font >= 6) {
         getBitmapFont(font).drawChars(g, chars, offset, len, x, y, anchor);
         return;
      }
      
      g.setFont(fonts[font]);
      if(Utils.drawCharsWorkaround){
         g.drawString(new String(chars, offset, len), x, y + fontTopOffset[font], anchor);
      }else{
         g.drawChars(chars, offset, len, x, y + fontTopOffset[font], anchor);
      }
	}
	
	/**
	 * Same dispatch as drawChars, always through drawString.
	 */
	static void drawString(Graphics g, int font, String str, int x, int y, int anchor){
      font = adjustFontSize(font);
      if (font >= 6) {
         getBitmapFont(font).drawString(g, str, x, y, anchor, 0);
         return;
      }
      
      g.setFont(fonts[font]);
		g.drawString(str, x, y + fontTopOffset[font], anchor);
	}
	

   /**
    * Builds fontHeader: a 32-byte SHA-256 over each font's ascent, height and the widths of 13
    * sample chars (plus one byte when bitmap fonts are on), followed on a full update by each
    * font's id, ascent, descent and an encoded width table for chars 1 to 0xFFFF.
    */
   static void updateFontHeader(boolean fullUpdate) throws IOException{

      log("fontinfo", "updateFontHeader, full=" + fullUpdate);

      // the header starts with a 32 byte hash of the font metrics;
      // a full update appends the encoded character widths of every font

      SHA256Digest d = new SHA256Digest();

      char[] wideChars = new char[] {
               ' ', 'm', 'i', '0', 'å', 'ا', 'ן', 'Ψ', 'ю', 'І', 'ぁ', '一', '㌏'
      };
      
      fontStream = new DirectByteArrayOutputStream(32);

      // count how many steps there will be, for progress display
      fontProgressMax = disableBitmapFonts ? 165743 : 220991;
      
      for(int i = 0; i < FONT_COUNT; ++i) {
         // descent = height - baseline - top offset, floored at 0; ascent is the rest of the
         // height.
         int descent = Math.max(0, getFontHeight(getAbsoluteFont(i)) - getFontBaseline(i) - fontTopOffset[i]);
         int ascent = getFontHeight(getAbsoluteFont(i)) - descent;
         
         fontStream.write(ascent);
         fontStream.write(getFontHeight(getAbsoluteFont(i)));
         
         // hash few wide characters
         for(int j = 0; j < wideChars.length; ++j) {
            fontStream.write(altCharWidth(i, wideChars[j]));
         }
         
         d.update(fontStream.getBuf(), 0, fontStream.size());
         // Only fed into the hash; the bytes are cleared for the next font.
         fontStream.reset();
      }
      
      perhapsLoadBitmapFonts();
      if (!disableBitmapFonts) {
          // mark in the hash that bitmap fonts are in use
          d.update(1);
       }
      
      // The stream is sized to 32 bytes and the digest written straight into its buffer, so the
      // header starts with the hash.
      fontStream.setSize(32);
      d.doFinal(fontStream.getBuf(), 0);
      if(fullUpdate){
         for(int i = 0; i < FONT_COUNT; ++i) {
            int descent = Math.max(0, getFontHeight(getAbsoluteFont(i)) - getFontBaseline(i) - fontTopOffset[i]);
            int ascent = getFontHeight(getAbsoluteFont(i)) - descent;
            
            log("fontinfo", "a: " + ascent + ", d: " + descent + ", h: " + getFontHeight(getAbsoluteFont(i)) + " gh: " + fonts[i].getHeight() + ", gbl: " + fonts[i].getBaselinePosition()+ ", gbl: " + getFontBaseline(i));
            fontStream.write(i);
            fontStream.write(ascent);
            fontStream.write(descent);
            
            // Covers chars 1 to 0xFFFF, appending to fontStream after the id and metrics.
            calculateFontInfo(i, 1, (char)0xffff, false);
            
         }
         
         if (!disableBitmapFonts) {
             // Bitmap fonts get ids 6 and 7, an ascent of height - 2 and a fixed descent of 2.
             for(int i = 0; i < 2; ++i) {
                log("fontinfo", "(bitmap " + getBitmapFont(i) + "), ascent " +
                      (BitmapFont.getHeight() - 2) + " d: " + 2 + ", h: " + getFontHeight(getAbsoluteFont(6 + i)));
                
                fontStream.write(6 + i);
                fontStream.write(BitmapFont.getHeight() - 2);
                fontStream.write(2);
                
                calculateFontInfo(i, 1, (char)0xffff, true);
             }
         }
      }

      fontHeader = fontStream.toByteArray();
      fontStream = null;
      
      log("fontinfo", "'F' header length " + fontHeader.length + " max progress=" + fontWidthProgress);      
      fontWidthProgress = -1;
   }

   /**
    * Delta-encodes widths bit by bit: each char's width minus the previous one, signed in bitWidth
    * bits from 4 up. Runs of the same delta go out literally below 4 repeats, else as escape plus
    * count; a delta that does not fit first emits escape plus 1 and widens every later entry by
    * one bit. Escape plus 2 introduces a 16-bit count and escape plus 3 ends the table.
    */
   static void calculateFontInfo(int fontId, int start, char end, boolean bitmap) {
      final int BITS = 4;
      
      BitmapFont bf = bitmap ? getBitmapFont(fontId) : null;
      
      log("fontinfo", "calculating font... bitmap=" + bitmap);
      
      bytePos = 0;
      bitWidth = BITS;
      // The escape is 1000 in binary at width 4; the loop below keeps deltas within -7..7 there,
      // so this pattern never occurs as a delta.
      escapeCode = (1 << (bitWidth - 1));
      
      int prevWidth = 0;
      int prevDelta = Integer.MAX_VALUE;

      int repeatCount = 0;
      
      // pairs of character ranges whose widths are not encoded
      int[] ranges = new int[] {
         1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751, 55296, 64255, 65536
      };
      // The ranges are (first, last) pairs of chars whose widths are not encoded; the final 65536
      // lies above every char and only stops further range matches.
      int currRange = 0;
      
      while(start <= end) {
         int n = prevWidth;
         prevWidth = bitmap ? bf.charWidth((char) start++) : altCharWidth(fontId, (char) start++);
         
         fontWidthProgress++;
         
         int width = prevWidth - n;
         n = Math.abs(width);
         
         log("fontinfo_details", "" + (char)(start-1) + " (" + (start-1) + ") has width " + prevWidth + " and delta " + width + " (" + byteToBin(width, 8) + ")");
         
         // Same delta as before: counted, not written. A range start always breaks the run so the
         // range marker gets written.
         if (width == prevDelta && start - 1 != ranges[currRange]) {
            ++repeatCount;
            continue;
         }
         
         if (repeatCount > 0) {
            // Up to 3 repeats are cheaper written out: 3 repeats at width 4 cost 12 bits, against
            // 4 + 8 for escape and count.
            if (repeatCount < 4) {
               for(int j = 0; j < repeatCount; ++j)
                  writeBits(prevDelta, bitWidth);
            } else {
               writeBits(escapeCode, bitWidth);
               // Counts up to 2^(2·bitWidth−1), 128 at width 4, fit the 2·bitWidth-bit field,
               // larger ones use code 2 plus 16 bits. Since this path handles only counts of 4 or
               // more, field values 1, 2 and 3 stay free as the widen, long-run and end codes.
               if (repeatCount <= (1 << (2 * bitWidth - 1))) {
                  writeBits(repeatCount, 2 * bitWidth);
               } else {
                  writeBits(2, 2 * bitWidth);
                  writeBits(repeatCount, 16); 
               }
            }
            repeatCount = 0;
         }
         
         // while the delta doesn't fit the current bit width, write the
         // escape code followed by 1 and widen the entries by one bit
         while(n >>> (bitWidth - 1) != 0) {
            // Escape plus count field 1 means "widen": every entry from here on is one bit wider.
            writeBits(escapeCode, bitWidth);
            writeBits(1, 2 * bitWidth);
            
            ++bitWidth;
            escapeCode = (1 << (bitWidth - 1));
         }
         
         writeBits(width, bitWidth);
         
         if (start - 1 == ranges[currRange]) {
           // at the start of a skipped range write a zero delta and count
           // the skipped characters as repeats of it
           width = 0;
           writeBits(width, bitWidth);
           // For range 1..31 at char 1, the zero delta written above covers char 2, the 31 - 1 - 1
           // = 29 repeats cover chars 3 to 31, and start jumps to 32.
           repeatCount = ranges[currRange + 1] - ranges[currRange] - 1;
           start = ranges[currRange + 1] + 1;
           currRange += 2;
         }
         prevDelta = width;
      }
      
      // A trailing run always uses the long form with a 16-bit count.
      if (repeatCount > 0) {
         writeBits(escapeCode, bitWidth);
         writeBits(2, 2 * bitWidth);
         writeBits(repeatCount, 16);
      }
      
      // end marker
      writeBits(escapeCode, bitWidth);
      writeBits(3, 2 * bitWidth);
      
      // write last if byte is incomplete
      if (bytePos != 0) {
         // Left-aligns the remaining bits in the last byte, zero-padding on the right.
         fontStream.write(bits << (8 - bytePos));
      }
      
      // Only its length is used, for the log.
      byte[] fontInfo = fontStream.toByteArray();
      log("fontinfo", "total fontinfo size is " + fontInfo.length + " bytes");
   }

   /**
    * Debug helper: '%' then length bits MSB first, with a space after each group of four counted
    * from the right, so (5, 8) gives "%0000 0101 ".
    */
   static String byteToBin(int b, int length) {
      StringBuffer buf = new StringBuffer(length + 1 + length / 4);
      buf.append('%');
      for(int i = length - 1; i >= 0; --i) {
         buf.append(b >>> i & 1);
         if (i % 4 == 0) buf.append(' ');
      }
      return buf.toString();
   }

   /**
    * Appends one bit and flushes a full byte.
    */
   static void writeBit(int b) {
      bits <<= 1;
      bits |= b;
      bytePos++;
      if (bytePos >= 8) {
         fontStream.write(bits);
         bits = 0;
         bytePos = 0;
      }
   }
   
   /**
    * Appends the low n bits of val to the pending bits and flushes whole bytes from the top: with
    * 3 pending, writing 8 makes 11, the top 8 go out and 3 stay pending. OutputStream.write keeps
    * only the low 8 bits, so higher leftovers drop away.
    */
   static void writeBits(int val, int n) {  
      log("fontinfo_details", "write " + n + " bits, " + byteToBin(val, n) + ", bytepos " + bytePos);
      
      bits <<= n;
      // Masking stores negative deltas in two's complement, so -3 at width 4 becomes 1101.
      bits |= val & ((1 << n) - 1);
      bytePos += n;
      
      while (bytePos >= 8) {
         // write the current byte and update position 
         bytePos -= 8;
         fontStream.write(bits >> bytePos); // writes right-most bits
         log("fontinfo_details", "had to write " + byteToBin(bits >> bytePos, 8));
      }
   }
   
   /**
    * With the cache disabled it is dropped; a null URL or missing table starts a new 20-slot
    * table; otherwise only that URL's image and slot are freed.
    */
   static void clearScaledFaviconCache(String sourceURL) {
      if (!useScaledFaviconCache) {
         scaledFaviconCache = null;
         scaledFaviconKeys = null;
      } else if (sourceURL == null || scaledFaviconCache == null) {
         scaledFaviconCache = new Hashtable(20);
         scaledFaviconKeys = new Object[20];
      } else {
         scaledFaviconCache.remove(sourceURL);
         for(int i = 0; i < 20; i++) {
            if (sourceURL == null || sourceURL.equals(scaledFaviconKeys[i])) {
               scaledFaviconKeys[i] = null;
            }
         }
      }
   }
   
   /**
    * Returns the favicon scaled to the app's favicon size. Empty input falls back to the default
    * icon, which then also serves as the cache key. On a cache miss the first free slot is taken,
    * or a random one is evicted.
    */
   static Image scaleAndCacheFavicon(byte[] favicon, Object icon){
      log("iconcache", "Requested icon for icon at " + icon);
      
      int pos = -1;
      if(favicon == null || favicon.length == 0 || icon == null) {
         icon = favicon = Application.defaultFavIcon;
         log("iconcache", "No icon, using default");
      }
      
      if (useScaledFaviconCache) {
         if (scaledFaviconCache == null) {
            scaledFaviconCache = new Hashtable(20);
            scaledFaviconKeys = new Object[20];
         }
         
         Image scaled = (Image) scaledFaviconCache.get(icon);
         
         if (scaled != null) {
            log("iconcache", "Icon found in cache");
            return scaled;
         } 
         
         for(int i = 0; i < 20; i++) {
            if (scaledFaviconKeys[i] == null) {
               pos = i;
               log("iconcache", "Not found in cache, puting into empty slot " + i);
               break;
            }
         }
         
         if(pos == -1){
            log("iconcache", "Not found in cache, replacing icon in slot " + pos);
            
            // Masking off the sign bit keeps the remainder in 0..19.
            pos = (rnd.nextInt() & 0x7fffffff) % 20;
            scaledFaviconCache.remove(scaledFaviconKeys[pos]);
         }
      }
      
      Object[] meta = new Object[3];
      // Without usable blending (or with the getRGB workaround) a meta array is passed, so
      // raw-pixel formats come back as pixels for pre-blending instead of an Image.
      Image scaled = decodeImage(favicon, 0, favicon.length, 256, haveAlphaBlending && !iDENgetRGBWorkaround ? null : meta);

      // Undecodable bytes retry with the default icon; the default itself is never retried, which
      // ends the recursion.
      if (scaled == null && meta[0] == null && favicon != Application.defaultFavIcon) {
         // bytes that don't decode get the default icon
         return scaleAndCacheFavicon(null, null);
      }

      if (meta[0] != null) {
         // raw pixel data was returned; rescale it if needed and
         // blend it onto the background, dropping the alpha channel
         log("iconcache", "Preblending favicon of type cimage");
         int height = ((Integer) meta[2]).intValue();
         // Raw pixels are rescaled to a square of the favicon size before blending.
         if(height != Browser.app.faviconSize){
            meta[0] = scaleImageRaw((int[])meta[0], ((Integer) meta[1]).intValue(), ((Integer) meta[2]).intValue(), Browser.app.faviconSize, SCALE_IMAGE_BILINEAR, true);
            meta[1] = new Integer(Browser.app.faviconSize);
            meta[2] = new Integer(Browser.app.faviconSize);
         }
         
         // Blends onto white (0xffffff), giving an opaque image.
         scaled = preBlendImage(meta, new int[] { 0xffffff }, 0);
      } else {
         int height = scaled.getHeight(); 
         if (height != Browser.app.faviconSize && !iDENgetRGBWorkaround) {
            log("iconcache", "Scaling favicon and preserving alpha");
            scaled = scaleImage(scaled, 0, Browser.app.faviconSize, SCALE_IMAGE_BILINEAR, true);
         }
      }
      
      if (useScaledFaviconCache) {
         // Stored under the icon key; a reused slot's old key was removed above.
         scaledFaviconCache.put(icon, scaled);

         scaledFaviconKeys[pos] = icon;
      }

      return scaled;
   }
   
   /**
    * Chooses the decoder by the first byte: 'R' raw ARGB, 'C' deflated 4-bit ARGB, 0x89 (PNG) or
    * anything with supportsJPEG to the platform, else the built-in JPEG decoder. scale is in 1/256
    * units, 256 meaning unscaled. A description array of length 3 makes the raw formats hand back
    * pixels, width and height and return null. A null result frees video memory and retries once.
    */
   static Image decodeImage(byte[] data, int offset, int length, int scale, Object[] description) {
      Image out = null;
      
      // try twice, freeing video memory after a failed attempt
      for(int attempt = 0; true; attempt++) {
         try {
            // Copies the bytes to offset 0 for devices that cannot decode from inside an array.
            if (imageOffsetWorkaround && offset != 0) {
               byte[] tmp = new byte[length];
               System.arraycopy(data, offset, tmp, 0, length);
               data = tmp;
               offset = 0;
            }
            
            if (data[offset] == 'R' || data[offset] == 'C') {
               int[] runValue = null;
               
               try {
                  int w = data[offset + 1];
                  int h = data[offset + 2];
                  runValue = new int[w * h];
                  
                  int n = offset + 3;
                  if (data[offset] == 'R') {
                     Utils.log("image", "decoding old icon format");
                     // Big-endian ARGB, 4 bytes per pixel after the 3-byte header.
                     for(int i = 0; i < w * h; i++, n+=4)
                        runValue[i] = ((data[n]&0xff) << 24) + ((data[n+1]&0xff) << 16) + ((data[n+2]&0xff) << 8) + (data[n+3]&0xff);
                  } else {
                     Utils.log("image", "CIMAGE of size <" + w + "," + h + ">");
                     
                     // Two bytes per pixel after inflating.
                     byte[] buffer = new byte[w*h*2];
                     Zup inflater = new Zup(buffer);
                     inflater.setInput(data, offset + 3, length - 3);
                     inflater.read(null, 0, buffer.length);
                     
                     // two bytes per pixel, 4 bits per channel (ARGB)
                     for(int i = 0; i < w*h*2; i++) {
                        int a, r, g, b;
                        // Each 4-bit channel is widened by repeating the nibble, so 0xA becomes
                        // 0xAA and 0xF becomes 0xFF.
                        a = (buffer[i] & 0xf0) >>> 4 | (buffer[i] & 0xf0);
                        r = (buffer[i] & 0x0f) << 4 | (buffer[i] & 0x0f);
                        i++;
                        g = (buffer[i] & 0xf0) >>> 4 | (buffer[i] & 0xf0);
                        b = (buffer[i] & 0x0f) << 4 | (buffer[i] & 0x0f);
                        // i was advanced once inside the loop, so i >> 1 is this pixel's index;
                        // the loop's i++ then moves to the next byte pair.
                        runValue[i >> 1] = (a << 24) + (r << 16) + (g << 8) + b;
                     }
                  }
                  
                  if (description != null && description.length == 3) {
                     description[0] = runValue;
                     description[1] = new Integer(w);
                     description[2] = new Integer(h);
                     return null;
                  }
                  
                  return Image.createRGBImage(runValue, w, h, true);
               }catch(Throwable e){
                  log(e, "Got exception when decoding RAW or deflated RAW");
                  return null;
               }
            } else if (supportsJPEG || data[offset] == (byte) 0x89) {
               // PNG, or any format left to the platform decoder
               out = Image.createImage(data, offset, length);
               if(scale != 256){
                  if(nokiaSymbian7RGBWorkaround || sonyEricssonSymbian7Workarounds || disableRefinedScale)
                     return null;
                  // New height is (height * scale * 256 + 0xFFFF) >> 16, height * scale / 256
                  // rounded up; 100 rows at scale 128 give 3342335 >> 16 = 50. Alpha is kept only
                  // for PNG.
                  out = scaleImage(out, 0, (out.getHeight() * scale * 256 + 0xffff) >> 16, SCALE_IMAGE_BILINEAR, data[offset] == (byte) 0x89);
               }
            } else {
               // Probably jpeg 
               JaypegDecoder img = new JaypegDecoder();
               
               // At full scale the decoder output is used as is, when it has a size.
               if (scale == 256) {
                  if (img.decode(data, offset, length, 0, false) == 0) {
                     if (img.resultWidth != 0 && img.resultHeight != 0)
                        out = Image.createRGBImage(img.imageData, img.resultWidth, img.resultHeight, false);
                  }
               } else {
                  if (disableRefinedScale)
                     return null;
                  
                  // figure max scaling possible by the decoder
                  int shift = 3;
                  while((256 >> shift) <= scale) shift--;
                  
                  // the first pass only reports the size (height in the upper
                  // 16 bits, width in the lower 16 bits)
                  int size = img.decode(data, offset, length, shift, true);
                  // shift is the largest of 3..0 for which 256 >> shift is above scale; for scale
                  // 100 the loop stops at shift 1, so the decoder halves and scaling does the
                  // rest. The first pass returns height in the upper 16 bits and width in the
                  // lower; if either shifts down to 0 (width 5 at shift 3) the image is skipped.
                  if ((size & 0xFFFF0000) >> (16 + shift) == 0 ||
                        (size & 0x0000FFFF) >> shift == 0) {
                     // image will be scaled to zero, just skip it
                     log("image", "Skipping image that's too small to scale");
                     return null;
                  }
                  
                  // decode at the reduced scale, then scale the rest of the way
                  if (img.decode(data, offset, length, shift, false) == 0) {
                     // The target height uses the full image height, so the final size is height *
                     // scale / 256 rounded up.
                     out = scaleImage(img.imageData, img.resultWidth, img.resultHeight, (img.height * scale * 256 + 0xFFFF) >> 16, SCALE_IMAGE_BILINEAR, false);
                  }
               }
            }
            
            // A zero-height image counts as a failure.
            if (out != null && out.getHeight() == 0)
               out = null;
         } catch(Throwable e){
            log(e, "Utils.decodeImage");
         }
         
         if (out != null || attempt >= 1)  {
             return out; 
         }
         
         // Frees video memory before the single retry.
         Browser.app.freeVideoMemory(attempt == 0 ? 0 : 3);
      }
   }
   
   /**
    * Blends each pixel over one background entry chosen by row; the image's last row maps to index
    * background.length - 2 + bgOffset, clamped to the array. Pixels with alpha byte 3 or less take
    * the background. The output is opaque.
    */
   public static Image preBlendImage(Object[] image, int[] background, int bgOffset) {
      int imgW, imgH;
      int[] imagePix;

      if(image == null || image.length != 3)
         return null;
      
      imgW = ((Integer) image[1]).intValue();
      imgH = ((Integer) image[2]).intValue();
      imagePix = (int[]) image[0];

      int[] outPix = new int[imgW * imgH];
      
      for (int y = 0; y < imgH; y++) {
         final int bgY = clamp(y + bgOffset + background.length - imgH - 1, 0, background.length - 1);
         for (int x = 0; x < imgW; x++) {
            final int idx = y * imgW + x;
            
            // Alpha + 1 runs 1..256 so that 256 - alpha is the exact background weight.
            int alpha = (imagePix[idx] >>> 24) + 1;
            
            int mask = 0xFF << 16;
            
            if (alpha > 4) {
                for (int j = 0; j < 3; j++) {
                   // The red term can reach 256 * 0xFF0000 = 0xFF000000, past the int sign bit;
                   // the unsigned >>> 8 still gives the right value because the sum never exceeds
                   // 32 bits.
                   outPix[idx] |= (((alpha * (imagePix[idx] & mask)) + ((256 - alpha) * (background[bgY] & mask))) >>> 8) & mask;
                   mask >>= 8;
                }
            }else if(alpha > 252){
            	outPix[idx] = imagePix[idx];
            }else{
            	outPix[idx] = background[bgY];
            }
         }
      }
      return Image.createRGBImage(outPix, imgW, imgH, false);
   }
   
   /**
    * ofs trims rows from the bottom: only the top height - ofs rows are read. The result always
    * keeps alpha, and its width follows from the scaled array length.
    */
   static Image scaleImage(Image i, int ofs, int newh, int scaleMethod, boolean alphaChannel){
      int h = i.getHeight() - ofs;

      int w = i.getWidth();
      int[] pix = new int[w * h];

      i.getRGB(pix, 0, w, 0, 0, w, h);

      int[] scaledBlock = scaleImageRaw(pix, w, h, newh, scaleMethod, alphaChannel);
      int newWidth = scaledBlock.length / newh;
      
      return Image.createRGBImage(scaledBlock, newWidth, newh, true);
   }
   
   /**
    * Same as above for pixels already in an array.
    */
   static Image scaleImage(int[] pix,
         int w, int h, int newh, int scaleMethod, boolean alphaChannel){
      int[] scaledBlock = scaleImageRaw(pix, w, h, newh, scaleMethod, alphaChannel);
      int newWidth = scaledBlock.length / newh;
      
      return Image.createRGBImage(scaledBlock, newWidth, newh, true);
   }
	
	private static int getColorComponent(int rgb, int bit)
	{
		return (rgb >> bit) & 0xFF;
	}
	
	/**
	 * Scales to target_height keeping the aspect ratio (width * target_height / height, at least
	 * 1). fp is the source step per target pixel in 1/256 units: 100 rows to 50 gives fp 512, a
	 * step of 2. Bilinear mode blends four neighbours with 8-bit weights, nearest mode copies one.
	 */
	static int[] scaleImageRaw(int[] rgbData, int width, int height, int target_height, int scaleMethod, boolean alphaChannel)
	{
		int target_width = Math.max(1, width * target_height / height);
		// Integer division, so a scale-up such as 10 to 30 rows gives fp 85, about a third of a
		// source pixel per target row.
		int fp = height * 256 / target_height;
		log("image", "bilinearScaleDown - target: " + target_width + " x " + target_height + " (" + (100 * fp / 256) + "%)");
		
		int[] result = new int[target_width * target_height];
		
		for (int ty = 0; ty < target_height; ty++)
		{
			// source pixel next to it
			int sy = Math.min(ty * fp / 256, height);

			// fraction in source pixels (which changes fp)
			int fy = ty * fp - sy * 256;

			for (int tx = 0; tx < target_width; tx++)
			{
				// source pixel next to it
				int sx = Math.min(tx * fp / 256, width);
				
				int target_array_index = (target_width * ty + tx);
				
				// 1: bilinear interpolation
				if (scaleMethod == SCALE_IMAGE_BILINEAR)
				{
					// fraction in source pixels (which changes fp)
					int fx = tx * fp - sx * 256;
					
					// pixel to the right
					int sxp = Math.min(sx + 1, width - 1);
					
					// pixel below
					int syp = Math.min(sy + 1, height - 1);
					
					// the 4 pixels to blend
					int p1 = rgbData[width * sy  + sx  ];
					int p2 = rgbData[width * sy  + sxp ];
					int p3 = rgbData[width * syp + sx  ];
					int p4 = rgbData[width * syp + sxp ];
					
					result[target_array_index] = 0;
					
					// blend each color component separately
					for (int shift = alphaChannel ? (3 * 8) : (2 * 8); shift >= 0; shift -= 8)
					{
						// Weights are 0xFF - f and f, so full weight is 255 and the sum is divided
						// by 255 * 255; alpha is blended only with alphaChannel.
						result[target_array_index] += (
								(( getColorComponent(p1, shift) * (0xFF -  fx) +  getColorComponent(p2, shift) * fx) * (0xFF - fy)
										+ ( getColorComponent(p3, shift) * (0xFF -  fx) +  getColorComponent(p4, shift) * fx) * fy
								) / (0xFF * 0xFF)) << shift;
					}
				}
				else
				{
					// Nearest mode takes the top-left neighbour.
					result[target_array_index] = rgbData[width * sy  + sx];
				}
				
				// without an alpha channel, every pixel is fully opaque
				if (!alphaChannel)
				{
					// Without an alpha channel the top byte is forced to 0xFF.
					result[target_array_index] |= 0xFF000000;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the named resource in chunks of whatever available() reports and joins them; stops
	 * once available() reports 0, returns an empty array if it does so at once, and gives null on
	 * a missing resource or any error.
	 */
	public static byte[] streamToByte(String name)
	{
		InputStream resourceStream = null;
		try
		{
			resourceStream = getResourceStream(name);
			if (resourceStream == null)
			{
				return null;
			}
			
			DataInputStream stream = new DataInputStream(resourceStream);
			byte[] data = new byte[0];
			
			while (stream.available() > 0)
			{
				byte[] chunk = new byte[stream.available()];
				stream.readFully(chunk, 0, chunk.length);
				
				if (data != null && chunk != null)
				{
					// append the chunk to the data read so far
					byte[] joined = new byte[data.length + chunk.length];
					System.arraycopy(data, 0, joined, 0, data.length);
					System.arraycopy(chunk, 0, joined, data.length, chunk.length);
					data = joined;
					continue;
				}
				
				data = chunk;
			}
			
			return data;
		}
		catch (Throwable e)
		{
			return null;
		}
		finally
		{
			closeGeneric(resourceStream);
		}
	}
	
	/**
	 * Copies a region's ARGB pixels into a new alpha image; besides the workaround branch,
	 * transform only swaps the dimensions for TRANS_ROT270.
	 */
	static Image cutImageWithAlpha(Image source, int x, int y, int width, int height, int transform)
	{
		if (iDENgetRGBWorkaround)
		{
			// plain region copy, without alpha handling
			return Image.createImage(source, x, y, width, height, transform);
		}
		
		int[] rgb_data = new int[width * height];
		source.getRGB(rgb_data, 0, width, x, y, width, height);
		
		if (transform == Sprite.TRANS_ROT270)
		{
			// the rotated image swaps its dimensions
			int t = width;
			width = height;
			height = t;
		}
		
		if (!haveAlphaBlending)
		{
			for (int t = 0; t < rgb_data.length; t++)
			{
				// pixels that are not fully opaque become fully transparent
				if (!(rgb_data[t] >>> 24 == 0xFF))
				{
					// Without blending, alpha becomes all-or-nothing: 0x80FF0000 turns into
					// 0x00FF0000, fully transparent.
					rgb_data[t] &= 0x00FFFFFF;
				}
			}
		}
		
		return Image.createRGBImage(rgb_data, width, height, true);
	}
	
	/**
	 * Works in place comparing RGB only; 0x80 alpha on a matching pixel keeps its 0x80 with the
	 * new RGB.
	 */
	static int[] replaceColorRaw(int[] sourceData, int oldColor, int newColor)
	{
		int unified_oldColor = oldColor & 0x00FFFFFF;
		int unified_newColor = newColor & 0x00FFFFFF;
		
		for (int t = 0; t < sourceData.length; t++)
		{
			if ((sourceData[t] & 0x00FFFFFF) == unified_oldColor)
			{
				// keep the alpha, replace the color
				sourceData[t] = ((sourceData[t] & 0xFF000000) | unified_newColor);
			}
		}
		
		return sourceData;
	}
	
	/**
	 * Saves the current clip and intersects it with the rectangle. The latest saved clip lives in
	 * lastClip*; it moves onto clipStack only when another pushClip comes before the popClip.
	 * Calls must pair with popClip, innermost first.
	 */
	static void pushClip(Graphics g, int x, int y, int width, int height)
	{
		if (clipCached)
		{
			// only in particular cases we save the clip to the stack (we always have one additional clip in memory)
			int[] clip = new int[4];
			clip[0] = lastClipX;
			clip[1] = lastClipY;
			clip[2] = lastClipWidth;
			clip[3] = lastClipHeight;
			clipStack.push(clip);
		}
		
		clipCached = true;
		
		lastClipX = g.getClipX();
		lastClipY = g.getClipY();
		lastClipWidth = g.getClipWidth();
		lastClipHeight = g.getClipHeight();
		
		// set clip, respecting the clip before
		clipRect(g, x, y, width, height);
	}
	
	/**
	 * Restores the cached clip when there is one, else pops the stack; an unmatched call throws
	 * EmptyStackException.
	 */
	static void popClip(Graphics g)
	{
		if (clipCached)
		{
			// the most recent clip is kept outside the stack
			clipCached = false;
			
			g.setClip(lastClipX, lastClipY, lastClipWidth, lastClipHeight);
		}
		else
		{
			int[] clip = (int[])clipStack.pop();
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
	}
	
	/**
	 * Intersects the rectangle with the current clip; no overlap sets an empty clip so later
	 * drawing shows nothing. Clip (0,0,100,100) and rect (50,80,100,50) give (50,80,50,20).
	 */
	static void clipRect(Graphics g, int x, int y, int width, int height)
	{
		int combi_x = g.getClipX();
		int combi_y = g.getClipY();
		int combi_width = g.getClipWidth();
		int combi_height = g.getClipHeight();
		
		if (intersects(x, y, width, height, combi_x, combi_y, combi_width, combi_height))
		{
			// Math.max is enough because intersects is checked before
			int clip_x = Math.max(   x,   combi_x);
			int clip_y = Math.max(   y,   combi_y);
			int clip_width =
				(x < combi_x) ?
							// old clip starts on the right - cut width accordingly
							(((x + width > combi_x + combi_width) ? combi_width : x + width - combi_x))
						:
							// new rect starts on the right or both have the same position - cut width accordingly
							(((combi_x + combi_width > x + width) ? width : combi_x + combi_width - x));
			
			int clip_height =
				(y < combi_y) ?
							(((y + height > combi_y + combi_height) ? combi_height : y + height - combi_y))
						:
							(((combi_y + combi_height > y + height) ? height : combi_y + combi_height - y));
			
			g.setClip(clip_x, clip_y, clip_width, clip_height);
		}
		else
		{
			g.setClip(0, 0, 0, 0);
		}
	}
	
	/**
	 * Edges that only touch do not count, since every test is strict.
	 */
	static boolean intersects(int x, int y, int width, int height, int x2, int y2, int width2, int height2)
	{
		// rectangles that only touch do not intersect
		return (x < x2 + width2) && (x + width > x2) && (y < y2 + height2) && (y + height > y2);
	}
	
	/**
	 * Channels are kept in 8.8 fixed point so per-line steps can be fractional: red 0 to 255 over
	 * 100 lines steps by 0xFF00 / 100 = 652, about 2.55 per line.
	 */
	static void fillRectGradient(Graphics g, int x, int y, int width, int height, int colorTop, int colorBottom)
	{
		if (width <= 0 || height <= 0) return;
		
		// get RGB integers (scaled by 256) to alter them
		int r = (colorTop >> 8) & 0xFF00;
		int gr = (colorTop) & 0xFF00;
		int b = (colorTop << 8) & 0xFF00;
		
		// increase per line
		int r_inc = (((colorBottom >> 8) & 0xFF00) - r) / height;
		int gr_inc = (((colorBottom) & 0xFF00) - gr) / height;
		int b_inc = (((colorBottom << 8) & 0xFF00) - b) / height;
		
		int width_plus = (x + width - 1);
		int height_plus = y + height - 1;
		
		while (y < height_plus)
		{
			// (r & 0xFF00) << 8 puts red's integer part into bits 16-23, gr & 0xFF00 is green in
			// bits 8-15 and b >> 8 is blue in bits 0-7.
			g.setColor(((r & 0xFF00) << 8) | (gr & 0xFF00) | (b >> 8));
			g.drawLine(x, y, width_plus, y);
			
			r += r_inc;
			gr += gr_inc;
			b += b_inc;
			y++;
		}
	}
	
	static void fillRect(Graphics g, int x, int y, int width, int height, int colorRGB)
	{
		g.setColor(colorRGB);
		
		// The workaround fills inside an explicitly pushed clip and uses the clipped rectangle,
		// skipping an empty one.
		if (samsungFillRectWorkaround)
		{
			// restrict paint to the given rect
			pushClip(g, x, y, width, height);

			// use clip pos/size instead
			x = g.getClipX();
			y = g.getClipY();
			width = g.getClipWidth();
			height = g.getClipHeight();
			
			if (width > 0 && height > 0)
			{
				g.fillRect(x, y, width, height);
				
				// additionally draw the bottom line of the area
				g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			}
			
			popClip(g);
		}
		else
		{
			g.fillRect(x, y, width, height);
		}
	}
	
	/**
	 * Fills the middle band, then five lines at the top and bottom drawn in the colour fillRect
	 * just set.
	 */
	static void fillRoundRect(Graphics g, int x, int y, int width, int height, int colorRGB)
	{
		pushClip(g, x, y, width, height);
		fillRect(g, x, y + 5, width, height - 10, colorRGB);
		
		// line_len goes 11, 6, 4, 3, 2 over the loop, so the insets (line_len >> 1) are 5, 3, 2,
		// 1, 1 pixels.
		int line_len = 5 * 4;

		for (int t = 0; t < 5; t++)
		{
			// line_len 1/2 increase
			line_len = ((line_len / 2) + 1);

			g.drawLine(x + (line_len >> 1)     , y + t            , x + width - (line_len >> 1) - 1, y + t            );
			g.drawLine(x + (line_len >> 1)     , y + height - t - 1, x + width - (line_len >> 1) - 1, y + height - t - 1);
		}
		
		popClip(g);
	}
	
	/**
	 * Fills with a translucent colour by tiling an 8 × 8 ARGB image, or drawRGB of the same buffer
	 * with the RGB workaround. Alpha 0 draws nothing, 254 and 255 draw opaque, and without
	 * blending nothing is drawn. Tile and corners are cached for the last colour; round fills add
	 * 5-pixel corners from a 5 × 5 mask and separate side strips.
	 */
	static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int colorARGB, boolean round)
	{
		int alpha = (colorARGB >>> 24) & 0xFF;
		if (alpha == 0)
		{
			// fully transparent - nothing to draw
			return;
		}
		else if (alpha >= 0xFE)
		{
			// (nearly) opaque - draw a plain fill
			fillRect(g, x, y, width, height, colorARGB);
			return;
		}
		else if (!haveAlphaBlending)
		{
			// do not draw alpha fills, if no alpha support
			return;
		}
		else if (rectAlphaColor != colorARGB || rectAlphaAlpha != alpha || (round && cornerBR == null))
		{
			for (int t = 0; t < overlay.length; t++)
			{
				overlay[t] = colorARGB;
			}
			
			// With its flag on, a dummy opaque image is created before the tile image.
			sonyEricssonRGBNoiseFixer(8, 8);
			
			if (!nokiaSymbian7RGBWorkaround) {
				rectAlpha = Image.createRGBImage(overlay, 8, 8, true);
			}
			
			rectAlphaColor = colorARGB;
			rectAlphaAlpha = alpha;
			
			if (round)
			{
				// alpha mask of the bottom right corner, 5x5 pixels
				cornerBR = new int[] {
						alpha        , alpha       , alpha        , alpha        , alpha * 2 / 3,
						alpha        , alpha       , alpha        , alpha        , alpha / 3    ,
						alpha        , alpha       , alpha        , alpha * 2 / 3, 0x00         ,
						alpha        , alpha       , alpha * 2 / 3, 0x00         , 0x00         ,
						alpha * 2 / 3, alpha / 3   , 0x00         , 0x00         , 0x00
				};
				
				// combine the mask with the current color
				for (int t = 0; t < cornerBR.length; t++)
				{
					// Each mask alpha moves into the top byte beside the colour's RGB; 0x90 * 2 /
					// 3 gives 0x60.
					cornerBR[t] = (cornerBR[t] << 24) | (colorARGB & 0x00FFFFFF);
				}
				
				if (nokiaSymbian7RGBWorkaround) {
					cornerTL = new int[5 * 5];
					cornerBL = new int[5 * 5];
					cornerTR = new int[5 * 5];
					
					// derive the other corners by flipping BR
					int index = 0;
					for (int row = 0; row < 5; row++) {
						for (int col = 0; col < 5; col++) {
							// TL is flipped horizontally and vertically
							cornerTL[index]   = cornerBR[(4 - row) * 5 + (4 - col)];
							// TR reverses the rows only, BL the columns only.
							cornerTR[index]   = cornerBR[(4 - row) * 5 + col];
							cornerBL[index++] = cornerBR[row * 5 + (4 - col)];
						}
					}
				} else {
					// A single corner image; drawRegion rotates it for the other three corners.
					rectAlphaCorner = Image.createRGBImage(cornerBR, 5, 5, true);
				}
			}
			else
			{
				// the corners are built for this colour when it is next filled round
				cornerBR = null;
			}
		}
		
		if (round)
		{
			// leave out the round corners
			width -= 10;
			x += 5;
		}
		
		// fill inner part of the square
		pushClip(g, x, y, width, height);
		// Tiles step by 8 and may overrun the edges; the pushed clip trims them.
		for (int i = x; i < x + width; i += 8)
		{
			for (int j = y; j < y + height; j += 8)
			{
				if (nokiaSymbian7RGBWorkaround) {
					g.drawRGB(overlay,0,8,i,j,8,8,true);
				} else {
					g.drawImage(rectAlpha, i, j, Graphics.TOP | Graphics.LEFT);
				}
				
			}
		}
		popClip(g);
		
		if (round)
		{
			// undo change
			width += 10;
			x -= 5;
			
			// draw the left & right border
			height -= 10;
			y += 5;
			pushClip(g, x, y, width, height);
			for (int t = y; t < y + height; t += 8)
			{
				if (nokiaSymbian7RGBWorkaround) {
					g.drawRGB(overlay, 0, 8, x - 3, t, 8, 8, true);
					g.drawRGB(overlay, 0, 8, x + width-5, t, 8, 8, true);
				} else {
					g.drawImage(rectAlpha, x - 3, t, Graphics.TOP | Graphics.LEFT);
					g.drawImage(rectAlpha, x + width - 5, t, Graphics.TOP | Graphics.LEFT);
				}
			}
			popClip(g);
			
			// draw the corners
			height += 10;
			y -= 5;
			
			// Corners are 5 × 5 at each outer corner of the full rectangle.
			pushClip(g, x, y, width, height);
			if (nokiaSymbian7RGBWorkaround) {
				// top row
				g.drawRGB(cornerTR, 0, 5, x + width - 5, y, 5, 5, true);
				
				// bottom row
				g.drawRGB(cornerBR, 0, 5, x + width - 5, y + height - 5, 5, 5, true);
				g.drawRGB(cornerTL, 0, 5, x, y, 5, 5, true);
				g.drawRGB(cornerBL, 0, 5, x, y + height - 5, 5, 5, true);
			} else {
				// top left corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
				
				// top right corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_ROT270, x + width - 5, y, Graphics.TOP | Graphics.LEFT);
				
				// bottom left corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_ROT90, x, y + height - 5, Graphics.TOP | Graphics.LEFT);
				
				// bottom right corner
				g.drawRegion(rectAlphaCorner, 0, 0, 5, 5, Sprite.TRANS_NONE, x + width - 5, y + height - 5, Graphics.TOP | Graphics.LEFT);
			}
			popClip(g);
		}
	}
	
	/**
	 * With its flag on, creates and discards an opaque white RGB image of the given size; the
	 * buffer is reused while the size stays the same.
	 */
	static void sonyEricssonRGBNoiseFixer(int width, int height)
	{
		if (sonyEricssonRGBNoiseWorkaround)
		{
			if (sonyEricssonOverlay == null || sonyEricssonOverlay.length != width * height)
			{
				// opaque white buffer of the requested size
				sonyEricssonOverlay = new int[width * height];
				for (int t = 0; t < sonyEricssonOverlay.length; t++)
				{
					sonyEricssonOverlay[t] = 0xFFFFFFFF;
				}
			}
			
			// the created image itself is discarded
			Image.createRGBImage(sonyEricssonOverlay, width, height, false);
		}
	}
	
	/**
	 * Only for the Palm vendor id; starts a thread that sets the text box to "" after 200 ms and
	 * again 500 ms later.
	 */
	static void fixTextBoxValue(TextBox tb) {
		if (manufacturer == MANUFACTURER_PALM) {
			(new fixTextBoxValueThread(tb)).start();
		}
	}
	
	/**
	 * Holds the text box for the delayed updates in run.
	 */
	private static class fixTextBoxValueThread extends Thread {
		
		private TextBox tb;
		
		public fixTextBoxValueThread(TextBox tb) {
			super();
			this.tb = tb;
		}
		
		public void run() {
			Utils.sleep(200);
			
			tb.setString("");
			
			Utils.sleep(500);
			
			tb.setString("");
		}
		
	}
	
	/**
	 * Skip exactly the given amount of bytes.
	 */
	static void performExactSkip(InputStream inputStream, long exactAmount) throws IOException {
		long skipped;
		long remaining = exactAmount;
		
		// skip() may skip fewer bytes than asked, so the loop repeats: 14 bytes might go as 8 then
		// 6.
		while (remaining > 0) {
			skipped = inputStream.skip(remaining);
			if (skipped <= 0) {
				// skip() gives 0 for ever at the end of the stream; read() tells the end apart
				if (inputStream.read() < 0) throw new EOFException();
				skipped = 1;
			}
			
			remaining -= skipped;
		}
	}
	
	/**
	 * Close a generic object, discarding all errors.
	 */
	static void closeGeneric(Object obj) {
		try {
			// Separate ifs rather than else-if, so an object of several kinds gets every matching
			// close.
			if (obj instanceof RecordStore) {
				((RecordStore)obj).closeRecordStore();
			}
			
			if (obj instanceof OutputStream) {
				((OutputStream)obj).close();
			}
			
			if (obj instanceof InputStream) {
				((InputStream)obj).close();
			}
			
			if (obj instanceof Connection) {
				((Connection)obj).close();
			}
		} catch (Throwable e) {
			// ignore silently
		}
	}
	
	/**
	 * Wait for a lock until it is released or for the given amount of time.
	 */
	static void mutexWait(Object lock, int interval) {
		// wait needs the lock's monitor, hence the synchronized block; interval 0 waits until
		// notified, and an interrupt just returns.
		synchronized (lock) {
			try {
				lock.wait(interval);
			}
			catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Notify all listeners on a lock.
	 */
	static void mutexNotify(Object lock) {
		// Wakes every thread waiting on the lock.
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * Put the current thread to sleep.
	 */
	static void sleep(int delay) {
		try {
			Thread.sleep(delay);
		}
		catch (InterruptedException e) {
		}
	}
	
	/**
	 * Runs a given runnable in a new thread.
	 */
	static void runAsNewThread(Runnable runnable) {
		new Thread(runnable).start();
	}
	
	/**
	 * Return the current time in milliseconds.
	 * @param forecast add 30 minutes
	 * @param applyAdjustment apply the configured hour and minute adjustment
	 */
	static long getTime(boolean forecast, boolean applyAdjustment) {
		// hourAdjustment 2 and minuteAdjustment -30 add 5400000 ms; forecast adds another 1800000.
		// The int product overflows only past about 596 hours.
		long time = System.currentTimeMillis();
		if (applyAdjustment) {
			time += (hourAdjustment * 60 * 60 * 1000) + (minuteAdjustment * 60 * 1000);
		}
		if (forecast) time += 30 * 60 * 1000;
		return time;
	}
	
	/**
	 * Creates a calendar out of the current time.
	 * @param forecast add 30 minutes
	 * @param applyAdjustment apply the configured hour and minute adjustment
	 */
	static Calendar getCalendar(boolean forecast, boolean applyAdjustment) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(getTime(forecast, applyAdjustment)));
		return calendar;
	}
	
	/**
	 * Restricts a long number to 'B', or when larger than 1024, convert into 'kB' and return it as string.
	 */
	static String makeBytesString(long bytes) {
		// Integer division truncates: 2047 gives "1 kB".
		if (bytes < 1024) {
			return bytes + " B";
		}
		else {
			return (bytes / 1024) + " kB";
		}
	}
	
	/**
	 * Two zero-padded lowercase hex digits for values below 256: 10 gives "%0a".
	 */
	static void appendHexchar(StringBuffer buffer, char hex) {
		buffer.append('%');
		if (hex < 16) buffer.append('0');
		buffer.append(Integer.toHexString(hex));
	}
	
	/**
	 * Percent-encode a string as UTF-8, or decode such a string.
	 *
	 * @param text original text
	 * @param userFriendly encode spaces as + and also encode the characters &amp;=?#:+
	 * @param encode true to encode, false to decode
	 */
	static String escape(String text, boolean userFriendly, boolean encode) {
		// Encoding emits UTF-8 percent escapes for non-ASCII (2 bytes up to 0x7FF, 3 above) plus
		// space, control chars and '%'; 'é' becomes "%c3%a9". Decoding turns one-, two- and
		// three-byte sequences back into chars, so "%c3%a9" becomes 'é'.
		if (text == null) return text;
		
		StringBuffer result = new StringBuffer(text.length());
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			
			if (encode) {
				// UTF-8 only
				if (c < 0x80) {
					if (userFriendly && c == ' ') {
						result.append('+');
					} else if (c == '%' || c <= ' ') {
						// always encode control characters, space and '%'
						appendHexchar(result, c);
					} else if (userFriendly && ("&=?#:+".indexOf(c) >= 0)) {
						// HTTP control characters into %xx form
						appendHexchar(result, c);
					} else {
						result.append(c);
					}
				} else {
					if (c > 2047) {
						appendHexchar(result, (char) (0xE0 | (c >> 12 & 0x0f)));
						appendHexchar(result, (char) (0x80 | (c >>  6 & 0x3F)));
					} else {
						appendHexchar(result, (char) (0xc0 | (c >>  6 & 0x1F)));
					}
					appendHexchar(result, (char) (0x80 | (c >>  0 & 0x3f)));
				}
			} else {
				if (c == '%') {
					int firstByte = Integer.parseInt(text.substring(i + 1, i+3), 16);
					int nextBytes;
					
					// Below 0x20 only the '%' is copied and i is not advanced, so the two hex
					// digits follow as plain text.
					if (firstByte < 0x20) {
						// control characters are kept encoded
						result.append(c);
					} else if (firstByte <= 0x7F) {
						result.append((char)firstByte);
						// With the loop's i++, three characters are consumed.
						i += 2;
					} else if (firstByte <= 0xdf) {
						// two-byte UTF-8 sequence
						nextBytes = Integer.parseInt(text.substring(i + 4, i+6), 16) & 0x3f;
						result.append((char) ((firstByte & 0x1f)<<6 | nextBytes));
						// Consumes "%xx%xx" with the loop's increment.
						i += 5;
					} else if (firstByte <= 0xef) {
						// three-byte UTF-8 sequence
						nextBytes = (Integer.parseInt(text.substring(i + 4, i + 6), 16) & 0x3f) << 6;
						nextBytes |= (Integer.parseInt(text.substring(i + 7, i + 9), 16) & 0x3f) << 0;
						result.append((char) ((firstByte & 0x0f)<<12 | nextBytes));
						// Consumes "%xx%xx%xx" with the loop's increment.
						i += 8;
					}
					
				} else {
					// return untouched
					result.append(c);
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Appends a string, escaping the characters NUL, % &amp; and =.
	 */
	static void appendEscaped(StringBuffer buffer, String str) {
		// '&' becomes "%26", '=' "%3d", '%' "%25" and NUL "%00".
		buffer.ensureCapacity(buffer.length() + str.length());
		
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			
			if (c == 0) {
				buffer.append("%00");
			} else if ("%&=".indexOf(c) >= 0) {
				buffer.append('%').append(Integer.toString(c, 16));
			} else {
				buffer.append(c);
			}
		}
	}
	
	/**
	 * Unescape a simple string, decoding every %xx sequence to a single character.
	 */
	static String unescape(String text) {
		// Each %xx becomes one char from its hex value, with no UTF-8 grouping, so "a%20b" gives
		// "a b"; a '%' with fewer than two following chars throws.
		StringBuffer result = new StringBuffer();
		
		result.ensureCapacity(text.length());
		
		int pos;
		while ((pos = text.indexOf('%')) >= 0)
		{
			result.append(text.substring(0, pos)).append((char)Integer.parseInt(text.substring(pos + 1, pos + 3), 16));
			text = text.substring(pos + 3, text.length());
		}
		result.append(text);
		
		return result.toString();
	}
	
/**
 * Minimum RMS record size.
 */
  static int minRecordSize = 0; // Minimum size of a RMS record in bytes

  /**
   * Decodes modified UTF-8 from utfbuff into charbuff from offset, stopping at the input end, a
   * full buffer, a stray continuation or 4-byte lead byte, or a truncated or malformed sequence;
   * returns the number of chars written.
   */
  static int decodeUTF(byte[] utfbuff, int utfoffset, int utflen,
                       char[] charbuff, int offset) {
    int s = utfoffset;
    int e = utfoffset + utflen;
    int h, m, l;
    int n = offset;
    int chars = charbuff.length;
    while (s < e && n < chars) {
      h = utfbuff[s] & 0xFF;
      // The top nibble picks the length: 0 to 7 one byte, 12 and 13 two, 14 three.
      switch (h >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          s++;
          charbuff[n++] = (char) h;
          break;

        case 12:
        case 13:
          s += 2;
          // s is advanced first, so s > e means the sequence runs past the input.
          if (s > e) return n - offset;
          m = utfbuff[s - 1];
          if ((m & 0xC0) != 0x80) return n - offset;
          charbuff[n++] = (char) (((h & 0x1F) << 6) | (m & 0x3F));
          break;

        case 14:
          s += 3;
          if (s > e) return n - offset;
          m = utfbuff[s - 2];
          l = utfbuff[s - 1];
          if (((m & 0xC0) != 0x80) || ((l & 0xC0) != 0x80)) return n - offset;
          charbuff[n++] = (char) (((h & 0xF) << 12) | ((m & 0x3F) << 6) | ((l & 0x3F) << 0));
          break;

          // 10xx xxxx,  1111 xxxx
        default:
          return n - offset;
      }
    }
    return n - offset;
  }

  /**
   * Reads a 2-byte big-endian length and decodes that many bytes, the layout DataOutput.writeUTF
   * produces; one char slot per byte suffices since every char takes at least one byte.
   */
  static String getUTFString(byte[] utfbuff, int utfpos) {
    try {
      int utflen = readUnsignedShort(utfbuff, utfpos);
      char[] tmpbuff = new char[utflen];
      int s = decodeUTF(utfbuff, utfpos + 2, utflen, tmpbuff, 0);
      return new String(tmpbuff, 0, s);
    } catch (Throwable t) {
      log(t, "Utils.getUTFString");
      return null;
    }
  }

  // Returns byte length when a string is encoded according to Modified UTF-8 (as used by DataInput/DataOutput)
  static int getUTFSize(String s) {
    // NUL counts 2 bytes as in modified UTF-8; "aé€" is 1 + 2 + 3 = 6. The 2-byte length prefix is
    // not included.
    int ret = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c <= 0x7F && c >= 0x01) {
        ++ret;
      } else if (c > 0x07FF) {
        ret += 3;
      } else {
        ret += 2;
      }
    }
    return ret;
  }

    /**
     * Fits str in pixelLimit by binary-searching the longest prefix that fits pixelLimit minus the
     * ellipsis width, then appending the ellipsis ("..." when null).
     */
    static String shortenString(int font, String str, int pixelLimit, String ellipsis) {
    if (ellipsis == null) ellipsis = "...";

    // Only the first 4096 characters are considered
    String str2 = str.substring(0, Math.min(str.length(), 4096));
    // Quick check to see if we can return a substring or not
    if (getStringWidth(font, str2) <= pixelLimit) return str2;

    int ellipsisPixelWidth = getStringWidth(font, ellipsis);
    int limitedPixelLimit  = pixelLimit - ellipsisPixelWidth;

    char[] chars = str2.toCharArray();
    int max = shortenCharsWidth(font, chars, 0, chars.length, limitedPixelLimit);

    str2 = str2.substring(0, max) + ellipsis;
    return str2;
  }

  /**
   * With start 0, as shortenString calls it, returns the longest prefix whose width stays below
   * pixelLimit: ten 5-pixel chars with a 23-pixel limit give 4.
   */
  static int shortenCharsWidth(int font, char[] chars, int start, int count, int pixelLimit) {
    // Given the char[], figures out and returns the
    // number of characters we can include
    if (getCharsWidth(font, chars, start, count) <= pixelLimit) return count;

    int maxPosition = start + count;
    int minPosition = start;
    int ret = 0;
    while (maxPosition - minPosition > 1) {
      ret = (maxPosition + minPosition) / 2;
      if (getCharsWidth(font, chars, start, ret) < pixelLimit) {
        minPosition = ret;
      } else {
        maxPosition = ret;
      }
    }
    if (getCharsWidth(font, chars, start, ret) > pixelLimit) ret = minPosition;
    return ret;
  }

  static boolean contains(int[] buff, int t) {
    for (int i = 0; i < buff.length; i++)
      if (buff[i] == t) return true;
    return false;
  }

  /**
   * Arrays of different lengths never match; a null argument throws.
   */
  static boolean equals(byte[] b1, byte[] b2) {
    if (b1.length != b2.length) return false;
    for (int i = 0; i < b1.length; i++)
      if (b1[i] != b2[i]) return false;
    return true;
  }

  /**
   * sz must be at least a.length, or arraycopy throws.
   */
  static int[] resize(int[] a, int sz) {
    int[] b = new int[sz];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  static short[] resize(short[] a, int sz) {
    short[] b = new short[sz];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  /**
   * Big-endian: bytes 0x01 0x02 give 258.
   */
  static int readUnsignedShort(byte[] b, int offset) {
    return ((b[offset] & 0xFF) << 8) + (b[offset + 1] & 0xFF);
  }

  static void writeShort(int x, byte[] b, int offset) {
    b[offset + 0] = (byte) (x >> 8);
    b[offset + 1] = (byte) (x >> 0);
  }

  /**
   * Big-endian signed; the first byte is left unmasked so its sign becomes the result's sign.
   */
  static int readInt(byte b[], int offset) {
    return (b[offset] << 24) +
            ((b[offset + 1] & 0xFF) << 16) +
            ((b[offset + 2] & 0xFF) << 8) +
            (b[offset + 3] & 0xFF);
  }

  static int readUnsignedInt24(byte[] b, int offset) {
    return ((b[offset] & 0xFF) << 16) +
            ((b[offset + 1] & 0xFF) << 8) +
            (b[offset + 2] & 0xFF);
  }

  static void writeInt(int x, byte[] b, int offset) {
    b[offset + 0] = (byte) (x >> 24);
    b[offset + 1] = (byte) (x >> 16);
    b[offset + 2] = (byte) (x >> 8);
    b[offset + 3] = (byte) (x);
  }

  static void writeInt24(int x, byte[] b, int offset) {
    b[offset + 0] = (byte) (x >> 16);
    b[offset + 1] = (byte) (x >> 8);
    b[offset + 2] = (byte) (x);
  }

  /**
   * Writes the upper 16 of the 24 bits as a short, then the low byte: 0x123456 gives 0x12 0x34
   * 0x56.
   */
  static void writeInt24(DataOutputStream os, int x) throws IOException {
    os.writeShort(x >> 8);
    os.write(x);
  }

  /**
   * Masking each half to 32 unsigned bits keeps the low half's sign from spreading into the high
   * half.
   */
  static long readLong(byte[] b, int offset) {
    long rxHigh = (long) readInt(b, offset) & 0xFFFFFFFFL;
    long rxLow = (long) readInt(b, offset + 4) & 0xFFFFFFFFL;
    return (rxHigh << 32) | rxLow;
  }

  /**
   * Big-endian, four bytes per int; pos / 4 picks the int and 3 - pos % 4 the byte, so pos 5 takes
   * bits 16-23 of int 1.
   */
  static byte[] toByteArray(int[] b) {
    byte[] ret = new byte[b.length * 4];
    int pos = ret.length;
    while (--pos >= 0)
      ret[pos] = (byte) (b[pos / 4] >> (8 * (3 - (pos % 4))));
    return ret;
  }

  /**
   * Inverse of toByteArray; a length that is not a multiple of 4 drops the trailing bytes.
   */
  static int[] toIntArray(byte[] b, int offset, int len) {
    int[] ret = new int[len / 4];
    int pos = ret.length;
    while (--pos >= 0)
      ret[pos] = (b[offset + pos * 4] << 24) |
              ((b[offset + pos * 4 + 1] & 0xFF) << 16) |
              ((b[offset + pos * 4 + 2] & 0xFF) << 8) |
              (b[offset + pos * 4 + 3] & 0xFF);
    return ret;
  }

  static String byteArrayToHexString(byte[] b, int offset, int len) {
    len = Math.min(len, 128); // Don't do too much work
    StringBuffer sb = new StringBuffer();
    for (int i = offset; i < offset + len; i++) {
      if ((b[i] & 0xFF) < 0x10)
        sb.append('0');
      sb.append(Integer.toString(b[i] & 0xFF, 16));
    }
    return sb.toString();
  }

  /**
   * An odd trailing character is ignored.
   */
  static byte[] hexStringToByteArray(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  // Like byteArrayToHexString(), but printable ASCII is kept as is and other bytes are escaped as \xx
  static String byteArrayToASCIIString(byte[] b, int offset, int len) {
    len = Math.min(len, 128); // Don't do too much work
    StringBuffer sb = new StringBuffer();
    for (int i = offset; i < offset + len; i++) {
      // A backslash is doubled so the escapes stay unambiguous; 0x0A gives "\0a".
      if (b[i] == 0x5C)
        sb.append("\\\\");
      else if (b[i] >= 0x20 && b[i] <= 0x7E)
        sb.append((char) b[i]);
      else if ((b[i] & 0xFF) < 0x10)
        sb.append('\\').append('0').append(Integer.toString(b[i] & 0xFF, 16));
      else
        sb.append('\\').append(Integer.toString(b[i] & 0xFF, 16));
    }
    return sb.toString();
  }

  /**
   * If lo exceeds hi, lo wins.
   */
  public static int clamp(int x, int lo, int hi) {
    return Math.max(Math.min(x, hi), lo);
  }

  /**
   * Zero-pads short records: 100 bytes with a minimum of 290 become 290 bytes, so readers must
   * accept trailing zeros.
   */
  static byte[] padRMSData(byte[] b) {
    if (b.length < minRecordSize) {
      byte[] b2 = new byte[minRecordSize];
      System.arraycopy(b, 0, b2, 0, b.length);
      return b2;
    } else {
      return b;
    }
  }

  private static int addRecord(RecordStore rs, byte[] buf)
          throws RecordStoreException {
    buf = padRMSData(buf);
    return rs.addRecord(buf, 0, buf.length);
  }

  private static void setRecord(RecordStore rs, int recordId, byte[] buf)
          throws RecordStoreException {
    buf = padRMSData(buf);
    rs.setRecord(recordId, buf, 0, buf.length);
  }

  /**
   * Returns each record's bytes, or for the settings store only the record with the highest id; a
   * missing store or any error gives an empty vector.
   */
  public static synchronized Vector readRMS(String rmsName) {
    RecordStore rs = null;
    Vector ret = new Vector();
    try {
      rs = RecordStore.openRecordStore(rmsName, false);
      rs.getSizeAvailable();
      if (RMS_SETTINGS.equals(rmsName)) {
        // Read only the last settings record
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int lastRecord = -1;
        int numRecords = re.numRecords();
        int id;
        for (int i = 0; i < numRecords; i++) {
          id = re.nextRecordId();
          log("rms", "Found settings record with id = " + id);
          lastRecord = Math.max(lastRecord, id);
        }
        log("rms", "Using settings record with id = " + lastRecord);
        ret.addElement(rs.getRecord(lastRecord));
        log("rms", "Settings record read OK, " + ((byte[]) ret.firstElement()).length + " bytes");
      } else {
        int numRecords = rs.getNumRecords();
        // Ids run from 1 to getNumRecords(); a deleted id throws InvalidRecordIDException, which
        // is skipped.
        for (int i = 1; i <= numRecords; i++) {
          try {
            ret.addElement(rs.getRecord(i));
          } catch (RecordStoreException r) {
          } // Has been deleted
        }
      }
    } catch (Throwable t) {
      log("Throwable: " + t);
    }
    closeGeneric(rs);
    return ret;
  }

  /**
   * Settings are written by adding the new record before deleting older ones, so a complete record
   * exists at every step and readRMS takes the highest id. Other stores are deleted and recreated
   * with buff as one record, or one record per vector element. Any failure, including the close,
   * returns false.
   */
  static synchronized boolean writeRMS(String rmsName, byte[] buff, Vector buffVector, boolean force) {
    RecordStore rs = null;
    boolean wroteSuccessfully = true;
    try {
      if (RMS_SETTINGS.equals(rmsName) && (!siemensRMSWorkaround || force)) {
        log("rms", "Saving settings record, " + buff.length + " bytes");
        // Add the new settings record first, then delete all other records from the store
        rs = RecordStore.openRecordStore(rmsName, true);
        log("rms", "Settings RMS had " + rs.getNumRecords() + " records, " + rs.getSize() + "bytes");
        int newRecordId = addRecord(rs, buff);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int numRecords = re.numRecords();
        int id;
        for (int i = 0; i < numRecords; i++) {
          id = re.nextRecordId();
          if (id != newRecordId) { // Remove all previous records
            rs.deleteRecord(id);
            log("rms", "Removing old settings record, id = " + id);
          } else {
            log("rms", "Keeping new settings record, id = " + id);
          }
        }
        log("rms", "Settings RMS has " + rs.getNumRecords() + " records, " + rs.getSize() + "bytes");
      } else {
        log("rms", "Deleting " + rmsName);
        deleteRMS(rmsName);
        rs = RecordStore.openRecordStore(rmsName, true);

        if (buff != null) {
          addRecord(rs, buff);
        } else if (buffVector != null) {
          for (int i = 0; i < buffVector.size(); i++) {
            addRecord(rs, (byte[]) buffVector.elementAt(i));
          }
        }
        log("rms", "Save to " + rmsName + " OK, " + rs.getSize() + "bytes");
      }
    } catch (Throwable t) {
      log("rms", "Failed to write RMS: " + t);
      wroteSuccessfully = false;
    }
    try {
      // When openRecordStore threw, rs is null and this close fails too, also returning false.
      rs.closeRecordStore();
    } catch (Throwable t) {
      log("rms", "Failed to close RMS: " + t);
      wroteSuccessfully = false;
    }
    return wroteSuccessfully;
  }

  /**
   * Builds entries from a store (one record each) or a resource (count byte, then records back to
   * back). Each record has an index byte (store only), URL, title, short-prefixed logo, then a UTF
   * string for history or a flags byte, the extended bookmark header when 0x08 is set, and a
   * short-prefixed metadata block. An empty store gives null; a parse failure returns the entries
   * read so far.
   */
  static Vector readVector(boolean readFromRMS, String rmsName, int ephemResource) {
    if (readFromRMS)
      log("rms", "readVector from RMS: " + rmsName);
    else
      log("rms", "readVector from file: " + ephemResource);
    Object[] metaData = null;
    Vector ret = null;
    DataInputStream is = null;
    try {
      boolean useTranslations = false;
      int size;
      Vector records = null;
      if (readFromRMS) {
        records = readRMS(rmsName);
        size = records.size();
        if (size == 0) return null;
        useTranslations = rmsName.equals(RMS_HISTORY);
      } else {
        is = getResourceStream(ephemResource);
        size = is.readUnsignedByte();
      }
      ret = new Vector(size);
      for (int i = 0; i < size; i++) {
        if (readFromRMS)
          is = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
        if (readFromRMS) is.read(); // Skip the record index byte
        // History entries take the document metadata size, all others the 11 slots of
        // createNewEntry.
        metaData = new Object[useTranslations ? Document.NUM_METADATA_FIELDS : 11];
        metaData[0] = is.readUTF();
        metaData[1] = is.readUTF();
        int logoDataLen = is.readShort();
        if (logoDataLen > 0) {
          byte[] logoData = new byte[logoDataLen];
          is.readFully(logoData);
          metaData[2] = logoData;
        }
        if (useTranslations) {
          metaData[3] = is.readUTF();
        } else {
          byte flags = is.readByte();
          metaData[3] = new Integer(flags);
          byte[] idx = new byte[16];
          byte[] idx2 = new byte[16];
          for (int j = 0; j < idx2.length; j++) idx2[j] = (byte) 0xFF;
          if ((flags & 0x08) != 0) {
            // Bookmark, v1 or v2
            int version = is.readByte();
            log("bookmark", "Bookmark, new type, version " + version);
            metaData[5] = new Integer(is.readByte());
            metaData[6] = new Integer(is.readByte());
            is.readFully(idx);
            // Version 1 records hold only the local id, so the remote id stays all 0xFF.
            if (version > 1) is.readFully(idx2);
          } else {
            // Old type: default values and a random id
            log("bookmark", "Bookmark, old type");
            metaData[5] = new Integer(LINK_STATUS_LOCALLY_ADDED);
            metaData[6] = new Integer(0);
            for (int j = 0; j < idx.length; j++)
              idx[j] = (byte) Utils.rnd.nextInt();
          }
          metaData[4] = new Integer(2);
          metaData[7] = idx;
          metaData[8] = idx2;
          int lengthMetadata = is.readShort();
          if (lengthMetadata > 0) {
            byte[] buf2 = new byte[lengthMetadata];
            is.readFully(buf2);
            metaData[9] = buf2;
          }
        }
        // A title of "o:X" is replaced by the localized string; entries with URL "o:u" are
        // dropped.
        if (metaData[1].equals("o:X"))
          metaData[1] = getString(STR_ID_RECOMMEND_TO_FRIEND);
        else if (metaData[0].equals("o:u")) continue;
        ret.addElement(metaData);
      }
    } catch (Throwable t) {
      if (debug("rms"))
        log(t, "Utils.readVector");
    } finally {
      closeGeneric(is);
    }
    return ret;
  }

  /**
   * Serializes each entry in readVector's layout and rewrites the store; on a failure it frees
   * memory and tries once more. Speed dials stop after index 8, nine records in all.
   */
  static boolean writeVector(String rmsName, Vector cacheItems) {
    boolean wroteSuccessfully = false;
    if (rmsName == null || cacheItems == null)
      return wroteSuccessfully;
    log("rms", "writeVector: " + rmsName + " (" + cacheItems.size() + " elements)");
    int attemptCount = 0;
    boolean previouslyOutOfMemory = false;
    Vector recordBuffers = new Vector(cacheItems.size());
    // One more attempt is made after a failed write
    while ((previouslyOutOfMemory && (attemptCount < 2)) || (!previouslyOutOfMemory && (attemptCount < 1))) {
      try {
        recordBuffers.removeAllElements();
        for (int i = 0; i < cacheItems.size(); i++) {
          ByteArrayOutputStream bo = new DirectByteArrayOutputStream();
          DataOutputStream os = new DataOutputStream(bo);
          Object[] metaData = (Object[]) cacheItems.elementAt(i);
          // The index is a single byte, which readVector skips.
          os.write(i); // Single byte for RMS index
          os.writeUTF((String) metaData[0]);
          // A null title is stored as the URL.
          os.writeUTF(metaData[1] != null ? (String) metaData[1] : (String) metaData[0]);
          byte[] logoData = (byte[]) metaData[2];
          if (logoData != null &&
                  !(Utils.restrictiveRMSUsage && RMS_HISTORY.equals(rmsName) && i < (cacheItems.size() - 3))) {
            os.writeShort(logoData.length);
            os.write(logoData);
          } else os.writeShort(0);
          if (metaData[3] == null) os.writeUTF("");
          else if (metaData[3] instanceof String)
            os.writeUTF((String) metaData[3]);
          else {
            if (rmsName.equals(RMS_BOOKMARKS) || rmsName.equals(RMS_SPEED_DIAL)) {
              // Entry with bookmark data
              os.write(getEntryFlag(metaData, 3) | 8);
              os.write(2); // Version number
              os.write(getEntryFlag(metaData, 5));
              os.write(getEntryFlag(metaData, 6));
              os.write((byte[]) metaData[7]);
              os.write((byte[]) metaData[8]);
              byte[] extraData = (byte[]) metaData[9];
              os.writeShort(extraData != null ? extraData.length : 0);
              if (extraData != null) os.write(extraData);
            } else {
              // Flags, then the extra data with its 16-bit length that readVector reads
              os.write(getEntryFlag(metaData, 3));
              byte[] extraData = (byte[]) metaData[9];
              os.writeShort(extraData != null ? extraData.length : 0);
              if (extraData != null) os.write(extraData);
            }
          }
          recordBuffers.addElement(bo.toByteArray());
          if (rmsName.equals(RMS_SPEED_DIAL) && i == 8) break; // At most nine entries for "sp"
        }
        wroteSuccessfully = Utils.writeRMS(rmsName, null, recordBuffers, false);
        if (!wroteSuccessfully) {
          previouslyOutOfMemory = true;
          Browser.app.freeMemory(1);
          log("rms", "writeVector error with writeRMS().");
        }
      } catch (IOException e) {
        previouslyOutOfMemory = true;
        log(e, "Utils.writeVector");
      }
      attemptCount++;
    }
    return wroteSuccessfully;
  }

  static void deleteRMS(String rmsName) {
    try {
      RecordStore.deleteRecordStore(rmsName);
    } catch (RecordStoreException r) {
      if (debug("rms")) {
        log(r, "Utils.deleteRMS");
        log("rms", "Cannot delete rms: " + rmsName);
      }
    }
  }

  /**
   * Opens the store, creating it if missing, and returns one record; any error, such as a missing
   * record, gives null.
   */
  static byte[] getDataFromBlob(int index, String rmsName) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(rmsName, true);
      return rs.getRecord(index);
    } catch (Throwable t) {
      return null;
    } finally {
      Utils.closeGeneric(rs);
    }
  }

  /**
   * Loads the built-in blob once: record 1 of store "r" is a 2-byte uncompressed length plus
   * deflated data, accepted only when its SHA-256 equals the V_RES_CRES_HASH resource; a mismatch
   * deletes the store.
   */
  static void loadTRes() {
    try {
      if (tResData != null) return;
      byte[] data = getDataFromBlob(1, RMS_RES);
      if (data == null) {
        log("rms", "Utils.loadTRes: No data in RMS_RES (yet).");
        log("resource", "Utils.loadTRes: No data in RMS_RES (yet).");
        return;
      }
      SHA256Digest crypt = new SHA256Digest();
      crypt.update(data, 0, data.length);
      byte[] curHash = new byte[32];
      crypt.doFinal(curHash, 0);
      if (Utils.equals(curHash, getResourceData(V_RES_CRES_HASH))) { // Ensure we got the correct data
        int origLen = readUnsignedShort(data, 0);
        log("resource", "length=" + origLen + " data.length=" + data.length);
        // The buffer is sized from the stored length, and the decompressor fills it in one read.
        tResData = new byte[origLen];
        final Zup decompressor = new Zup(tResData);
        decompressor.setInput(data, 2, data.length - 2);
        decompressor.read(null, 0, origLen);
        isResourcesDownloaded = true;
      } else {
        log("resource", "Wrong resource file hash: "
                + byteArrayToHexString(curHash, 0, curHash.length)
                + " wanted: " + getResourceData(V_RES_CRES_HASH));
        deleteRMS(RMS_RES);
      }
    } catch (Throwable t) {
      if (debug("rms") || debug("resource"))
        log(t, "Utils.loadTRes");
    }
  }

/**
 * Static methods for miscellaneous tasks
 */


    /**
     * Save some data to RecordStore
     * <p/>
     * If the record number is -1, a new record is added.
     *
     * @param n RecordStore record number
     * @param rmsName RecordStore name
     */
    static synchronized int saveDataToBlob(int n, byte[] array, final String rmsName, final boolean deleteFirst) {
        // With deleteFirst set, the store is deleted first, so the record is written into a fresh store.
        if (deleteFirst) {
            deleteRMS(rmsName);
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(rmsName, true);
            // -1 appends and returns the new record id; any other n overwrites that record. Any
            // failure gives -1.
            if (n == -1) {
                return addRecord(recordStore, array);
            }
            setRecord(recordStore, n, array);
            return n;
        } catch (Throwable t) {
            log(t, "Utils.saveDataToBlob");
        } finally {
            closeGeneric(recordStore);
        }
        return -1;
    }

    /**
     * @see #getResourceImage(int)
     */
    static Image getResourceImage(final String name) {
        // Opens the resource only to check that it exists, closes it, then lets Image.createImage
        // load it by name.
        try {
            final InputStream resourceAsStream = name.getClass().getResourceAsStream(name);
            if (resourceAsStream != null) {
                closeGeneric(resourceAsStream);
                return Image.createImage(name);
            }
        } catch (Throwable t) {
            log(t, "Utils.getResourceImage(" + name + ")");
        }
        return null;
    }

    /**
     * @see #getResourceData
     */
    static Image getResourceImage(final int n) {
        // 'C' (67) marks the deflated raw format handled by decodeImage; everything else goes to
        // the platform decoder. A null resource throws NullPointerException, caught as an
        // Exception, giving null.
        try {
            final byte[] resourceData = getResourceData(n);
            if (resourceData.length == 0) {
                return null;
            }
            if (resourceData[0] == 67) {
                return decodeImage(resourceData, 0, resourceData.length, 256, null);
            }
            return Image.createImage(resourceData, 0, resourceData.length);
        } catch (Exception ex) {
            log(ex, "Utils.getResourceImage(" + n + ")");
            return null;
        }
    }

    /**
     * Accepts the downloaded blob when it is longer than the 112-byte index and its first int is
     * 112; once true the result is cached.
     */
    static boolean vFileIsValid() {
        if (vFileIsVerifiedValid) {
            return true;
        }
        // length of the index table
        final int indexLength = 112;
        if (vResData == null || vResData.length <= indexLength || readInt(vResData, 0) != indexLength) {
            log("resource", "downloaded v-file is NOT valid.");
            return false;
        }
        log("resource", "downloaded v-file IS valid.");
        return vFileIsVerifiedValid = true;
    }

    /**
     * Get a local resource or downloaded resource.
     */
    static byte[] getResourceData(final int n) {
        // Index slots are 4-byte offsets at 4 * (n & 0x3F), each relative to the end of the
        // following slot; with offsets 112 and 212 in slots 0 and 1, resource 0 starts at 0 + 112
        // + 8 = 120 and is 212 + 4 - 112 = 104 bytes long.
        log("trace", "Utils.getResourceData(" + n + ").");
        DataInputStream dataInputStream = null;
        try {
            final byte[] array;
            if ((n & 0x40) == 0x0) {
                loadTRes();
                final int entry = 4 * (n & 0x3F);
                // Built-in blob: length and position come from the same index arithmetic.
                array = new byte[readInt(tResData, entry + 4) + 4 - readInt(tResData, entry)];
                System.arraycopy(tResData, entry + readInt(tResData, entry) + 8, array, 0, array.length);
            } else {
                if ((n & 0x40) != 0x0) {
                    if (vResData == null) {
                        vFileIsVerifiedValid = false;
                        vResData = getDataFromBlob(1, RMS_DYNAMIC_CONFIG);
                    }
                    if (vFileIsValid()) {
                        log("resource", "downloaded v-file exists (length: " + vResData.length + ").");
                        log("resource", "checking for resource " + (n & 0x3F) + "...");
                        final int entry = 4 * (n & 0x3F);
                        final int length = readInt(vResData, entry + 4) + 4 - readInt(vResData, entry);
                        log("resource", "..." + ((length > 0) ? ("resource exists (length: " + length + ").") : "resource not included in downloaded v-file. using local resource instead."));
                        // A zero length means the downloaded blob lacks this resource, so the
                        // bundled file is used.
                        if (length > 0) {
                            final byte[] resource = new byte[length];
                            System.arraycopy(vResData, entry + readInt(vResData, entry) + 8, resource, 0, length);
                            return resource;
                        }
                    }
                }
                // Falls back to the bundled file, which has the same index layout.
                dataInputStream = new DataInputStream(getResourceStream(((n & 0x40) == 0x0) ? "/t" : "/v"));
                array = new byte[lookupIndexPosition(n, dataInputStream)];
                dataInputStream.readFully(array, 0, array.length);
            }
            return array;
        } catch (Exception ex) {
            log(ex, "Utils.getResourceData(" + n + ")");
            return null;
        } finally {
            closeGeneric(dataInputStream);
        }
    }

    /**
     * Open a bundled resource file.
     */
    static InputStream getResourceStream(final String name) {
        return Runtime.getRuntime().getClass().getResourceAsStream(name);
    }

    /**
     * Open a stream positioned at the start of the requested resource.
     */
    static DataInputStream getResourceStream(final int n) throws IOException {
        // Returns a stream positioned at the resource start: the built-in blob, the downloaded
        // blob when it holds the id, else the bundled file. The caller must close it.
        DataInputStream dataInputStream = null;
        if ((n & 0x40) == 0x0) {
            loadTRes();
            dataInputStream = new DataInputStream(new ByteArrayInputStream(tResData));
        } else {
            if ((n & 0x40) != 0x0) {
                if (vResData == null) {
                    vFileIsVerifiedValid = false;
                    vResData = getDataFromBlob(1, RMS_DYNAMIC_CONFIG);
                }
                if (vFileIsValid()) {
                    log("resource", "downloaded v-file exists (length: " + vResData.length + ").");
                    log("resource", "checking for resource " + (n & 0x3F) + "...");
                    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(vResData));
                    // Test if the downloaded file has it
                    final int length = lookupIndexPosition(n, dis);
                    log("resource", "..." + ((length > 0) ? ("resource exists (length: " + length + ").") : "resource not included in downloaded v-file. using local resource instead."));
                    if (length > 0) {
                        return dis;
                    }
                    closeGeneric(dis);
                }
            }
            dataInputStream = new DataInputStream(getResourceStream(((n & 0x40) == 0x0) ? "/t" : "/v"));
        }
        // Skips to the resource in the built-in blob or bundled file.
        lookupIndexPosition(n, dataInputStream);
        // The file pointer is now at the beginning of the requested resource
        return dataInputStream;
    }

    /**
     * Reads the offset pair from the start of the stream, so the stream must be at byte 0; it
     * returns the length and leaves the stream at the resource's first byte.
     */
    private static int lookupIndexPosition(final int n, final DataInputStream dataInputStream) throws IOException {
        performExactSkip(dataInputStream, 4 * (n & 0x3F));
        // Read offset of resource
        final int resourceOffset = dataInputStream.readInt();
        // Length is the distance to the next entry's offset
        final int length = dataInputStream.readInt() + 4 - resourceOffset;
        // Move the file pointer to the beginning of the requested resource
        performExactSkip(dataInputStream, resourceOffset);
        return length;
    }

    /**
     * Add collected entropy; once enough is gathered, stop collecting and wake up waiters.
     */
    static void updateEntropy(final int n) {
        // Entropy counts up even while not collecting; the save and wake-up happen only during
        // collection.
        entropy += n;
        if (collectingEntropy) {
            Browser.app.repaintProgress();
            if (entropy >= WANTED_ENTROPY) {
                collectingEntropy = false;
                writeSettings(false);
                mutexNotify(randDigest);
            }
        }
    }

    /**
     * Churn the PRNG with the system time
     */
    static void churnRandomTime() {
        churnRandom((int) System.currentTimeMillis());
    }

    /**
     * Churn the PRNG with something
     */
    static void churnRandom(final int n) {
        randDigest.update(n);
    }

    /**
     * Churn the PRNG with a byte array
     *
     * @param array bytes
     */
    static void churnRandom(final byte[] array) {
        randDigest.update(array, 0, array.length);
    }

    /**
     * Reseed and "return" a PRNG.
     *
     * @param array buffer of at least the SHA-256 digest size
     */
    static synchronized PRF getRandom(final byte[] array) {
        // Feeds the counter, finalizes the digest into the first 32 bytes of array and feeds them
        // back so the pool keeps state; the PRF is keyed with those bytes and seeded with the
        // cookie bytes, and next is called once.
        churnRandom(randCounter++);
        randDigest.doFinal(array, 0);
        randDigest.update(array, 0, 32);
        final PRF prf = new PRF();
        prf.setSecret(array, 0, 32);
        prf.setSeed(SocketMaster.mtlsCookie, 0, SocketMaster.mtlsCookie.length);
        prf.next(array, 0);
        return prf;
    }

    /**
     * Extract a thumbnail from JPEG data
     *
     * @param dataInputStream JPEG data, with cursor set to the beginning (e.g. 0)
     * @return a newly created thumbnail or <code>null</code>
     */
    public static Image getThumbnail(final DataInputStream dataInputStream) {
        // Walks JPEG markers from SOI until the first frame header or end marker, collecting the
        // EXIF thumbnail along the way; the stream is always closed.
        Image image = null;
        // Shared statics from an earlier call are cleared first.
        JFIFheight = (JFIFwidth = -1);
        thumbnailOffset = (thumbnailLength = (thumbnailType = -1));
        try {
            // Marker 0xFFD8 is SOI (start-of-image)
            if (dataInputStream.readUnsignedShort() != 65496) {
                log("exif", "Not a JPEG file");
                closeGeneric(dataInputStream);
                return null;
            } else {
                int done = 0;
                while (done == 0) {
                    // Read marker
                    int marker = dataInputStream.readUnsignedShort();
                    // Words whose high byte is not 0xFF are skipped two bytes at a time.
                    if ((marker & 0xFF00) != 65280) {
                        continue;
                    }
                    switch (marker & 0xFF) {
                        // Not a valid marker
                        case 0x0:
                        case 0xFF:
                            continue;
                        // SOF*
                        case 0xC0:
                        case 0xC1:
                        case 0xC2:
                        // After the 2-byte length and 1-byte precision come height then width,
                        // both unsigned 16-bit.
                        case 0xC3: {
                            // Skip length
                            dataInputStream.readUnsignedShort();
                            // Ignore bits per sample
                            dataInputStream.readByte();
                            // Get height
                            JFIFheight = dataInputStream.readUnsignedShort();
                            // Get width
                            JFIFwidth = dataInputStream.readUnsignedShort();
                            log("exif", "JFIF resolution " + JFIFwidth + "x" + JFIFheight);
                            // Stop after the first frame header
                            done = 1;
                            break;
                        }
                        // EOI marker
                        case MARKER_EOI: {
                            // Stop at the end of the image
                            log("exif", "End-of-Image");
                            done = 1;
                            break;
                        }
                        // AppX marker
                        case MARKER_APP1: {
                            log("exif", "Marker 0x" + Integer.toHexString(marker));
                            final int length = dataInputStream.readUnsignedShort();
                            final StringBuffer sb = new StringBuffer();
                            char c;
                            while ((c = (char) dataInputStream.readUnsignedByte()) != '\0') {
                                sb.append(c);
                            }
                            log("exif", "AppX Length is " + length + ", Header is '" + sb + "'");
                            if ("Exif".equals(sb.toString())) {
                                // Skip the padding byte
                                dataInputStream.readByte();
                                // Extract the EXIF header
                                final byte[] array = new byte[length - 8];
                                dataInputStream.readFully(array);
                                parseExif(array);
                                if (thumbnailOffset > -1 && thumbnailLength > 0
                                        && thumbnailOffset <= array.length - thumbnailLength) {
                                    image = Image.createImage(array, thumbnailOffset, thumbnailLength);
                                }
                                // This break leaves only the switch; the loop goes on to the frame
                                // header or end marker.
                                break;
                            }
                            log("exif", "Unwanted info " + sb + ", skipping...");
                            // Skips the rest: length minus the 2 length bytes, the identifier and
                            // its NUL.
                            performExactSkip(dataInputStream, length - (2 + sb.length() + 1));
                            break;
                        }
                        // Ignorable AppX and COM
                        default: {
                            final int length = dataInputStream.readUnsignedShort();
                            log("exif", "Marker " + Integer.toHexString(marker) + ", length " + length);
                            performExactSkip(dataInputStream, length - 2);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ex, "Utils.getThumbnail");
        }
        closeGeneric(dataInputStream);
        return image;
    }

    /**
     * Get a integer from TIFF data
     *
     * @param array the byte array to read
     * @param n     length of the integer
     */
    static int readTIFFBytes(final byte[] array, final int n) {
        // Advances the shared offset by n; little-endian places byte i at bits 8i, so 0x2A 0x00
        // reads as 42.
        int value = 0;
        for (int i = 0; i < n; ++i) {
            if (bigEndianExifdata) {
                value = (value << 8) | (array[offset++] & 0xFF);
            } else {
                value |= (array[offset++] & 0xFF) << i * 8;
            }
        }
        return value;
    }

    /**
     * Parse EXIF header
     */
    static void parseExif(final byte[] array) {
        // start from the beginning of the header
        offset = 0;
        // Needs the 8-byte TIFF header: byte order, magic number and first IFD offset.
        if (array.length < 8) {
            return;
        }
        // Get alignment (and ignore the magic number 0x002A)
        bigEndianExifdata = array[0] == 'M' && array[1] == 'M';
        // Skips byte order and magic; the next read gets the first IFD offset, relative to the
        // block start.
        offset += 4;
        log("exif", "bigEndianExifdata is " + bigEndianExifdata);
        offset = readTIFFBytes(array, 4);
        // Visited offsets stop IFD chains that loop back; a zero or out-of-range next offset ends
        // the walk.
        final Hashtable visited = new Hashtable();
        while (offset > 0 && offset < array.length && visited.put(new Integer(offset), zero) == null) {
            offset = readIFD(array);
        }
        log("exif", "Thumbnail image: " + thumbnailLength + " bytes start at " + thumbnailOffset + ", scheme " + thumbnailType);
    }

    /**
     * Parse IFD
     */
    static int readIFD(final byte[] array) {
        // An IFD is a 2-byte count, 12-byte entries (tag, type, count, value or offset) and a
        // 4-byte next-IFD offset, which is returned.
        final int entryCount = readTIFFBytes(array, 2);
        log("exif", "IFD at index " + (offset - 2) + " has " + entryCount + " entries");
        for (int i = 0; i < entryCount; ++i) {
            final int tag = readTIFFBytes(array, 2);
            final int type = readTIFFBytes(array, 2);
            // Unknown types have no size; skipping count and value (8 bytes) keeps the entry
            // stride at 12.
            if (type < 1 || type > componentSizes.length) {
                // Skip the count and value fields of an entry with an unknown type
                Utils.offset += 8;
                continue;
            }
            final int componentSize = componentSizes[type - 1];
            final int count = readTIFFBytes(array, 4);
            final int valueOffset = readTIFFBytes(array, 4);
            final int byteCount = componentSize * count;
            log("exif", "Tag 0x" + Integer.toHexString(tag) + ": ");
            final int entryEnd = Utils.offset;
            // The count is tested against array.length / componentSize first, and || short-circuits, so byteCount is
            // only used once it cannot have overflowed.
            if (count < 0 || count > array.length / componentSize
                    || (byteCount > 4 && (valueOffset < 0 || valueOffset > array.length - byteCount))) {
                continue;
            }
            if (byteCount > 4) {
                Utils.offset = valueOffset;
            } else {
                // Values of at most 4 bytes are inline, so stepping back 4 rereads the value field
                // itself.
                Utils.offset -= 4;
            }
            for (int j = 0; j < count; ++j) {
                final int value = readTIFFBytes(array, componentSize);
                log("exif", "Value " + value + ((value < 256) ? ("(" + (char) value + ")") : ""));
                if (tag == IFD_THUMBTYPE) {
                    thumbnailType = value;
                } else if (tag == IFD_THUMBOFFSET) {
                    thumbnailOffset = value;
                } else if (tag == IFD_THUMBLENGTH) {
                    thumbnailLength = value;
                }
            }
            if (byteCount > 4) {
                Utils.offset = entryEnd;
            } else {
                // Skips the unused part of the inline field. For one SHORT (byteCount = 2) it steps back
                // 4, reads 2 and adds 2, which leaves offset at the next 12-byte entry.
                Utils.offset += 4 - byteCount;
            }
        }
        return readTIFFBytes(array, 4);
    }

    static void tick() {
        tickTockTime = System.currentTimeMillis();
    }

    static void tock() {
        final long currentTimeMillis = System.currentTimeMillis();
        log("Time: " + (currentTimeMillis - tickTockTime) + " ms");
    }

    static void tick(final String s) {
        log("Tick! - " + s);
        tickTockTime = System.currentTimeMillis();
    }

    static void tock(final String s, final boolean restart) {
        final long currentTimeMillis = System.currentTimeMillis();
        log("Tock! (" + (currentTimeMillis - tickTockTime) + " ms) - " + s);
        if (restart) {
            tickTockTime = System.currentTimeMillis();
        }
    }

    /**
     * Determines if logging is to be performed or not for a given scope.
     */
    static boolean debug(final String scope) {
        // A list of debug scopes. If it starts with + it is a whitelist, otherwise a blacklist.
        final String debugString =
                "+" + ","
                        + "default" + ","
                        + "parse_error" + ","
                        + "state" + ","
                        + "resource" + ",";
        // With '+' first the result is true exactly when ",scope," occurs in the list: "resource"
        // logs and "rms" does not.
        return !(debugString.charAt(0) == '+' ^ debugString.indexOf("," + scope + ",") >= 0);
    }

    /**
     * Left-pads the scope to 12 characters: "rms" gets 9 spaces.
     */
    static void log(final String scope, final String message) {
        if (debug(scope)) {
            final StringBuffer sb = new StringBuffer(12);
            for (int i = 0; i < 12 - scope.length(); ++i) {
                sb.append(' ');
            }
            _log(sb.toString() + "<" + scope + ">: " + message);
        }
    }

    static void log(final String s) {
        log("default", s);
    }

    /**
     * Log an exception
     */
    static void log(final Throwable t, final String s) {
        // Goes through the "exception" scope, which is not whitelisted, so only the stack trace
        // prints.
        if (disableLogging) {
            return;
        }
        log("exception", s + ": " + t.getClass().getName() + ": \"" + t.getMessage() + "\"");
        t.printStackTrace();
    }

    /**
     * Prefixes milliseconds since the first logged line, then sends the text to the branch chosen
     * by LOG_METHOD.
     */
    private static void _log(String s) {
        if (disableLogging) {
            return;
        }
        try {
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            s = "[" + (System.currentTimeMillis() - startTime) + " ms] " + s;
            switch (LOG_METHOD) {
                case LOG_METHOD_STDOUT: {
                    System.out.println(s);
                    break;
                }
                case LOG_METHOD_SERVER: {
                    logServer(s);
                    break;
                }
                case LOG_METHOD_INTERNAL:
                case LOG_METHOD_NATIVE: {
                    logMem(s);
                    break;
                }
                case LOG_METHOD_RMS: {
                    logRMS(s);
                    break;
                }
                case LOG_METHOD_SOCKET: {
                    logSocket(s);
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void logMem(final String s) {
        if (memDebugStore == null) {
            memDebugStore = new StringBuffer(s);
        } else {
            memDebugStore.append("\n").append(s);
        }
    }

    /**
     * Returns and clears the buffer.
     */
    static String getLogMem() {
        if (memDebugStore == null) {
            return "Nothing logged...";
        }
        final String string = memDebugStore.toString();
        memDebugStore = null;
        return string;
    }

    /**
     * Logging is off while the dialog opens, so opening the log view adds no lines.
     */
    static void viewLogMem() {
        log("Showing log window");
        disableLogging = true;
        try {
            Browser.app.openURL("dialog:" + encodeInternalURL(0));
        } finally {
            disableLogging = false;
        }
    }

    /**
     * Writes each line as one record in store "g"; logging is suspended meanwhile, so anything
     * logged then is dropped.
     */
    private static void logRMS(final String s) throws Exception {
        disableLogging = true;
        try {
            final RecordStore open = RecordStore.openRecordStore(RMS_LOG, true);
            try {
                final DirectByteArrayOutputStream directByteArrayOutputStream = new DirectByteArrayOutputStream();
                new DataOutputStream(directByteArrayOutputStream).writeUTF(s + "\n");
                addRecord(open, directByteArrayOutputStream.getBuf());
            } finally {
                open.closeRecordStore();
            }
        } finally {
            disableLogging = false;
        }
    }

    static boolean viewLogRMS() {
        return false;
    }

    /**
     * Sends everything buffered so far and clears the buffer after a successful send; on failure
     * the text stays for the next attempt.
     */
    private static synchronized void logServer(final String s) throws Exception {
        logMem(s);
        disableLogging = true;
        try {
            SocketMaster.logServer(memDebugStore.toString().getBytes());
            memDebugStore = null;
        } finally {
            disableLogging = false;
        }
    }

    /**
     * Opens the connection on first use and keeps it; writeChars sends two bytes per character.
     */
    private static synchronized void logSocket(final String s) throws Exception {
        if (dosLogSocket == null) {
            dosLogSocket = ((SocketConnection) Connector.open("${debug.log_host}")).openDataOutputStream();
        }
        dosLogSocket.writeChars(s + "\n");
        dosLogSocket.flush();
    }

    /**
     * Match a string against a pattern in which '*' matches any sequence of characters.
     */
    public static boolean glob(final String pattern, final String text) {
        final int length = pattern.length();
        final int length2 = text.length();
        int i = 0;
        char char1;
        // Matches chars one by one until the pattern ends (success only if the text ends too) or a
        // '*' hands the rest to matchstar; "a*c" against "abc" matches.
        do {
            if (length == i) {
                return length2 == i;
            }
            char1 = pattern.charAt(i);
            if (char1 == '*') {
                return matchstar(pattern.substring(i + 1), text.substring(i));
            }
        } while (i < length2 && char1 == text.charAt(i++));
        return false;
    }

    /**
     * Try the rest of the pattern at every position of the string.
     */
    private static boolean matchstar(final String pattern, final String text) {
        // Tries every suffix of text, including the empty one, so '*' matches zero or more chars.
        final int length = text.length();
        int i = 0;
        do {
            if (glob(pattern, text.substring(i))) {
                return true;
            }
        } while (length > i++);
        return false;
    }

    /**
     * Shared Integer 0 assigned in the static block below; it is the port of non-network schemes
     * and the Hashtable value in parseExif.
     */
    public static final Integer zero;

    /**
     * Decompose an URL into its important parts.
     *
     * @return array containing at indices 0, 1, 2, and 3 respectively: the scheme, the
     * URL's authority part with "www." stripped, the port number (default guessed),
     * and the path without the query part (for non-network schemes, the rest of the URL)
     */
    public static Object[] normalizeUrl(final String url) {
        // The whole URL is lower-cased, so path and authority come back in lower case.
        String lowerUrl = url.toLowerCase();
        // Strips any leading "<...>" prefixes.
        while (lowerUrl.startsWith("<") && lowerUrl.indexOf('>') != -1) {
            lowerUrl = lowerUrl.substring(lowerUrl.indexOf('>') + 1);
        }
        final int index = lowerUrl.indexOf(':');
        String scheme;
        String rest;
        if (index == -1) {
            // no scheme
            scheme = "http";
            rest = lowerUrl;
        } else {
            final String prefix = lowerUrl.substring(0, index);
            // A dot before the first colon means "host:port" with no scheme, so "abc.de:8080/x" is
            // treated as http.
            if (prefix.indexOf('.') != -1) {
                // no scheme
                scheme = "http";
                rest = lowerUrl;
            } else {
                // scheme present
                scheme = prefix;
                rest = lowerUrl.substring(index + 1);
            }
        }
        String path = "";
        Integer port;
        String authority;
        if (!Utils.networkProtocols.containsKey(scheme)) {
            // non-network protocol
            port = Utils.zero;
            authority = "";
            path = rest;
        } else {
            // network protocol
            String host;
            if (rest.startsWith("//")) {
                host = rest.substring(2);
            } else {
                host = rest;
            }
            // cut the query part
            final int index2 = host.indexOf('?');
            if (index2 != -1) {
                host = host.substring(0, index2);
            }
            // chop off the path
            final int index3 = host.indexOf('/');
            if (index3 != -1) {
                // includes slash
                path = host.substring(index3);
                host = host.substring(0, index3);
            }
            // cut the user info
            final int index4 = host.indexOf('@');
            if (index4 != -1) {
                host = host.substring(index4 + 1);
            }
            // cut the "www." out
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            // cut port, if there's one
            final int index5 = host.indexOf(':');
            if (index5 != -1) {
                // A non-numeric or empty port such as "host:" throws NumberFormatException.
                port = Integer.valueOf(host.substring(index5 + 1));
                host = host.substring(0, index5);
            } else {
                port = (Integer) Utils.networkProtocols.get(scheme);
            }
            authority = host;
        }
        return new Object[]{scheme, authority, port, path};
    }

    static {
        // Runs after the earlier static block, so http and https are put again with the same ports
        // and the four extra schemes map to port 0.
        zero = new Integer(0);
        Utils.networkProtocols.put("cookie", Utils.zero);
        Utils.networkProtocols.put("data", Utils.zero);
        Utils.networkProtocols.put("dialog", Utils.zero);
        Utils.networkProtocols.put("file", Utils.zero);
        Utils.networkProtocols.put("http", new Integer(80));
        Utils.networkProtocols.put("https", new Integer(443));
    }
} // class Utils
