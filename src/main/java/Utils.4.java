import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class Utils
{
	private static final String TAG = "detect";
	private static final String TAG_STATS = "rms";

	static int manufacturer = -1;

	static long availableMemory = 0;
	static int maxChunks = 256;
	static boolean altFreeMemoryDetectionWorkaround = false;
	static boolean staticHeap = false;
	static boolean supportsJPEG = false;
	static boolean disableNativeJPEG = false;
	static boolean disableBitmapFonts = false;
	static boolean fullScreenMode = false;
	static boolean hasEditedText = false;
	static boolean landscapeMode = false;
	static int inputMethodUserSelection = 0;
	static int readPermission = -1;
	static boolean blackBerryWorkarounds = false;
	static int benchmarkScoreScale = -1;
	static int ScaleScoreThreshold = 1;
	static boolean disableRefinedScale = false;
	static int benchmarkScoreImages = -1;
	static boolean hasImportedBookmarks = false;
	static boolean upgradingClient = false;
	static boolean bookmarkFsckDone = false;

	static boolean useContentFolding = true;
	static boolean useAnimations;
	static boolean loadImages;
	static int imageQuality = 1;
	static boolean forceSSR = false;
	static int currentFontSize = 0;
	static boolean showClock = true;
	static int hourAdjustment = 0;
	static int minuteAdjustment = 0;
	static boolean use24HourClock;
	static boolean showOverView = true;
	static boolean showPushedLinks = true;


	static boolean useExternalStartPage = false;
	static int currentStartDocID = -1;
	static int currentSearchEngine = 0;
	static boolean everConnected = false;
	static boolean statisticsSent = false;
	static boolean everAcceptedEULA = false;
	static long totalBytes = 0;

	static int currentSkinId = -1;
	static boolean useBuiltInSkin = true;
	static String currentSkinName = "classic";

	static String[] cookies = new String[3];
	static int campaignVersionNumber;
	static String campaignHeader;
	static Vector startPageLinks = new Vector(), operatorSpeedDials = new Vector();
	static int startPageLinksVersion = 0, operatorSpeedDialsVersion = 0;

	static Vector savedPages = new Vector();
	static String pageDir = "";
	static boolean useEncryption;
	static int dynamicConfigVersion;
	static boolean newVFileReceived, hasModifiedBookmarks, hasModifiedSettings, hasEnteredURLs;

	/** Client locale.
	*/
	static String locale = "";

	/** The wanted amount of entropy. */
	static int WANTED_ENTROPY = 160;

	/**	The number of usable bits of entropy. */
	static int entropy;

	static int compareFirmwareVersion(String w1, String w2)
	{
		// Returns 0 (equal) when either string is null or lacks a '/'.
		if (w1 == null || w2 == null || w1.indexOf('/') == -1 || w2.indexOf('/') == -1)
			return 0;

		// Comparison is lexicographic on the part from the first '/' on, so "/1.10" sorts before
		// "/1.9".
		String w3 = w1.substring(w1.indexOf('/'));
		String w4 = w2.substring(w2.indexOf('/'));
		int val = w3.compareTo(w4);
		log(TAG, w1 + (val < 0 ? " < " : val > 0 ? " > " : " == ") + w2);
		return val;
	}

	static boolean showFileDetails()
	{
		return blackBerryWorkarounds || readPermission == 1;
	}

	static String getSystemProperty(String key)
	{
		String ret = System.getProperty(key);

		// Property values also feed the random pool.
		if (ret != null)
			churnRandom(ret.getBytes());

		return ret;
	}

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

	static void detectJPEGDecoder()
	{
		// Leaves supportsJPEG at its current value.
		if (disableNativeJPEG)
			return;

		Image image = getResourceImage(6);
		// The bundled test image must decode to a width of 1 to count as support.
		supportsJPEG = image != null && image.getWidth() == 1;
		if (supportsJPEG)
			log(TAG, "JPEG detected.");
		else
			log(TAG, "JPEG not detected.");
	}

	static void findAvailableMemory()
	{
		System.gc();
		log(TAG, "freeMemory reports: " + Runtime.getRuntime().freeMemory());
		if (blackBerryWorkarounds)
			availableMemory = 1000000;
		else if (altFreeMemoryDetectionWorkaround)
		{
			log(TAG, "Using alternative free memory detection...");
			// Example: freeMemory of 800000 gives 1000000.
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

			try
			{
				Object allocationObject;

				System.gc();

				// Uses <=, so up to maxChunks + 1 chunks are taken: with 256 chunks of 8192 bytes
				// this is at most 2105344 bytes found.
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

			// Drops the probe arrays so the collection below can reclaim them before the value is
			// used.
			grabbledMemory = null;
			System.gc();

			availableMemory = bytesFound + 4;

			// On these devices freeMemory may report more than the allocation test found.
			if (manufacturer == 6)
				availableMemory = Math.max(availableMemory, Runtime.getRuntime().freeMemory());
		}
		log(TAG, "findAvailableMemory reports: " + availableMemory);
	}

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
			// Overwrites the property-name column with its value; the table is rebuilt on each
			// call. The result lists only properties that are present, as "key=value;", and is
			// empty when none are.
			if ((specs[i][1] = System.getProperty(specs[i][1])) != null)
				sb.append(temp).append('=').append(specs[i][1]).append(';');
		}

		return sb.toString();
	}

	static boolean attributeHasValue(String key, String value)
	{
		String attribute = ((MIDlet) Browser.browser).getAppProperty(key);
		// Case-insensitive substring match, so value must be non-null.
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
		// n must be 0, 1 or 2, the size of the cookies array.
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
			// Only slot 1 triggers a settings write, and only when its value changed.
			if (n == 1 && forceWrite)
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
			dis = getResourceStream(64);

			dynamicConfigVersion = dis.readInt();
			dis.readUTF();		// Language.

			Config.LOCALE = dis.readUTF();

			if (Config.LOCALE != null && Config.LOCALE.indexOf("-") != -1)
				Config.COUNTRY = Config.LOCALE.substring(Config.LOCALE.indexOf("-")+1);

			Config.PRODUCT_NAME = dis.readUTF();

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

			useExternalStartPage = decodeInternalURL(Config.START_URL) == -1;

			// Both branches consume the same five booleans and one int so that the fields after
			// them stay aligned.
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

				loadImages = dis.readBoolean();
				imageQuality = dis.readInt();
				dis.readBoolean();
				useAnimations = dis.readBoolean();
				dis.readBoolean();
				use24HourClock = dis.readBoolean();
			}

			disableBitmapFonts = dis.readBoolean();

			String proxy = dis.readUTF();

			if (proxy != null && proxy.length() > 0)
			{
				Config.PROXY_URLS = new String[] { proxy };
				SocketMaster.setPreferredProxy(proxy);
			}

			useEncryption = dis.readBoolean();

			if (useEncryption)
			{
				SocketMaster.PAYLOAD_OFFSET = 8;
				WANTED_ENTROPY = 160;
			}
			else
			{
				SocketMaster.PAYLOAD_OFFSET = 4;
				WANTED_ENTROPY = 0;
			}
			SocketMaster.PACKET_OVERHEAD = SocketMaster.PAYLOAD_OFFSET;
			// With encryption this gives 65535 - 8 + 2 = 65529; without it, 65535 - 4 + 2 = 65533.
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

		// Runs even when the main customization read failed, since it sits after the finally
		// block.
		readCustomizationsEnteredURLs();
	}

	static void readCustomizationsEnteredURLs()
	{
		DataInputStream dis = null;

		try
		{
			// If URLs have already been entered.
			if (Application.enteredURLs.size() > 0)
				return;

			dis = getResourceStream(87);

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

	static synchronized void readSettings()
	{
		try
		{
			// An empty record list makes firstElement throw; that and every other parse failure
			// end in the catch below, which revokes the key. Fields assigned before the failure
			// keep their new values.
			byte[] b = (byte[]) readRMS("s").firstElement();

			if (b != null)
			{
				log(TAG_STATS, "Parsing settings data, " + b.length + " bytes");
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bais);

				int majorVersion = dis.readUnsignedByte();

				upgradingClient |= majorVersion < 9;
				if (majorVersion < 9)
				{
					log(TAG_STATS, "Found settings RMS v8 or below, trying to import cookie...");
					// Old layouts are read only far enough to recover the cookie, which is kept
					// only at exactly 64 characters.
					performExactSkip(dis, 5);
					dis.readUTF();

					performExactSkip(dis, 6);
					String cookie = dis.readUTF();
					if (cookie.length() == 64)
					{
						log(TAG_STATS, "Cookie read OK! Data: " + cookie);
						cookies[1] = cookie;
					}
					else
					{
						log(TAG_STATS, "Invalid cookie found! Data: " + cookie + " (length " + cookie.length() + ")");
					}
					// Reads ints until the stream runs out. The resulting EOFException lands in
					// the catch below, so the return after it is reached only if 2^31-1 ints were
					// present.
					readEntropy(dis, Integer.MAX_VALUE);
					return;
				}

				if (majorVersion != 9)
				{
					log(TAG_STATS, "Settings major version mismatch. Using defaults.");
					readEntropy(dis, Integer.MAX_VALUE);
					return;
				}

				String cookie = dis.readUTF();
				// Version 9 accepts cookies of 64 characters or more, unlike the exact length
				// required for older layouts.
				if (cookie.length() >= 64)
					setCookie(1, cookie, false);

				SocketMaster.setPreferredProxy(dis.readUTF());

				everAcceptedEULA = dis.readByte() >= 2;

				entropy = dis.readBoolean() ? WANTED_ENTROPY : 0;

				performExactSkip(dis, 14);

				int minorVersion = dis.readUnsignedByte();

				upgradingClient |= minorVersion < 58;
				// Any minor version other than 58 falls back to defaults, newer ones included;
				// only older ones mark the client as upgrading.
				if (minorVersion != 58)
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
				// With a threshold of 1, a stored score of -1 (never measured) or 0 also disables
				// refined scaling.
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

				byte skinFormat = dis.readByte();

				currentSkinId = dis.readInt();

				// Only skin format 2 applies the skin fields; other formats consume the same two
				// fields and discard them.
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

				// Example: with one proxy URL, a stored index of 0 gives 0 + 1 >= 1, so it is
				// reset to -1.
				if (SocketMaster.testingProxy + 1 >= Config.PROXY_URLS.length)
					SocketMaster.testingProxy = -1;

				// Exactly 8 ints (32 bytes) of entropy are stored in this layout.
				readEntropy(dis, 8);

				SocketMaster.keyExpire = dis.readLong();

				// Fills the existing salt array, so its current length fixes how many bytes are
				// read.
				dis.readFully(SocketMaster.salt);

				int arrayLength = dis.readUnsignedByte();
				SocketMaster.mtlsCookie = new byte[arrayLength];
				dis.readFully(SocketMaster.mtlsCookie);

				// The stored count is in ints; for example 32 ints means 128 bytes. A count of
				// zero leaves the previous modulus in place.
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

				performExactSkip(dis, 14);

				// Unused text fields.
				dis.readUTF();
				dis.readUTF();

				// Unused checkboxes.
				dis.readBoolean();
				dis.readBoolean();
				dis.readBoolean();

				byte enteredURLs = dis.readByte();

				// Entered URLs replace any existing list, whereas searches and saved pages below
				// are appended.
				if (Application.enteredURLs.size() > 0)
					Application.enteredURLs.removeAllElements();

				// Counts are signed bytes, so the loop runs only for 1 to 127.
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

				dis.readBoolean();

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
				// readCustomizations checks this flag to decide whether v-file settings may
				// overwrite the stored ones.
				hasModifiedSettings = dis.readBoolean();
				hasEnteredURLs = dis.readBoolean();

				campaignVersionNumber = dis.readInt();
				campaignHeader = dis.readUTF();

				int d = dis.readByte();
				// Only bit 0 of this flag byte is used.
				showPushedLinks = (d & 1) != 0;

				startPageLinksVersion = dis.readInt();
				startPageLinks = readPushedVector(dis);

				// Zero rating data.
				ZeroRating.checksum = dis.readInt();
				ZeroRating.useHttpForNonDefaultSlot = dis.readBoolean();

				int slots = dis.readUnsignedByte();
				// The table is built completely before it is assigned, so a failed read leaves the
				// previous rule table in place.
				Object[][] newRuleTable = new Object[slots][];
				for (int i = 0; i < slots; i++)
				{
					newRuleTable[i] = new Object[5];
					newRuleTable[i][0] = dis.readUTF();		// Slot ID.
					newRuleTable[i][1] = dis.readUTF();		// Slot name.
					// Stream order is id, name, authorization, rule count, current rule; the rule
					// count is stored at index 2 and authorization at index 3.
					newRuleTable[i][3] = dis.readUTF();		// Authorization.
					newRuleTable[i][2] = new Integer(dis.readUnsignedShort());	// Rule count.
					newRuleTable[i][4] = new Integer(dis.readUnsignedByte());	// Current rule.
				}
				ZeroRating.ruleTable = newRuleTable;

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

			SocketMaster.revokeKey();
		}
	}

	static Vector readPushedVector(DataInputStream dis) throws IOException
	{
		byte linkCount = dis.readByte();
		Vector pushedVector = new Vector(linkCount);
		for (int i = 0; i < linkCount; i++)
		{
			// Stream order is URL then text, but text goes to index 0 and URL to index 1. Index 2
			// holds banner bytes only when the count is positive, and index 3 is never set here.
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

	static void readEntropy(DataInputStream dis, int wanted_entropy) throws IOException
	{
		// Each unit is one int passed to churnRandom, so a count of 8 consumes 32 bytes.
		while (wanted_entropy-- > 0)
			churnRandom(dis.readInt());
	}
}
