import java.util.Vector;

/**
 * Holds process-wide settings, device quirk flags and shared constants. Every field is static, so
 * there is one copy per running application, and any class that assigns a field changes it for all
 * readers.
 */
class Utils {
        
    /**
     * Maker codes. UNKNOWN is -1 and the named makers run from 0 to 8, each distinct. A new maker
     * needs a value not already used.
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
     * Starts as UNKNOWN, so a comparison against any specific maker code is false until something
     * assigns this field.
     */
    static int manufacturer = MANUFACTURER_UNKNOWN;

    static String phoneUA = null;

    static long availableMemory = 0;
    /**
     * 32 * 1024 = 32768.
     */
    static long reservedMemory = 32 * 1024;
    static int maxChunks = 256;

    static int contextMenuDelay = 500;
    static boolean altFreeMemoryDetectionWorkaround = false;
    static boolean staticHeap = false;

    static final int INITIAL_TEXT_BOX_SIZE = 5524;
    static int textBoxSizeLimit = 0;
    static boolean restrictiveDecodedImageCaching = false;
    static boolean useScaledFaviconCache = false;
    static boolean restrictiveRMSUsage = false;
    static boolean siemensRMSWorkaround = false;

    static boolean supportsJPEG = false;
    static boolean disableNativeJPEG = false;
    static boolean disableCustomJPEG = false;
    static boolean disableAsyncImageDecoder = false;

    static boolean disableBitmapFonts = false;
    static boolean forceBitmapFont = false;
    
    static boolean disableBoldFont = false;

    static boolean hasPointerEvents = false;
    static boolean hasPointerMotionEvents = false;
    static boolean useBasicUIControls = false;

    static boolean haveAlphaBlending = false;
    static boolean haveGoodAlphaBlending = false;
    static boolean use8BitCursors = true;

    static boolean iDENgetRGBWorkaround = false;    
    static boolean sonyEricssonSymbian7Workarounds = false;    
    static boolean eatFirstCommandWorkaround = false;
    static boolean openURLBoxWorkaround = false;
    static boolean longSmoothScroll = false;
    static boolean nokiaPasswordInputWorkaround = false;    
    static boolean nokiaSymbian7RGBWorkaround = false;
    
    static boolean sonyEricssonRGBNoiseWorkaround = false;    

    static boolean fullScreenFormWorkaround = false;
    static boolean textBoxCounterWorkaround = false;
    static boolean chooserWorkaround = false;
    static boolean fullRepaintWorkaround = false;
    static int problematicRow = -2;
    static int extraHorzLineLength = 0;
    static boolean samsungFillRectWorkaround = false;
    static boolean samsungDrawFrameWorkaround = false;
    static boolean drawCharsWorkaround = false;
    static boolean imageOffsetWorkaround = false;
    static boolean fullScreenP910Workaround = false;
    static boolean manualDoubleBuffering = false;
    static boolean fullScreenMode = false;
    static boolean hasEditedText = false;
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
    static String qwertyKeyIn = null;
    static String qwertyKeyOut = null;
    static int inputMethodAuto = 2;
    static int inputMethodUserSelection = 0;
    static boolean inputHasDelete = false;
    static boolean keyUpDownEventsSwapWorkaround = false;
    static boolean uiq3IgnoreExtraBackWorkaround = false;
    static boolean commandTypeCancelWorkaround = false;
    static boolean sagemSoftKeySwapWorkaround = false;
    static boolean nokiaS60SoftkeySMSWorkaround = false;
    
    static boolean hasFileConnection = false;
    static boolean disableMkdir = false;
    static int readPermission = -1;
    static int writePermission = -1;
    

    static boolean flushPayloadHTTP = false;
    static boolean supportsWMA = false;
    static boolean shouldExitWorkaround = false;

    static boolean disableSockets = false;
    static boolean connectionRetryWorkaround = false;
    static boolean disableConnectorOpenTimeouts = false;
    static boolean samsungDNSKickstart = false;

    static int minRecordSize = 0;

    static boolean blackBerryWorkarounds = false;
    static boolean nativeBarCommandsWorkaround = false;
    static boolean intentJTEWorkarounds = false;

    static int benchmarkScoreScale =    -1;
    static int ScaleScoreThreshold = 1;
    static boolean disableRefinedScale = false;
    static boolean disableImageBenchmark = false;
    static boolean disableRotation = false;
    static boolean disableFullScreenMode = false;
    static boolean simplifyNativeInput = false;
    static boolean samsungA900A920LanscapeWorkaround = false;
    static boolean useNativeInputInLandscape = false;
    static boolean reloadOnSizeChanged = false;
    static boolean amoiStarWorkaround = false;
    static int benchmarkScoreImages =    -1;
    
    /**
     * One character per key, 12 in all: digits 1 to 9, then 0, then * and #.
     */
    static final String normalNumpad = "1234567890*#";
    /**
     * Each of the digits 1 to 9 appears twice in a row, followed by 0, * and # once each, 21
     * characters in all. For example, indexes 2 and 3 both hold '2', and index 18 holds '0'.
     */
    static final String halfQWERTYNumpad = "1122334455667788990*#";

    /**
     * Seeded from the clock at class load, so each start gives a different sequence unless two
     * starts fall in the same millisecond.
     */
    static java.util.Random rnd = new java.util.Random( System.currentTimeMillis() );

    static boolean askForReload = true;
    static boolean defaultToEnglish = false;
    static boolean zteCuteWorkaround = false;
    static boolean SamsungC3300LibreWorkaround = false;
    static boolean teaCakeWorkaround = false;
    
