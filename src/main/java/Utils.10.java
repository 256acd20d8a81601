import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static methods for miscellaneous tasks
 */
class Utils {
    private static byte[] tResData;
    /**
     * Cache for downloadable resources.
     *
     * @see Utils#getResourceData
     */
    public static byte[] vResData;
    static boolean vFileIsVerifiedValid;

    static int WANTED_ENTROPY = 160;
    static int entropy, randCounter;
    static boolean collectingEntropy, bigEndianExifdata;
    static SHA256Digest randDigest = new SHA256Digest();

    static final int[] componentSizes = new int[]{1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    private static int thumbnailOffset = -1, thumbnailLength = -1, thumbnailType = -1;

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


    /**
     * Save some data to RecordStore
     * <p/>
     * If the record number is -1, a new record is added.
     *
     * @param n RecordStore record number
     * @param s RecordStore name
     */
    static synchronized int saveDataToBlob(int n, byte[] array, final String s, final boolean b) {
        // With b set, the store is deleted first, so the record is written into a fresh store.
        if (b) {
            deleteRMS(s);
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(s, true);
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
        // -1 signals failure, whether the store could not be opened or the record could not be
        // written.
        return -1;
    }

    /**
     * @see #getResourceImage(int)
     */
    static Image getResourceImage(final String s) {
        try {
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            // Probing first returns null for a missing resource without logging an exception.
            if (resourceAsStream != null) {
                closeGeneric(resourceAsStream);
                return Image.createImage(s);
            }
        } catch (Throwable t) {
            log(t, "Utils.getResourceImage(" + s + ")");
        }
        return null;
    }

    /**
     * @see #getResourceData
     */
    static Image getResourceImage(final int n) {
        try {
            final byte[] resourceData = getResourceData(n);
            // A null from getResourceData throws here and is caught below, so the result is null
            // as well.
            if (resourceData.length == 0) {
                return null;
            }
            // Data starting with byte 67 goes through decodeImage instead of the platform decoder.
            if (resourceData[0] == 67) {
                return decodeImage(resourceData, 0, resourceData.length, 256, null);
            }
            return Image.createImage(resourceData, 0, resourceData.length);
        } catch (Exception ex) {
            log(ex, "Utils.getResourceImage(" + n + ")");
            return null;
        }
    }

    static boolean vFileIsValid() {
        if (vFileIsVerifiedValid) {
            return true;
        }
        // length of the index table
        final int n = 112;
        // The first int must equal the table length, and the data must be longer than the table,
        // before any entry offset is trusted.
        if (vResData == null || vResData.length <= n || readInt(vResData, 0) != n) {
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
        log("trace", "Utils.getResourceData(" + n + ").");
        DataInputStream dataInputStream = null;
        try {
            final byte[] array;
            if ((n & 0x40) == 0x0) {
                loadTRes();
                final int n2 = 4 * (n & 0x3F);
                // Offsets in the index are relative to the end of their own 8-byte entry pair. So
                // for index 2, with offset 100 at byte 8 and next offset 150, the data starts at
                // 8+8+100 = 116 and runs 150+4-100 = 54 bytes.
                array = new byte[readInt(tResData, n2 + 4) + 4 - readInt(tResData, n2)];
                System.arraycopy(tResData, n2 + readInt(tResData, n2) + 8, array, 0, array.length);
            } else {
                if ((n & 0x40) != 0x0) {
                    if (vResData == null) {
                        // The cached validity flag has to be cleared before new data is loaded, or
                        // stale data's verdict would be reused.
                        vFileIsVerifiedValid = false;
                        // If this yields null, vFileIsValid fails on every call, and each later
                        // v-resource lookup reads the record store again.
                        vResData = getDataFromBlob(1, "d");
                    }
                    if (vFileIsValid()) {
                        log("resource", "downloaded v-file exists (length: " + vResData.length + ").");
                        log("resource", "checking for resource " + (n & 0x3F) + "...");
                        final int n3 = 4 * (n & 0x3F);
                        final int n4 = readInt(vResData, n3 + 4) + 4 - readInt(vResData, n3);
                        log("resource", "..." + ((n4 > 0) ? ("resource exists (length: " + n4 + ").") : "resource not included in downloaded v-file. using local resource instead."));
                        // A zero or negative length means the downloaded file leaves this slot
                        // empty, and the bundled copy is read below instead.
                        if (n4 > 0) {
                            final byte[] array2 = new byte[n4];
                            System.arraycopy(vResData, n3 + readInt(vResData, n3) + 8, array2, 0, n4);
                            return array2;
                        }
                    }
                }
                // Inside this branch the 0x40 bit is always set, so this always opens the bundled
                // "/v" file.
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
    static InputStream getResourceStream(final String resourceAsStream) {
        return Runtime.getRuntime().getClass().getResourceAsStream(resourceAsStream);
    }

    /**
     * Open a stream positioned at the start of the requested resource.
     */
    static DataInputStream getResourceStream(final int n) throws IOException {
        DataInputStream dataInputStream = null;
        if ((n & 0x40) == 0x0) {
            loadTRes();
            dataInputStream = new DataInputStream(new ByteArrayInputStream(tResData));
        } else {
            if ((n & 0x40) != 0x0) {
                if (vResData == null) {
                    vFileIsVerifiedValid = false;
                    vResData = getDataFromBlob(1, "d");
                }
                if (vFileIsValid()) {
                    log("resource", "downloaded v-file exists (length: " + vResData.length + ").");
                    log("resource", "checking for resource " + (n & 0x3F) + "...");
                    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(vResData));
                    // Test if the downloaded file has it
                    final int lIP = lookupIndexPosition(n, dis);
                    log("resource", "..." + ((lIP > 0) ? ("resource exists (length: " + lIP + ").") : "resource not included in downloaded v-file. using local resource instead."));
                    if (lIP > 0) {
                        // This stream is already positioned by lookupIndexPosition. It must return
                        // here, because reaching the lookup below would skip a second time.
                        return dis;
                    }
                    closeGeneric(dis);
                }
            }
            dataInputStream = new DataInputStream(getResourceStream(((n & 0x40) == 0x0) ? "/t" : "/v"));
        }
        // Positions both the tResData stream and the bundled-file stream. The caller owns the
        // returned stream and must close it.
        lookupIndexPosition(n, dataInputStream);
        // The file pointer is now at the beginning of the requested resource
        return dataInputStream;
    }

    private static int lookupIndexPosition(final int n, final DataInputStream dataInputStream) throws IOException {
        performExactSkip(dataInputStream, 4 * (n & 0x3F));
        // Read offset of resource
        final int int1 = dataInputStream.readInt();
        // Length is the distance to the next entry's offset
        final int n2 = dataInputStream.readInt() + 4 - int1;
        // Move the file pointer to the beginning of the requested resource
        performExactSkip(dataInputStream, int1);
        return n2;
    }

    /**
     * Add collected entropy; once enough is gathered, stop collecting and wake up waiters.
     */
    static void updateEntropy(final int n) {
        entropy += n;
        if (collectingEntropy) {
            Browser.app.repaintProgress();
            // Entropy is counted even when not collecting. Reaching the target saves the settings
            // and wakes threads waiting on randDigest.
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
        // The counter makes successive calls produce different output even when no new entropy has
        // arrived.
        churnRandom(randCounter++);
        randDigest.doFinal(array, 0);
        // Feeding the output back in keeps the accumulated pool after doFinal resets the digest.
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
        Image image = null;
        JFIFheight = (JFIFwidth = -1);
        thumbnailOffset = (thumbnailLength = (thumbnailType = -1));
        try {
            // Marker 0xFFD8 is SOI (start-of-image)
            if (dataInputStream.readUnsignedShort() != 65496) {
                log("exif", "Not a JPEG file");
                return null;
            } else {
                int n = 0;
                // Ends only at SOF0 to SOF3 or EOI. A truncated stream ends it through the
                // exception, and any thumbnail already found is kept.
                while (n == 0) {
                    // Read marker
                    int n2 = dataInputStream.readUnsignedShort();
                    // Words that are not markers are skipped two bytes at a time.
                    if ((n2 & 0xFF00) != 65280) {
                        continue;
                    }
                    switch (n2 & 0xFF) {
                        // Not a valid marker
                        case 0x0:
                        case 0xFF:
                            continue;
                        // SOF*
                        case 0xC0:
                        case 0xC1:
                        case 0xC2:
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
                            n = 1;
                            break;
                        }
                        // EOI marker
                        case 217: {
                            // Stop at the end of the image
                            log("exif", "End-of-Image");
                            n = 1;
                            break;
                        }
                        // AppX marker
                        case 225: {
                            log("exif", "Marker 0x" + Integer.toHexString(n2));
                            final int unsignedShort2 = dataInputStream.readUnsignedShort();
                            final StringBuffer sb = new StringBuffer();
                            char c;
                            while ((c = (char) dataInputStream.readUnsignedByte()) != '\0') {
                                sb.append(c);
                            }
                            log("exif", "AppX Length is " + unsignedShort2 + ", Header is '" + sb + "'");
                            if ("Exif".equals(sb.toString())) {
                                // Skip the padding byte
                                dataInputStream.readByte();
                                // Extract the EXIF header
                                final byte[] array = new byte[unsignedShort2 - 8];
                                dataInputStream.readFully(array);
                                parseExif(array);
                                // Range check so that a bad offset or length from the EXIF data
                                // cannot reach createImage.
                                if (thumbnailOffset > -1 && thumbnailLength > 0
                                        && thumbnailOffset <= array.length - thumbnailLength) {
                                    image = Image.createImage(array, thumbnailOffset, thumbnailLength);
                                }
                                // Leaves only the switch. Scanning goes on to the frame header so
                                // JFIFwidth and JFIFheight still get filled.
                                break;
                            }
                            log("exif", "Unwanted info " + sb + ", skipping...");
                            // Subtracts the 2 length bytes, the header text and its terminating
                            // zero that were already consumed.
                            performExactSkip(dataInputStream, unsignedShort2 - (2 + sb.length() + 1));
                            break;
                        }
                        // Ignorable AppX and COM
                        default: {
                            final int unsignedShort3 = dataInputStream.readUnsignedShort();
                            log("exif", "Marker " + Integer.toHexString(n2) + ", length " + unsignedShort3);
                            performExactSkip(dataInputStream, unsignedShort3 - 2);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log(ex, "Utils.getThumbnail");
        }
        // The stream is always closed here, so callers hand over ownership.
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
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            if (bigEndianExifdata) {
                // Reads n bytes at the shared offset and advances it. Bytes 01 02 give 0x0102 for
                // "MM" data and 0x0201 otherwise.
                n2 = (n2 << 8) | (array[offset++] & 0xFF);
            } else {
                n2 |= (array[offset++] & 0xFF) << i * 8;
            }
        }
        return n2;
    }

    /**
     * Parse EXIF header
     */
    static void parseExif(final byte[] array) {
        // start from the beginning of the header
        offset = 0;
        if (array.length < 8) {
            return;
        }
        // Get alignment (and ignore the magic number 0x002A)
        bigEndianExifdata = (char) array[0] == 'M' && (char) array[1] == 'M';
        // Skips the byte-order mark and the 42 magic word. The next four bytes are the offset of
        // the first IFD.
        offset += 4;
        log("exif", "bigEndianExifdata is " + bigEndianExifdata);
        offset = readTIFFBytes(array, 4);
        final Hashtable visited = new Hashtable();
        // Remembering visited offsets stops an IFD chain that points back on itself from looping
        // forever.
        while (offset > 0 && offset < array.length && visited.put(new Integer(offset), zero) == null) {
            offset = readIFD(array);
        }
        log("exif", "Thumbnail image: " + thumbnailLength + " bytes start at " + thumbnailOffset + ", scheme " + thumbnailType);
    }

    /**
     * Parse IFD
     */
    static int readIFD(final byte[] array) {
        final int tiffBytes = readTIFFBytes(array, 2);
        log("exif", "IFD at index " + (offset - 2) + " has " + tiffBytes + " entries");
        for (int i = 0; i < tiffBytes; ++i) {
            final int tiffBytes2 = readTIFFBytes(array, 2);
            final int type = readTIFFBytes(array, 2);
            if (type < 1 || type > componentSizes.length) {
                // Skip the count and value fields of an entry with an unknown type
                Utils.offset += 8;
                continue;
            }
            final int n = componentSizes[type - 1];
            final int tiffBytes3 = readTIFFBytes(array, 4);
            final int tiffBytes4 = readTIFFBytes(array, 4);
            final int n2 = n * tiffBytes3;
            log("exif", "Tag 0x" + Integer.toHexString(tiffBytes2) + ": ");
            final int offset = Utils.offset;
            // The count is tested against array.length / n first, and || short-circuits, so n2 is
            // only used once it cannot have overflowed.
            if (tiffBytes3 < 0 || tiffBytes3 > array.length / n
                    || (n2 > 4 && (tiffBytes4 < 0 || tiffBytes4 > array.length - n2))) {
                continue;
            }
            if (n2 > 4) {
                Utils.offset = tiffBytes4;
            } else {
                // Values of four bytes or fewer sit inline in the entry's last field. Stepping
                // back 4 reads them from there.
                Utils.offset -= 4;
            }
            for (int j = 0; j < tiffBytes3; ++j) {
                final int tiffBytes5 = readTIFFBytes(array, n);
                log("exif", "Value " + tiffBytes5 + ((tiffBytes5 < 256) ? ("(" + (char) tiffBytes5 + ")") : ""));
                // 259, 513 and 514 are the TIFF Compression, JPEGInterchangeFormat and
                // JPEGInterchangeFormatLength tags. Their offsets are relative to the TIFF header,
                // which is the start of the array.
                if (tiffBytes2 == 259) {
                    thumbnailType = tiffBytes5;
                } else if (tiffBytes2 == 513) {
                    thumbnailOffset = tiffBytes5;
                } else if (tiffBytes2 == 514) {
                    thumbnailLength = tiffBytes5;
                }
            }
            if (n2 > 4) {
                Utils.offset = offset;
            } else {
                // Skips the unused part of the inline field. For one SHORT (n2 = 2) it steps back
                // 4, reads 2 and adds 2, which leaves offset at the next 12-byte entry.
                Utils.offset += 4 - n2;
            }
        }
        // The next IFD's offset. Zero ends the chain in parseExif.
        return readTIFFBytes(array, 4);
    }

    private static long startTime;
    private static long tickTockTime;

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

    static void tock(final String s, final boolean b) {
        final long currentTimeMillis = System.currentTimeMillis();
        log("Tock! (" + (currentTimeMillis - tickTockTime) + " ms) - " + s);
        // Passing true restarts the timer, which gives lap times between consecutive tocks.
        if (b) {
            tickTockTime = System.currentTimeMillis();
        }
    }

    /**
     * Determines if logging is to be performed or not for a given scope.
     */
    static boolean debug(final String s) {
        // A list of debug scopes. If it starts with + it is a whitelist, otherwise a blacklist.
        final String debugString =
                "+" + ","
                        + "default" + ","
                        + "parse_error" + ","
                        + "state" + ","
                        + "resource" + ",";
        // The scope is wrapped in commas so that "res" cannot match "resource". In whitelist mode,
        // "exif" and "exception" are dropped, but log(Throwable, String) still prints the stack
        // trace.
        return !(debugString.charAt(0) == '+' ^ debugString.indexOf("," + s + ",") >= 0);
    }

    static void log(final String s, final String s2) {
        if (debug(s)) {
            final StringBuffer sb = new StringBuffer(12);
            // Right-aligns scopes to 12 characters. Longer scopes get no padding.
            for (int i = 0; i < 12 - s.length(); ++i) {
                sb.append(' ');
            }
            _log(sb.toString() + "<" + s + ">: " + s2);
        }
    }

    static void log(final String s) {
        log("default", s);
    }

    private static boolean disableLogging;

    /**
     * Log an exception
     */
    static void log(final Throwable t, final String s) {
        if (disableLogging) {
            return;
        }
        log("exception", s + ": " + t.getClass().getName() + ": \"" + t.getMessage() + "\"");
        t.printStackTrace();
    }

    private static void _log(String s) {
        if (disableLogging) {
            return;
        }
        try {
            // The first logged line sets the zero point for all the elapsed times.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            s = "[" + (System.currentTimeMillis() - startTime) + " ms] " + s;
            // The constant selects the sink. Only case 0 (System.out) is taken as written.
            switch (0) {
                case 0: {
                    System.out.println(s);
                    break;
                }
                case 5: {
                    logServer(s);
                    break;
                }
                case 1:
                case 2: {
                    logMem(s);
                    break;
                }
                case 3: {
                    logRMS(s);
                    break;
                }
                case 4: {
                    logSocket(s);
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static StringBuffer memDebugStore;

    private static void logMem(final String s) {
        if (memDebugStore == null) {
            memDebugStore = new StringBuffer(s);
        } else {
            memDebugStore.append("\n").append(s);
        }
    }

    static String getLogMem() {
        if (memDebugStore == null) {
            return "Nothing logged...";
        }
        final String string = memDebugStore.toString();
        // Reading the memory log empties it.
        memDebugStore = null;
        return string;
    }

    static void viewLogMem() {
        log("Showing log window");
        // Logging is switched off while a sink or dialog runs, so that any logging they do cannot
        // feed back into the log.
        disableLogging = true;
        try {
            Browser.app.openURL("dialog:" + encodeInternalURL(0));
        } finally {
            disableLogging = false;
        }
    }

    private static void logRMS(final String s) throws Exception {
        disableLogging = true;
        try {
            final RecordStore open = RecordStore.openRecordStore("g", true);
            try {
                final DirectByteArrayOutputStream directByteArrayOutputStream = new DirectByteArrayOutputStream();
                // writeUTF adds a 2-byte length prefix. Each line becomes its own record in store
                // "g".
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

    private static synchronized void logServer(final String s) throws Exception {
        logMem(s);
        disableLogging = true;
        try {
            // The buffer is cleared only after a successful send, so on failure the lines are
            // resent with the next one.
            SocketMaster.logServer(memDebugStore.toString().getBytes());
            memDebugStore = null;
        } finally {
            disableLogging = false;
        }
    }

    private static DataOutputStream dosLogSocket;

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
    public static boolean glob(final String s, final String s2) {
        final int length = s.length();
        final int length2 = s2.length();
        int i = 0;
        char char1;
        do {
            if (length == i) {
                return length2 == i;
            }
            char1 = s.charAt(i);
            if (char1 == '*') {
                // The pattern has no escape for a literal '*', and matching is case-sensitive. For
                // example, glob("a*c", "abc") matches the 'a', then passes "c" and "bc" to
                // matchstar.
                return matchstar(s.substring(i + 1), s2.substring(i));
            }
        } while (i < length2 && char1 == s2.charAt(i++));
        return false;
    }

    /**
     * Try the rest of the pattern at every position of the string.
     */
    private static boolean matchstar(final String s, final String s2) {
        final int length = s2.length();
        int i = 0;
        do {
            if (glob(s, s2.substring(i))) {
                return true;
            }
        } while (length > i++);
        return false;
    }

    private static final Hashtable networkProtocols = new Hashtable(6);
    public static final Integer zero;

    /**
     * Decompose an URL into its important parts.
     *
     * @return array containing at indices 0, 1, 2, and 3 respectively: the scheme, the
     * URL's authority part with "www." stripped, the port number (default guessed),
     * and the path without the query part (for non-network schemes, the rest of the URL)
     */
    public static Object[] normalizeUrl(final String s) {
        // The whole URL is lowercased, path included.
        String s2 = s.toLowerCase();
        // Strips any leading "<...>" prefixes. 62 is '>'.
        while (s2.startsWith("<") && s2.indexOf(62) != -1) {
            s2 = s2.substring(s2.indexOf(62) + 1);
        }
        final int index = s2.indexOf(58);
        String s3;
        String s4;
        if (index == -1) {
            // no scheme
            s3 = "http";
            s4 = s2;
        } else {
            final String substring = s2.substring(0, index);
            // A dot before the first ':' means it is a host with a port, as in
            // "example.com:8080/x", so http is assumed.
            if (substring.indexOf(46) != -1) {
                // no scheme
                s3 = "http";
                s4 = s2;
            } else {
                // scheme present
                s3 = substring;
                s4 = s2.substring(index + 1);
            }
        }
        String substring2 = "";
        Integer value;
        String substring3;
        // Only schemes missing from networkProtocols take this branch. cookie, data, dialog and
        // file are listed there, so they are split like http, with default port 0.
        if (!Utils.networkProtocols.containsKey(s3)) {
            // non-network protocol
            value = Utils.zero;
            substring3 = "";
            substring2 = s4;
        } else {
            // network protocol
            String s5;
            if (s4.startsWith("//")) {
                s5 = s4.substring(2);
            } else {
                s5 = s4;
            }
            // cut the query part
            final int index2 = s5.indexOf(63);
            if (index2 != -1) {
                s5 = s5.substring(0, index2);
            }
            // chop off the path
            final int index3 = s5.indexOf(47);
            if (index3 != -1) {
                // includes slash
                substring2 = s5.substring(index3);
                s5 = s5.substring(0, index3);
            }
            // cut the user info
            final int index4 = s5.indexOf(64);
            if (index4 != -1) {
                s5 = s5.substring(index4 + 1);
            }
            // cut the "www." out
            if (s5.startsWith("www.")) {
                s5 = s5.substring(4);
            }
            // cut port, if there's one
            final int index5 = s5.indexOf(58);
            if (index5 != -1) {
                value = Integer.valueOf(s5.substring(index5 + 1));
                s5 = s5.substring(0, index5);
            } else {
                value = (Integer) Utils.networkProtocols.get(s3);
            }
            substring3 = s5;
        }
        return new Object[]{s3, substring3, value, substring2};
    }

    static {
        // zero also serves as the marker value in parseExif's visited table.
        zero = new Integer(0);
        Utils.networkProtocols.put("cookie", Utils.zero);
        Utils.networkProtocols.put("data", Utils.zero);
        Utils.networkProtocols.put("dialog", Utils.zero);
        Utils.networkProtocols.put("file", Utils.zero);
        Utils.networkProtocols.put("http", new Integer(80));
        Utils.networkProtocols.put("https", new Integer(443));
    }
}
