import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

// Settings persistence, bookmark and search-engine loading, and helper routines
// for managing the entries stored in vectors.
class Utils {
	static long availableMemory = 0L;
	static boolean fullScreenMode = false;
	static boolean hasEditedText = false;
	static boolean landscapeMode = false;
	static int inputMethodUserSelection = 0;
	static int benchmarkScoreScale = -1;
	static boolean samsungA900A920LanscapeWorkaround = false;
	static int benchmarkScoreImages = -1;
	static Random rnd = new Random(System.currentTimeMillis());
	static boolean hasImportedBookmarks = false;
	static boolean upgradingClient = false;
	static boolean bookmarkFsckDone = false;
	static boolean useContentFolding = true;
	static boolean useAnimations, loadImages, everConnected = false;
	static int currentStartDocID = -1, currentSearchEngine = 0, imageQuality = 1;
	static boolean forceSSR = false;
	static int currentFontSize = 0;
	static int hourAdjustment = 0;
	static int minuteAdjustment = 0;
	static int campaignVersionNumber;
	static String campaignHeader;
	static boolean showClock = true, use24HourClock;
	static boolean showOverView = true, showPushedLinks = true;
	static boolean statisticsSent = false;
	static boolean everAcceptedEULA = false;
	static long totalBytes = 0L;
	static boolean failedSaveSearch = false;
	static int currentSkinId = -1;
	static boolean useBuiltInSkin = true;
	static String currentSkinName = "classic";
	static Vector startPageLinks = new Vector();
	static int startPageLinksVersion = 0;
	static Vector bookmarks = null;
	static Vector speedDials = null;
	static Vector operatorSpeedDials = new Vector();
	static int operatorSpeedDialsVersion = 0;
	static Vector searchEngines = null;
	static Vector savedPages = new Vector();
	static String pageDir = "";
	static boolean pageDirPrivate = false;
	static boolean hasModifiedBookmarks;
	static boolean hasModifiedSettings;
	static boolean hasEnteredURLs;
	static String locale = "";
	static int WANTED_ENTROPY = 160;
	static int entropy;
	static SHA256Digest randDigest = new SHA256Digest();

	static void writePushedVector(DataOutputStream ds, Vector v) throws IOException{
		// A null vector is written as zero entries; the count keeps only its low 8 bits.
		int cnt=v!=null?v.size():0;
		ds.writeByte(cnt);
		for(int j=0; j<cnt; j++){
			Object[] ee=getEntry(v, j);
			// Title (slot 1) is written before URL (slot 0), then the data with a 16-bit length, 0
			// meaning none.
			ds.writeUTF((String)ee[1]);
			ds.writeUTF((String)ee[0]);
			byte[] data=(byte[])ee[2];
			if(data!=null){
				ds.writeShort(data.length);
				ds.write(data);
			}else{
				ds.writeShort(0);
			}
		}
	}

	static boolean entryFlagExists(Object[] entry, int flag) {
		// Always tests slot 3 as a bit mask; a missing or null slot counts as no flags.
		return (getEntryFlag(entry, 3) & flag) != 0;
	}


