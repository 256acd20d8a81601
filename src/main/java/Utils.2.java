import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class Utils {
  static int dynamicConfigVersion;
  static boolean newVFileReceived;
  static boolean hasModifiedBookmarks;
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
   * Codes are lowercase, with the region after a hyphen as in zh-cn.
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
  static String locale = "";

  private static String[] strings = null;
  public static String tlds = null;

  /**
   * -1 differs from every code below, so it can mark a URL that maps to no internal action.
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
  /**
   * 127 is the largest value a byte can hold, so this is the last code that fits the byte
   * constants.
   */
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
   * SHORTCUT_PREFIXES is a subset of SHORTCUT_KEYS. Both # and * appear in each.
   */
  static final String SHORTCUT_PREFIXES = "#*";
  static final String SHORTCUT_KEYS = "1234567890#*";

  // Fonts
  static final int FONT_PLAIN_SMALL  = 0;
  static final int FONT_BOLD_SMALL   = 1;
  static final int FONT_PLAIN_MEDIUM = 2;
  static final int FONT_BOLD_MEDIUM  = 3;
  static final int FONT_PLAIN_LARGE  = 4;
  static final int FONT_BOLD_LARGE   = 5;
  /**
   * FONT_COUNT counts only the six text fonts. The two command fonts take indexes 6 and 7, past
   * it, which is why the per-font offset arrays below have 8 slots.
   */
  static final int FONT_COUNT        = 6;
  // Command fonts
  static final int FONT_PLAIN_COMMAND = 6;
  static final int FONT_BOLD_COMMAND = 7;

  static Font[] fonts;
  /**
   * Indexed by the FONT_ constants, 0 to 7, including both command fonts.
   */
  final static byte[] fontTopOffset = new byte[8];
  final static byte[] fontBottomOffset = new byte[8];
  static BitmapFont bitmapRegular;
  static BitmapFont bitmapBold;
  static boolean brokenCharWidthWorkaround = false;
  // Cached character widths
  static byte[][] charWidths;
  final static int MAX_ALT_CHARWIDTH_VALUE = 2047;
  static Image brokenCharWidthImg;

  // Font loading state
  static byte[] fontHeader;
  static int fontProgressMax;
  static int fontWidthProgress = -1;
  static DirectByteArrayOutputStream fontStream;
  static int bytePos;
  static int bits, bitWidth, escapeCode;

  // Scaled favicon cache
  final static int SCALED_FAVICON_CACHE_SIZE = 20;
  /**
   * A Hashtable keeps no order, so scaledFaviconKeys gives a separate place to track the at most
   * 20 cached entries.
   */
  static Hashtable scaledFaviconCache = null;
  static Object[] scaledFaviconKeys = null;

  public static final int SCALE_IMAGE_NEAREST = 0;
  public static final int SCALE_IMAGE_BILINEAR = 1;

  // Clipping
  static Stack clipStack = new Stack();
  static boolean clipCached = false;
  static int lastClipX, lastClipY, lastClipWidth, lastClipHeight;

  // Alpha-rounded corners
  static Image rectAlpha;
  static Image rectAlphaCorner;
  static int rectAlphaColor;
  static int rectAlphaAlpha;
  static int[] overlay = new int[64];
  static int[] sonyEricssonOverlay = null;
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
  /**
   * Ids 85 and 86 have no constant, so a walk from V_RES_CONFIGURATION to this bound meets two
   * unnamed ids.
   */
  static final int V_RES_LAST_RESOURCE = V_RES_MORE_BOOKMARKS_ICON; /* keep this up-to-date when adding new v-resources */
  static boolean isResourcesDownloaded = false;
  private static byte[] tResData;
  public static byte[] vResData;
  static boolean vFileIsVerifiedValid;

  static int WANTED_ENTROPY = 160;
  static int entropy;
  static boolean collectingEntropy = false;
  static SHA256Digest randDigest = new SHA256Digest();
  static int randCounter;

  static boolean bigEndianExifdata;

  // JPEG parsing stuff
  private static final int MARKER_EOI     = 217 & 255;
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
   * -1 is a value no real offset, length or type can take, so it marks a field not yet read.
   */
  private static int thumbnailOffset = -1;
  private static int thumbnailLength = -1;
  private static int thumbnailType   = -1;
  public static int JFIFwidth = -1;
  public static int JFIFheight = -1;

  static int offset;

  // Debug log output methods
  private static final boolean LOG_ENABLED =  true;
  private static final int LOG_METHOD_STDOUT = 0;
  private static final int LOG_METHOD_INTERNAL = 1;
  private static final int LOG_METHOD_NATIVE = 2;
  private static final int LOG_METHOD_RMS = 3;
  private static final int LOG_METHOD_SOCKET = 4;
  private static final int LOG_METHOD_SERVER = 5;
  /**
   * Fixed at compile time. Only standard output is selected, so the other LOG_METHOD_ values go
   * unused.
   */
  private static final int LOG_METHOD = LOG_METHOD_STDOUT;
  private static boolean disableLogging = false;
  private static StringBuffer memDebugStore;

  private static DataOutputStream dosLogSocket;

  /* Performance */
  private static long startTime;
  private static long tickTockTime;

  /* Default ports for network protocols */
  private final static Hashtable networkProtocols = new Hashtable(6);
  static
  {
    networkProtocols.put("http",  new Integer(80));
    networkProtocols.put("https", new Integer(443));
    networkProtocols.put("ftp", new Integer(21));
    networkProtocols.put("rtsp",  new Integer(554));
  }

  /**
   * One shared boxed zero, so users need not allocate a new Integer for each use.
   */
  public final static Integer zero = new Integer(0);
}