    /**
     * These are compile-time constants, so Java copies their values into every class that reads
     * them. After changing one, recompile all classes that use it.
     */
    static final int SETTINGS_VERSION_MAJOR = 9;
    static final int SETTINGS_VERSION_MINOR = 58;
    static final int HISTORY_VERSION = 1;

    static boolean hasImportedBookmarks = false;
    static boolean upgradingClient = false;
    static boolean bookmarkFsckDone = false;
    static boolean debugMode = false;

    static boolean useContentFolding = true;
    /**
     * Fields here without an initializer start at the Java defaults: false for booleans and 0 for
     * ints.
     */
    static boolean useAnimations;
    static boolean loadImages;
    static int imageQuality = 1;
    static boolean forceSSR = false;
    static int currentFontSize = 0;
    static boolean supportsBidiScript;

    static boolean showClock = true;
    static int hourAdjustment = 0;
    static int minuteAdjustment = 0;

    static boolean use24HourClock;
    static boolean showOverView = true;
    static boolean showPushedLinks = true;

    static boolean useExternalStartPage = false;
    /**
     * Both start-page markers are negative. currentStartDocID begins at DEFAULT until something
     * assigns it.
     */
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

    /**
     * Must stay in the byte range, -128 to 127.
     */
    static final byte SKIN_VERSION     = 2;
    static int currentSkinId = -1;
    static boolean useBuiltInSkin = true;
    static String currentSkinName = "classic";


    // Cookie values
    static final int COOKIE_HOST = 0;
    /**
     * COOKIE_HOST, COOKIE_ID and COOKIE_STATE are indexes 0 to 2 into cookies.
     */
    static final int COOKIE_ID = 1;
    static final int COOKIE_STATE = 2;

    /**
     * Sized to hold exactly the three COOKIE_ indexes. Its elements are null until assigned. A new
     * index would need a larger array.
     */
    static String[] cookies = new String[3];

    /**
     * No initializer, so this is 0 and campaignHeader is null until assigned.
     */
    static int campaignVersionNumber;
    static String campaignHeader;

    /**
     * Starts empty rather than null, unlike bookmarks and searchEngines below.
     */
    static Vector startPageLinks = new Vector();
    static int startPageLinksVersion = 0;

    /**
     * A single bit, meant to be tested with & against a flags byte.
     */
    static final byte SPL_FLAG_ENABLE =     0x01;

    /**
     * Together with TYPE_BOOKMARKS and TYPE_SEARCH_ENGINES, the type values cover 0 to 3 with no
     * repeats. The first two are ints and the last two are bytes.
     */
    static final int METADATA_TYPE_HISTORY = 0;
    static final int METADATA_TYPE_BOOKMARKS = 1;
    static final byte TYPE_BOOKMARKS = 2;
    static final byte TYPE_SEARCH_ENGINES = 3;

    static final int NUM_BOOKMARK_FIELDS = 4;
    /**
     * Each entry flag is a separate bit, from 0x01 up to 0x20, so flags combine with |. For
     * example, STARTPAGE | FIXED = 0x03. A new flag needs a bit not in use here. 0x80 exceeds 127,
     * so it would need a (byte) cast to fit this type.
     */
    static final byte ENTRY_FLAG_STARTPAGE =    0x01;
    static final byte ENTRY_FLAG_FIXED =        0x02;
    static final byte ENTRY_FLAG_BELOW =        0x04;
    static final byte ENTRY_FLAG_EXTENDED =     0x08;
    static final byte ENTRY_FLAG_CATEGORY =     0x10;

    static final byte ENTRY_FLAG_EXTERNAL =     0x20;

    /**
     * Status codes are single ASCII characters stored as bytes. Case matters: 'a' and 'A' are
     * different values.
     */
    static final byte LINK_STATUS_LOCALLY_ADDED = 'a';
    static final byte LINK_STATUS_ADDED = 'A';
    static final byte LINK_STATUS_REMOVED = 'R';
    static final byte LINK_STATUS_MODIFIED = 'M';
    static final byte LINK_STATUS_SYNCHED = 'S';

    /**
     * Starts null, as do speedDials and searchEngines. Code reading these must allow for null
     * until they are assigned.
     */
    static Vector bookmarks = null;
    static Vector speedDials = null;
    /**
     * 9 speed-dial slots.
     */
    static final int NUM_SPEEDDIALS = 9;

    /**
     * Starts as an empty Vector, not null, so it can be read before anything assigns it.
     */
    static Vector operatorSpeedDials = new Vector();
    static int operatorSpeedDialsVersion = 0;

    static Vector searchEngines = null;
    static int currentCustomSearchEngine = 0;

    static Vector savedPages = new Vector();
    static String pageDir = "";
    static boolean pageDirPrivate = false;
    static byte[] emptyUid = null;

    /**
     * String IDs are numbered without gaps from 0 to 180. After that, only selected higher numbers
     * have names here. Two names that share a number always resolve to the same entry.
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
    /**
     * From here on the numbering is sparse. A new ID must not reuse a number that is already
     * taken.
     */
    static final int STR_ID_FILETYPE_NONE           =  182;
    static final int STR_ID_LANGUAGE                =  187;
    static final int STR_ID_RECOMMEND_TO_FRIEND     =  188;
    static final int STR_ID_OP_BLOCKED              =  189;
    static final int STR_ID_RUN_CONNECTION_TEST     =  205;
    static final int STR_ID_START_PAGE_LINKS        =  207;
    static final int STR_ID_SHARE_PAGE              =  208;

    /**
     * Has the same value, 22, as STR_ID_TRANSCODING, so both names select the same entry.
     */
    static final int STR_ID_PROCESSING              =   22;

    /**
     * Null until assigned, as is localeNames.
     */
    static String[] locales;

    static String[] localeNames;

    static boolean useEncryption;

}