	static void readBookmarksAndSearchEngines() {
		boolean needSpeedDialImport = false;
		bookmarks = readVector(true, "b1", 0);
		speedDials = readVector(true, "sp", 0);
		searchEngines = readVector(true, "u", 0);
		if (bookmarks == null)
			bookmarks = new Vector();
		if (speedDials == null) {
			needSpeedDialImport = true;
			speedDials = new Vector();
		}
		// ensure exist 9 valid speed dials
		while (speedDials.size() < 9) {
			Object[] a = createNewEntry();
			a[5] = new Integer(83);
			a[6] = new Integer(0);
			speedDials.addElement(a);
		}
		if (searchEngines == null) {
			// read built-in on first time start
			searchEngines = readVector(false, null, 'C');
		} else if (upgradingClient) {
			// but use only the first built-in
			// search engine from upgraded client
			Vector builtIn = readVector(false, null, 'C');
			// Only slot 0 is replaced, so engines the user added after it are kept.
			if (builtIn.size() > 0)
				searchEngines.setElementAt(builtIn.elementAt(0), 0);
			writeEntries(searchEngines, false);
		}

		if (!hasImportedBookmarks) {
			Vector nokiaVector = readVector(false, null, 'B');
			int pos = 0;
			for (int i = 0; i < nokiaVector.size(); i++) {
				Object[] entry = (Object[]) nokiaVector.elementAt(i);
				int pushIndex = decodeInternalURL((String) entry[0]);
				// Entries whose URL decodes to a push index, or whose URL already exists as a
				// bookmark, are skipped.
				if (pushIndex == -1 && !bookmarkExists(entry, bookmarks)) {
					if (entryFlagExists(entry, 1)) {
						// Flagged entries go to speed dials only when none were stored, filling
						// slots from 0 in import order and replacing the padded placeholders.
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
			// writeEntries with userEvent true always sets hasModifiedBookmarks, so the value from
			// before the import is put back afterwards.
			hasModifiedBookmarks = hadModBookmarks;
			Utils.log("resetting hasModifiedBookmarks to " + hasModifiedBookmarks + ", since they weren't really edited.");
		}
		hasImportedBookmarks = true;

		updateOperatorSpeedDialVisibility();
	}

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

	static void updateOperatorSpeedDialVisibility(){
		Utils.log("dyncont", "Updating operator speed dial visibility");
		for (int i = 0; i < operatorSpeedDials.size(); i++) {
			Object[] entry = (Object[]) operatorSpeedDials.elementAt(i);
			// Slot 3 acts as a presence marker here: non-null only when the URL is already a speed
			// dial.
			entry[3] = bookmarkExists(entry, speedDials) ? new Object() : null;
		}
	}

	/**
	 * PRE-CONDITION: ord is a valid vector.
	 */
	public static void writeEntries(Vector ord, boolean userEvent) {
		if (userEvent && (ord == bookmarks || ord == speedDials)) {
			Utils.log("setting hasModifiedBookmarks to true");
			hasModifiedBookmarks = true;
		}
		// Saved pages live inside the settings record, so saving them rewrites all settings.
		if (ord == savedPages) {
			// also save everything that's always written when the saved pages
			// vector is written.
			writeSettings(false);
		} else {
			// Any vector other than bookmarks or search engines is stored under "sp".
			writeVector((ord == bookmarks ? "b1"
					: (ord == searchEngines ? "u" : "sp")), ord);
		}
	}

	static void writeCustomSearchEngines() {
		failedSaveSearch = !writeVector("u", searchEngines);
	}

	static int getEntryFlag(Object[] ord, int id) {
		return ord.length > id && ord[id] != null ? ((Integer) ord[id])
				.intValue() : 0;
	}

	static int getEntryIndex(Object[] entry, int index) {
		return entry != null && entry.length > 10 && entry[10] != null
				&& entry[10] instanceof Integer ? ((Integer) entry[10])
				.intValue() : index;
	}

	/**
	 * PRE-CONDITION: ord is a valid vector.
	 */
	static void moveEntry(Vector ord, int index, int dir) {
		// index + dir must be a valid index, or Vector.elementAt throws.
		switchEntries(ord, index, index + dir);
	}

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
		// An index past the end gives null; a negative one still throws.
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
			// Any unmatched value selects the search engines.
			return Utils.searchEngines;
		}
	}

	static byte[] emptyUid = null;

	/**
	 * All 16 bytes are 0xFF; one shared array is returned, so callers must not modify it.
	 */
	static byte[] getEmptyUID() {
		if (emptyUid == null) {
			emptyUid = new byte[16];
			for (int i = 0; i < 16; i++)
				emptyUid[i] = -1;
		}
		return emptyUid;
	}

	static byte[] getNewUID() {
		byte[] UID = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Each byte keeps the low 8 bits of a random int; uniqueness is not checked.
			UID[i] = (byte) rnd.nextInt();
		}
		return UID;
	}

	static boolean compareEntryUID(byte[] u1, byte[] u2) {
		if (u1 == null || u2 == null) {
			return false;
		}
		// Both arrays must hold at least 16 bytes.
		for (int i = 0; i < 16; i++) {
			if (u1[i] != u2[i])
				return false;
		}
		return true;
	}

	static int findEntry(Vector ourVector, byte[] uid, boolean remote) {
		for (int i = 0; i < ourVector.size(); i++) {
			Object[] ourEntry = (Object[]) ourVector.elementAt(i);
			// Remote lookups match slot 8, local ones slot 7; the first match wins.
			byte[] ourUID = (byte[]) ourEntry[remote ? 8 : 7];
			if (compareEntryUID(uid, ourUID)) {
				return i;
			}
		}
		return -1;
	}

