/**
 * Holds the fixed codes shared by the protocol code: integer header ids (HDR_*), the current
 * OBML2D and link version numbers, single-character command codes (OBML_CMD_*), one skin
 * resolution value and byte channel ids. The class has no methods or state. Each value is a
 * compile-time constant, so the compiler copies it into the code that reads it, and changing one
 * means recompiling those users.
 */
public class Const {
	/**
	 * Header ids are not contiguous: 12, 13, 15, 25 to 30 and several others are unused. New ids
	 * must not reuse a listed value.
	 */
	static final int HDR_OBML2D_VERSION = 0;
	static final int HDR_MICROEDITION_CONFIG = 1;
	static final int HDR_MICROEDITION_PROFILES = 2;
	static final int HDR_MICROEDITION_PLATFORM = 3;
	static final int HDR_MICROEDITION_LOCALE = 4;
	static final int HDR_MICROEDITION_ENCODING = 5;
	static final int HDR_FONT = 6;
	static final int HDR_SEARCH = 7;
	static final int HDR_FAIL_SEARCH_SAVE = 8;
	static final int HDR_PAYLOAD = 9;
	static final int HDR_TEXT_CHARSET = 10;
	static final int HDR_EULA_NOT_ACCEPTED = 11;
	static final int HDR_DEFAULT_FONT = 14;
	static final int HDR_PARTITION_SIZE = 16;
	static final int HDR_SERVER_UA = 17;
	static final int HDR_LOG = 18;
	static final int HDR_SCREEN_WIDTH = 19;
	static final int HDR_SCREEN_HEIGHT = 20;
	static final int HDR_SCREEN_MODE = 21;
	static final int HDR_MEMORY = 22;
	static final int HDR_IMAGES = 23;
	static final int HDR_FEATURES = 24;
	static final int HDR_DYNAMICCONFIG_VERSION = 31;
	static final int HDR_RESOURCE = 32;
	static final int HDR_STATE_COOKIE = 33;
	static final int HDR_BRANDING = 34;
	static final int HDR_COOKIE = 35;
	static final int HDR_COMPAT_DISPLAY_PROPS = 36;
	static final int HDR_REFERRER = 38;
	static final int HDR_UPGRADE = 39;
	static final int HDR_HOST = 40;
	static final int HDR_PHONE_UA = 41;
	static final int HDR_VARIABLES = 42;
	static final int HDR_FEATURES_EXT = 43;
	static final int HDR_DEBUG_MODE = 45;
	static final int HDR_RETRY = 46;
	static final int HDR_PARTITION = 48;
	static final int HDR_LANGUAGE = 49;
	static final int HDR_RESET = 50;
	static final int HDR_MEMORY_SIZE = 51;
	static final int HDR_MANUFACTURER = 52;
	static final int HDR_URL = 53;
	static final int HDR_CLIENT_VERSION = 54;
	static final int HDR_SESSION = 55;
	static final int HDR_RELOAD = 56;
	static final int HDR_COUNTRY = 57;
	static final int HDR_TIME = 58;
	static final int HDR_TIMEZONE = 59;
	static final int HDR_LASTDOCUMENTID = 62;
	static final int HDR_PRODUCT_NAME = 74;
	static final int HDR_PLATFORM_NAME = 75;
	static final int HDR_SKIN_RESOLUTION = 76;
	static final int HDR_DYNAMIC_CONTENT_CHECKSUMS = 77;
	static final int HDR_CAMPAIGN = 78;
	/**
	 * HDR_COUNT is one more than the largest header id listed, HDR_CAMPAIGN at 78.
	 */
	static final int HDR_COUNT = 79;
 
	static final int CURRENT_OBML2D_VERSION = 12;
	static final int CURRENT_LINK_VERSION = 6;
	
	/**
	 * Several commands differ only by case, such as 'R' and 'r', 'S' and 's', 'C' and 'c', and 'D'
	 * and 'd'. Any comparison against these must be case-sensitive.
	 */
	static final char OBML_CMD_RESOURCE = 'R';
	static final char OBML_CMD_SETCOOKIE = 'K';
	static final char OBML_CMD_SETSKIN = 'n';
	static final char OBML_CMD_NEEDFONT = 'f';
	static final char OBML_CMD_DIALOG = 'D';
	static final char OBML_CMD_CACHE = 'C';
	static final char OBML_CMD_REDIRECT = 'r';
	static final char OBML_CMD_SEARCH = 'S';
	static final char OBML_CMD_SMS = 's';
	static final char OBML_CMD_PLATFORMREQUEST = 'p';
	static final char OBML_CMD_DYNAMICCONTENT = 'c';
	/**
	 * This is an int value, not a command character, even though it sits among the commands.
	 */
	static final int SKIN_RESOLUTION_MINI4 = 7;
	static final char OBML_CMD_DYNAMICCONFIG = 'd';
    static final char OBML_CMD_META_REFRESH = 'e';

	/**
	 * Channel ids are byte values with gaps between them: 0, 4, 5 and 15.
	 */
	static final byte CHANNEL_START_PAGE_LINKS = 0;
	static final byte CHANNEL_CAMPAIGN = 4;
	static final byte CHANNEL_ZERO_RATING = 5;
	static final byte CHANNEL_OPERATOR_SPEEDDIALS = 15;
}
