import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Utils {

static boolean disableBitmapFonts = false;
static boolean disableRotation = false;
static boolean disableFullScreenMode = false;
static boolean defaultToEnglish = false; // when set, the "eg" build does not select Arabic

static int currentFontSize = 0;

/** Speed dial entries, kept in order */
static Vector speedDials = null;

/** The all suppported locales */
static String[] locales;

/** The human-readable names for all suppported locales */
static String[] localeNames;

static boolean foundBitmapLanguage = false; 

static boolean arabicIsDisabled = false;

/** The string code of the language used */
static String locale = "";

/** The strings for the current locale */
private static String[] strings = null;

/** The top-level domains for the current locale */
public static String tlds = null;

static Font[] fonts;
final static byte[] fontTopOffset = new byte[8];
final static byte[] fontBottomOffset = new byte[8];

static BitmapFont bitmapRegular;
static BitmapFont bitmapBold;

static boolean brokenCharWidthWorkaround = false;
static byte[][] charWidths;
static Image brokenCharWidthImg;

static byte[] fontHeader;


static void initStrings() {
	if (locale.length() == 0) {
		locale = getSystemProperty("microedition.locale");
		if (locale != null && locale.length() >= 2) {
			locale = locale.toLowerCase();
			// Only zh-cn and zh-tw keep their region. Every other locale is cut to its two-letter
			// language code.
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
	if (locale.equals("ar") && defaultToEnglish && Config.LOCALE.equals("eg")) {
		locale = "";
	}
	DataInputStream in = null;
	try {
		in = getResourceStream(65);
		byte numberOfLocales = in.readByte();
		byte selectedLanguageIndex = -1;
		locales = new String[numberOfLocales];
		localeNames = new String[numberOfLocales];
		arabicIsDisabled = false;
		// read in all locale strings
		for (byte i = 0; i < numberOfLocales; ++i) {
			String name = in.readUTF();
			// A match replaces locale with the full listed name, so each later name is tested
			// against that name.
			if (name.startsWith(locale)) {
				locale = name;
				selectedLanguageIndex = i;
			}
			locales[i] = name;
			// The blanked Arabic entry can never match, and the fallback below skips it when it is
			// listed first.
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
			if (foundBitmapLanguage) {
				disableBitmapFonts = true;
				// Size level 3 maps to slots 6 and 7, which only bitmap fonts provide, so it drops
				// back to level 0 once they are off.
				if (currentFontSize == 3) {
					currentFontSize = 0;
				}
			} else {
				disableBitmapFonts = false;
			}
			
			// reset cached documents, fonts and skin
			if (!Application.delaySplash) {
				Application.resetDocumentCache();
				// Runs only after disableBitmapFonts is settled for the new locale.
				Browser.app.setupFontsAndSkin();	
			}
		}
		
		// read in the strings for this locale
		short numberOfStrings = (short)(in.readShort() - 1);
		strings = new String[numberOfStrings];
		for (int l = 0; l < numberOfLocales; ++l) {
			localeNames[l] = in.readUTF();
			String tlds_ = in.readUTF();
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
		// On failure, strings may stay null, and getString then rereads the resource on every
		// call.
		log(e, "Utils.initStrings");
	} finally {
		closeGeneric(in);
	}
}


static String getString(int stringId) {
	if (strings == null) {
		initStrings();
	}
	// stringId must not be negative. An id past the end or with no string gives "?" in debug mode
	// and "" otherwise.
	if (strings == null
			|| stringId >= strings.length
			|| strings[stringId] == null) {
		return debug("default") ? "?" : "";
	} else {
		return strings[stringId];
	}
}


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


static void replaceChar(StringBuffer buf, char c, char replacement) {
	for (int i = 0; i < buf.length(); ++i) {
		if (buf.charAt(i) == c) {
			// A '\0' replacement deletes the character. Stepping i back keeps the character that
			// moves into this position from being skipped.
			if (replacement == '\0') {
				buf.deleteCharAt(i);
				--i;
			} else {
				buf.setCharAt(i, replacement);
			}
		}
	}
}


static int decodeInternalURL(String url) {
	if (url != null && url.startsWith("o:")) {
		// The action code is the single char after "o:". For example, encodeInternalURL(120) gives
		// "o:" plus char 120, which decodes back to 120. A bare "o:" throws.
		return url.charAt(2);
	}
	return -1;
}


static String encodeInternalURL(int action) {
	return "o:" + (char) action;
}


static boolean isAction(String url, String actionData) {
	return (url == null ? false : url.startsWith(actionData));
}


static String stripAction(String url) {
	// With no colon, indexOf gives -1 and the whole url is returned.
	return url.substring(url.indexOf(':') + 1);
}


static String getFormVarValue(String parameters, String variable) {
	if (parameters != null && variable != null) {
		// Wrapping in '&' bounds every pair on both sides, so the search for '&' after the value
		// always finds an end. A name present without '=' yields "", and an absent one yields
		// null. Example: "x=1&y=2" with "y" gives query "&x=1&y=2&", i = 4, vstart = 4 + 1 + 2 =
		// 7, value "2".
		String query = new StringBuffer().append('&').append(parameters).append('&').toString();
		if (query.indexOf(new StringBuffer().append('&').append(variable).append('&').toString()) >= 0) {
			return "";
		} else {
			int i = query.indexOf(new StringBuffer().append('&').append(variable).append('=').toString());
			if (i >= 0) {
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
	if (url != null && url.length() > 0) {
		int slash = url.indexOf('/');
		// Example: "12/news" gives "news", while "3/" is kept as is because nothing follows the
		// slash.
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
		return k + "://www.".length();
	} else return -1;
}


static boolean startsWithIgnoreCase(String str, String prefix, int offset) {
	// Guards the charAt calls below and returns false when the prefix would run past the end.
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


static int indexOfIgnoreCase(String str, String substr, int fromIndex) {
	// A negative start is treated as 0, and an empty substring matches at the start.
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


static String getShortcut(int prefix, int symbol, boolean returnLabel) {
	String address = null;
	String label = null;
	
	if (prefix == '*') {
		if (symbol == '0') {
			// Show activity feed
			address = "feed:start//" + System.currentTimeMillis();
			label = getString(34);
		}
		
		// Full screen mode
		if (symbol == '*') {
			if (disableFullScreenMode) {
				return null;
			}
			address = encodeInternalURL(120);
			label = getString(51);
		} else if (symbol == '#') {
			if (disableRotation) {
				return null;
			}
			address = encodeInternalURL(39);
			label = getString(176);
		}
		
		// Speed dial
		if ('1' <= symbol && symbol <= '9') {
			// Keys 1 to 9 map to speed dial entries 0 to 8.
			Object[] speedDial = getEntry(speedDials, symbol - '1');
			if (speedDial != null && !speedDialEmpty(speedDial)) {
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
		switch (symbol) {
			case '0':
				action = 83;
				name = 5;
				break;
			
			case '1':
				action = 80;
				name = 24;
				break;
			
			case '2':
				action = 90;
				name = 7;
				break;
			
			case '3':
				action = 119;
				name = 52;
				break;
			
			case '4':
				action = 65;
				name = 42;
				break;
			
			case '5':
				action = 86;
				name = 16;
				break;
			
			case '6':
				action = 77;
				name = 49;
				protocolPrefix = "nint:";
				break;
			
			case '7':
				action = 89;
				name = 105;
				protocolPrefix = "nint:dialog:";
				break;
			
			case '8':
				action = 73;
				name = 9;
				break;
			
			case '*':
				action = 127;
				name = 141;
				break;
			
			case '#':
				action = 82;
				name = 32;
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
	char shortcut[] = new char[2];

	// strip the speed dial action prefix
	if (isAction(address, "speeddial:")) {
		address = address.substring(12);
	}
	// '#' is tried before '*', so it wins when both give the same address. When nothing matches,
	// the array is returned unfilled.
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


static int adjustFontSize(int sizeChange) {
	// High bits select the size, the low bit the style (0=normal; 1=bold).
	int style = sizeChange & 1;
	// Doubling turns the size level into an even slot. The clamp caps it at 4 without bitmap fonts
	// and at 6 with them, and the style bit is added back after the low bit is cleared. Example:
	// currentFontSize 2 and sizeChange 1 give 5, cleared to 4, plus 1 gives 5. Results 6 and 7
	// select the bitmap fonts.
	int farthest = clamp(currentFontSize * 2 + sizeChange
			, 0, disableBitmapFonts ? 4 : 6);
	sizeChange = farthest & ~1;
	sizeChange += style;
	return sizeChange;
}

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
			// Running out of memory turns bitmap fonts off for good and drops the header. Any
			// other failure leaves the flag unchanged, so a later call tries again.
			System.gc();
			disableBitmapFonts = true;
			fontHeader = null;
			log(oome, "Utils.perhapsLoadBitmapFonts");
		} catch (Throwable t) {
			// Bitmap fonts unavailable
		}
	}
}


static BitmapFont getBitmapFont(int fontId) {
	if (isBold(fontId)) {
		return bitmapBold;
	} else {
		return bitmapRegular;
	}
}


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
	fontTopOffset[6] = fontBottomOffset[adjustFontSize(0)];
	fontTopOffset[7] = fontBottomOffset[adjustFontSize(1)];
	fontBottomOffset[6] = fontBottomOffset[adjustFontSize(0)];
	fontBottomOffset[7] = fontBottomOffset[adjustFontSize(1)];
	
	log("fontinfo", "command bar offsets for plain: "
			+ fontTopOffset[6] + ", " + fontBottomOffset[6]);
	log("fontinfo", "command bar offsets for bold: "
			+ fontTopOffset[7] + ", " + fontBottomOffset[7]);
	for (int i = 0; i < 6; i++) {
		fontTopOffset[i] = fontBottomOffset[i] = -128;
		calculateFontHeights(i, "\u00c5\u8ba4\u5343I[jg"); // accented, CJK and latin letters with ascenders and descenders
		log("fontinfo", "TestString gives fto " + fontTopOffset[i] + " and bto " + fontBottomOffset[i]);
	}
	// Make the command bar offsets relative to the recalculated text font offsets
	fontTopOffset[6] -= fontBottomOffset[adjustFontSize(0)];
	fontTopOffset[7] -= fontBottomOffset[adjustFontSize(1)];
	fontBottomOffset[6] -= fontBottomOffset[adjustFontSize(0)];
	fontBottomOffset[7] -= fontBottomOffset[adjustFontSize(1)];
}


static void calculateFontHeights(int whichFont, String testString) {
	if (testString.length() == 0) return;
	// Slots 6 and 7 are the bitmap fonts, which have no Font to draw with.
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
	Image i = Image.createImage(sx, fullHeight);
	Graphics g = i.getGraphics();
	int[] buffer = new int[sx];
	//!
	//!		Get the background colour, assuming it is clear.
	//!
	fillRect(g, 0, 0, sx, fullHeight, 0x00FFFFFF);
	// Reads one pixel back to learn how the device stored the fill, so the scan below compares
	// against the real value.
	i.getRGB(buffer, 0, 1, 0, 0, 1, 1);
	int backColor = buffer[0];
	//!
	//!		Draw the string on the image and scan it row by row.
	//!
	g.setColor(0x00000000);
	g.setFont(ft);
	// Drawn 10 pixels down so glyph parts above the nominal top still land inside the image; the
	// fto + 10 below undoes this shift.
	g.drawString(testString, 0, 10, 0);
	int bto = 0;	// bottom offset
	int fto = 0;	// top offset
	boolean seto = false;
	boolean okF = false;
	//!
	//!		Scan from the bottom up to find the actual top and bottom of the glyphs.
	//!
	for (int i2 = fullHeight - 1; i2 >= 0; i2--) {
		i.getRGB(buffer, 0, sx, 0, i2, sx, 1);
		for (int j = 0; j < sx; j++) {
			if (buffer[j] != backColor) {
				if (! seto) {
					seto = true;
					// The bottom offset is zero or negative. With fullHeight 30 and the lowest
					// inked row at 25, bto = 25 + 1 - 30 = -4.
					bto = (i2 + 1 - fullHeight);
				}
				okF = j >= cw;
				fto = - i2;
			}
		}
	}
	if (okF) fto++;
	// Taking the max with the stored value keeps the largest offset over every string measured
	// into this slot, which is why callers seed slots with -128.
	fontTopOffset[whichFont] = (byte) Math.max(fontTopOffset[whichFont], fto + 10);
	fontBottomOffset[whichFont] = (byte) Math.max(fontBottomOffset[whichFont], bto);
}


static boolean detectBiDiSupport(char[] testString) {
	String testStr = new String(testString);
	// testString must not be empty. The image is only as wide as the first character, so any
	// difference from drawing that character alone means the string was drawn with another
	// character at the left edge.
	char testChar = testString[0];
	Font f = Font.getDefaultFont();
	int w = f.charWidth(testChar);
	int h = f.getHeight();
	// createImage needs a positive width.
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


static int getBarFontHeight(int fontId) {
	// fontId must be 0 or 1, selecting the plain and bold command bar slots 6 and 7.
	return getFontHeight(fontId) + fontTopOffset[fontId + 6] + fontBottomOffset[fontId + 6];
}


static int getFontHeight(int fontId) {
	if ((fontId = adjustFontSize(fontId)) >= 6) {
		return BitmapFont.getHeight();
	} else {
		return fonts[fontId].getHeight() + fontTopOffset[fontId] + fontBottomOffset[fontId];
	}
}


static int getFontBaseline(int fontId) {
	// fontId is used directly as a slot, without adjustFontSize. A baseline of zero or less falls
	// back to the height plus the bottom offset.
	return (fonts[fontId].getBaselinePosition() > 0)
			? fonts[fontId].getBaselinePosition()
			: (fonts[fontId].getHeight() + fontBottomOffset[fontId]);
}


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


static int getCharWidth(int fontId, char c) {
	fontId = adjustFontSize(fontId);
	if (fontId >= 6) {
		return getBitmapFont(fontId).charWidth(c);
	} else {
		// Always goes through altCharWidth, which uses the font's own width when the workaround is
		// off.
		return altCharWidth(fontId, c);
	}
}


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
	// A space is never measured because it draws no pixels. Characters above 2047 fall outside the
	// cache and use the font's own width.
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
		// The background is read back from the bottom-right pixel rather than assumed, since the
		// device may not store the fill colour exactly.
		int color = buffer[buffer.length - 1];
		int x = 0;
		// Scans backward from the last pixel. i & 31 is the column, and clearing the low bits
		// jumps to the start of the row, so the loop's decrement moves on to the previous row. The
		// width is the rightmost inked column plus a two-pixel margin, so glyphs wider than 32
		// pixels are not fully measured.
		for (int i = 32 * h - 1; i >= 0; i--) {
			if (buffer[i] != color) {
				x = Math.max(i & 31, x);
				i &= ~31; // skip the rest of this row
			}
		}
		// add a margin of two pixels
		x += 2;
		// Cache slots start at -1, meaning not yet measured, so charWidths[fontId] needs 2048
		// entries preset to -1. The measured width is stored as a byte.
		return charWidths[fontId][testChar] = (byte)x;
	} else {
		return fonts[fontId].charWidth(testChar);
	}
}


}