	static Object[] createNewEntry() {
		// Slots 2 and 9 stay null; slot 8 starts as the shared all-0xFF UID.
		Object[] entry = new Object[11];
		entry[0] = "www.";
		entry[1] = "";
		entry[3] = new Integer(0);
		entry[4] = new Integer(2);
		entry[5] = new Integer(97);
		entry[6] = new Integer(0);
		entry[7] = getNewUID();
		entry[8] = getEmptyUID();
		entry[10] = null;
		return entry;
	}

	static Object[] copyEntry(Object[] src) {
		// Shallow copy: the UID and data arrays stay shared with the source.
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
			// Status 97 entries are dropped outright, except speed dials, which stay in place with
			// status 83 so positions don't shift.
			if (getEntryFlag(entry, 5) == 97) {
				Utils.log("entries", "Removing/clearing Locally [a]dded entry "
						+ pos);
				if (ourVector != speedDials)
					ourVector.removeElementAt(pos);
				else
					entry[5] = new Integer(83);
			} else {
				if(ourVector==savedPages){
					ourVector.removeElementAt(pos);
				}else{
					Utils.log("entries", "Marking entry " + pos
						+ " as [R]emoved and stripping data");
					// Other entries stay in the vector with status 82 and their data stripped.
					entry[5] = new Integer(82);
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
		if (ord != null) {
			// Growing the vector leaves null slots between the old end and index.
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

	static boolean entryExists(Vector vec, Object[] entry) {
		for (int i = 0; vec != null && i < vec.size(); i++) {
			Object[] ent = (Object[]) vec.elementAt(i);
			// URLs are compared after stripURL, not as raw strings.
			if(stripURL((String)entry[0]).equals(stripURL((String)ent[0]))){
				return true;
			}
		}
		return false;
	}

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

	static synchronized void writeSettings(boolean remember) {
		// on a failed write, free memory and try once more
		boolean retry = false;
		// This loop runs once while the write succeeds; a failed write sets retry, which raises
		// the bound to 2 and gives exactly one more attempt, after memory is freed, entered URLs
		// are dropped and the "h1" record is deleted.
		for (int rms = 0; rms < (retry ? 2 : 1); ++rms) {
			ByteArrayOutputStream baos = new DirectByteArrayOutputStream();
			try {
				DataOutputStream ds = new DataOutputStream(baos);
				// The field order below is the stored record layout behind version 9; any change
				// here must stay in step with the reader and usually needs a new version byte.
				ds.write(9); // version
				ds.writeUTF(getCookie(1));
				ds.writeUTF(SocketMaster.getPreferredProxy());
				ds.write(everAcceptedEULA ? 2
						: 0);
				ds.writeBoolean(entropy >= WANTED_ENTROPY);
				ds.write(new byte[14]);
				ds.write(':');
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
				ds.write(useBuiltInSkin ? 0
						: 0x02);
				ds.writeInt(currentSkinId);
				ds.writeBoolean(useBuiltInSkin);
				ds.writeUTF(currentSkinName);
				ds.writeBoolean(useContentFolding);
				ds.write(SocketMaster.connectionType);
				ds.write(SocketMaster.testingProxy);
				ds.writeBoolean(SocketMaster.connectionTest);

				byte[] basicKey = new byte[32];
				// The digest output becomes the stored key and is then fed back into the digest,
				// so the random state carries into the next key.
				randDigest.doFinal(basicKey, 0);
				randDigest.update(basicKey, 0, 32);
				ds.write(basicKey);
				ds.writeLong(SocketMaster.keyExpire);
				ds.write(SocketMaster.salt);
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
				// Landscape is always stored as false while the Samsung workaround is active.
				ds.writeBoolean(landscapeMode
						&& !samsungA900A920LanscapeWorkaround);
				ds.writeBoolean(Utils.hasEditedText);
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
				// Counts written with write or writeByte keep only the low 8 bits, so more than
				// 255 entries would store a wrong count and misalign every field after the list.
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
				ds.writeByte(noOfSavedPages);
				for(int j=0; j<savedPages.size(); j++){
					Object[] pageEntry=(Object[])savedPages.elementAt(j);
					ds.writeUTF((String)pageEntry[0]);
					ds.writeUTF((String)pageEntry[1]);
					byte[] privateKey=(byte[])pageEntry[2];
					// Each saved page needs a non-null byte array in slot 2; null here throws a
					// NullPointerException and stops the record being built.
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
			if (!writeRMS("s", baos.toByteArray(), null, remember)) {
				retry = true;
				Browser.app.freeMemory(1);
				Application.enteredURLs.removeAllElements();
				Utils.deleteRMS("h1");
				Utils.log("rms", "Could not write settings.");
			}
		}
	}


}
