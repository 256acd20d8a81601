import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Utils {
  static boolean restrictiveRMSUsage = false;
  static boolean siemensRMSWorkaround = false;
  static int minRecordSize = 0; // Minimum size of a RMS record in bytes
  static Random rnd = new Random(System.currentTimeMillis());

  static boolean isResourcesDownloaded = false;

  /**
   * Decodes Modified UTF-8 into charbuff from offset and returns the number of chars written. It
   * stops at the first malformed or truncated sequence, or when charbuff is full. Example: bytes
   * C3 A9 give ((0x03 << 6) | 0x29) = 0xE9.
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
      // The high nibble of the lead byte selects the length. 0-7 is one byte, 12-13 is two bytes
      // and 14 is three bytes. 8-11 (a stray continuation byte) and 15 end decoding.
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
          // The sequence would run past the input range, so decoding ends without writing a
          // partial char.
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
   * The layout is a 2-byte big-endian length followed by that many bytes, as DataOutput.writeUTF
   * writes it. utflen chars are always enough because every char takes at least one byte. Returns
   * null if anything fails, including a length that runs past the buffer.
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
    int ret = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // U+0000 falls to the two-byte case because Modified UTF-8 encodes it as C0 80. Example:
      // "aé€" is 1 + 2 + 3 = 6 bytes.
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

    static String shortenString(int font, String str, int pixelLimit, String ellipsis) {
    if (ellipsis == null) ellipsis = "...";

    // Only the first 4096 characters are considered
    String str2 = str.substring(0, Math.min(str.length(), 4096));
    // Quick check to see if we can return a substring or not
    if (getStringWidth(font, str2) <= pixelLimit) return str2;

    int ellipsisPixelWidth = getStringWidth(font, ellipsis);
    // The ellipsis width is reserved so that the kept prefix plus the ellipsis fits within
    // pixelLimit.
    int limitedPixelLimit  = pixelLimit - ellipsisPixelWidth;

    char[] chars = str2.toCharArray();
    int max = shortenCharsWidth(font, chars, 0, chars.length, limitedPixelLimit);

    str2 = str2.substring(0, max) + ellipsis;
    return str2;
  }

  /**
   * Binary search for the longest prefix that fits. getCharsWidth is only called with whole
   * prefixes, never per char.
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
    // The loop can end with ret on a prefix at or over the limit, so it falls back to the last
    // position measured below it.
    if (getCharsWidth(font, chars, start, ret) > pixelLimit) ret = minPosition;
    return ret;
  }

  static boolean contains(int[] buff, int t) {
    for (int i = 0; i < buff.length; i++)
      if (buff[i] == t) return true;
    return false;
  }

  static boolean equals(byte[] b1, byte[] b2) {
    if (b1.length != b2.length) return false;
    for (int i = 0; i < b1.length; i++)
      if (b1[i] != b2[i]) return false;
    return true;
  }

  /**
   * sz must be at least a.length or arraycopy throws.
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

  static int readUnsignedShort(byte[] b, int offset) {
    return ((b[offset] & 0xFF) << 8) + (b[offset + 1] & 0xFF);
  }

  static void writeShort(int x, byte[] b, int offset) {
    b[offset + 0] = (byte) (x >> 8);
    b[offset + 1] = (byte) (x >> 0);
  }

  /**
   * The first byte needs no mask because its sign-extension bits are shifted out.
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
   * writeShort keeps bits 8-23 of x and write keeps bits 0-7. The byte order matches writeInt24 on
   * arrays: 0x123456 gives 12 34 56.
   */
  static void writeInt24(DataOutputStream os, int x) throws IOException {
    os.writeShort(x >> 8);
    os.write(x);
  }

  static long readLong(byte[] b, int offset) {
    // The masks stop the sign of either half from filling the upper 32 bits.
    long rxHigh = (long) readInt(b, offset) & 0xFFFFFFFFL;
    long rxLow = (long) readInt(b, offset + 4) & 0xFFFFFFFFL;
    return (rxHigh << 32) | rxLow;
  }

  /**
   * Each int becomes 4 big-endian bytes, so {0x01020304} gives 01 02 03 04.
   */
  static byte[] toByteArray(int[] b) {
    byte[] ret = new byte[b.length * 4];
    int pos = ret.length;
    while (--pos >= 0)
      ret[pos] = (byte) (b[pos / 4] >> (8 * (3 - (pos % 4))));
    return ret;
  }

  static int[] toIntArray(byte[] b, int offset, int len) {
    // Trailing len % 4 bytes are ignored.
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
    // At most 128 bytes, giving at most 256 hex digits. Each byte is padded to two digits.
    len = Math.min(len, 128); // Don't do too much work
    StringBuffer sb = new StringBuffer();
    for (int i = offset; i < offset + len; i++) {
      if ((b[i] & 0xFF) < 0x10)
        sb.append('0');
      sb.append(Integer.toString(b[i] & 0xFF, 16));
    }
    return sb.toString();
  }

  static byte[] hexStringToByteArray(String s) {
    // An odd trailing character is ignored. A non-hex pair throws NumberFormatException.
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
      // The backslash is doubled so that a literal backslash cannot be mistaken for an escape.
      // Bytes 0x80 and above are negative, so they fail the printable test and get escaped.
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

  public static int clamp(int x, int lo, int hi) {
    // If lo > hi, the result is lo.
    return Math.max(Math.min(x, hi), lo);
  }

  /**
   * Short records are zero-padded up to minRecordSize, so readers must tolerate trailing zero
   * bytes. Longer arrays are returned as the same instance.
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

  public static synchronized Vector readRMS(String rmsName) {
    RecordStore rs = null;
    Vector ret = new Vector();
    try {
      rs = RecordStore.openRecordStore(rmsName, false);
      rs.getSizeAvailable();
      // The settings store may hold several records. Only the one with the highest id is read.
      if ("s".equals(rmsName)) {
        // Read only the last settings record
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int lastRecord = -1;
        int numRecords = re.numRecords();
        int id;
        for (int i = 0; i < numRecords; i++) {
          id = re.nextRecordId();
          log("rms", "Found settings record with id = " + id);
          // Enumeration order is not id order, hence the max.
          lastRecord = Math.max(lastRecord, id);
        }
        log("rms", "Using settings record with id = " + lastRecord);
        // With no records, lastRecord stays -1. getRecord then throws and an empty Vector is
        // returned.
        ret.addElement(rs.getRecord(lastRecord));
        log("rms", "Settings record read OK, " + ((byte[]) ret.firstElement()).length + " bytes");
      } else {
        int numRecords = rs.getNumRecords();
        // Ids 1..n are assumed. writeRMS recreates these stores from scratch, so their ids start
        // at 1.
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

  static synchronized boolean writeRMS(String rmsName, byte[] buff, Vector buffVector, boolean force) {
    RecordStore rs = null;
    boolean wroteSuccessfully = true;
    try {
      // With siemensRMSWorkaround set and force false, settings go through the delete-and-recreate
      // path below.
      if ("s".equals(rmsName) && (!siemensRMSWorkaround || force)) {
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

        // buff takes precedence over buffVector.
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
      // If opening failed, rs is null. The exception here is caught and the result is false.
      rs.closeRecordStore();
    } catch (Throwable t) {
      log("rms", "Failed to close RMS: " + t);
      wroteSuccessfully = false;
    }
    return wroteSuccessfully;
  }

  /**
   * Record layout: an index byte (RMS only), two UTF strings, then a short logo length and the
   * logo. For "h1" a UTF string follows. Otherwise a flags byte follows; if it has 0x08 set, a
   * version byte, two bytes, 16 idx bytes and, from version 2, 16 idx2 bytes follow. After that
   * comes a short length and extra data. A resource stream starts with an entry count byte
   * instead. Returns null for an empty store, and on an error returns the entries read so far.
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
      Vector tmpv = null;
      if (readFromRMS) {
        tmpv = readRMS(rmsName);
        size = tmpv.size();
        if (size == 0) return null;
        useTranslations = rmsName.equals("h1");
      } else {
        is = getResourceStream(ephemResource);
        size = is.readUnsignedByte();
      }
      ret = new Vector(size);
      for (int i = 0; i < size; i++) {
        if (readFromRMS)
          is = new DataInputStream(new ByteArrayInputStream((byte[]) tmpv.elementAt(i)));
        if (readFromRMS) is.read(); // Skip the record index byte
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
          byte st = is.readByte();
          metaData[3] = new Integer(st);
          byte[] idx = new byte[16];
          byte[] idx2 = new byte[16];
          // idx2 stays all 0xFF unless version 2 data supplies it.
          for (int j = 0; j < idx2.length; j++) idx2[j] = (byte) 0xFF;
          if ((st & 0x08) != 0) {
            // Bookmark, v1 or v2
            int version = is.readByte();
            log("bookmark", "Bookmark, new type, version " + version);
            metaData[5] = new Integer(is.readByte());
            metaData[6] = new Integer(is.readByte());
            is.readFully(idx);
            if (version > 1) is.readFully(idx2);
          } else {
            // Old type: default values and a random id
            log("bookmark", "Bookmark, old type");
            metaData[5] = new Integer(97);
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
        if (metaData[1].equals("o:X"))
          metaData[1] = getString(188);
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
          // Only the low 8 bits are written, so the index wraps after 256. readVector skips it.
          os.write(i); // Single byte for RMS index
          os.writeUTF((String) metaData[0]);
          // A null title is stored as the first field.
          os.writeUTF(metaData[1] != null ? (String) metaData[1] : (String) metaData[0]);
          byte[] logoData = (byte[]) metaData[2];
          if (logoData != null &&
                  !(Utils.restrictiveRMSUsage && "h1".equals(rmsName) && i < (cacheItems.size() - 3))) {
            os.writeShort(logoData.length);
            os.write(logoData);
          } else os.writeShort(0);
          if (metaData[3] == null) os.writeUTF("");
          else if (metaData[3] instanceof String)
            os.writeUTF((String) metaData[3]);
          else {
            if (rmsName.equals("b1") || rmsName.equals("sp")) {
              // Entry with bookmark data
              os.write(getEntryFlag(metaData, 3) | 8);
              // Version 2 is always written, so idx2 is always present and readVector reads it
              // back.
              os.write(2); // Version number
              os.write(getEntryFlag(metaData, 5));
              os.write(getEntryFlag(metaData, 6));
              os.write((byte[]) metaData[7]);
              os.write((byte[]) metaData[8]);
              byte[] extraData = (byte[]) metaData[9];
              os.writeShort(extraData != null ? extraData.length : 0);
              if (extraData != null) os.write(extraData);
            } else {
              // Flags only, no bookmark data
              os.write(getEntryFlag(metaData, 3));
            }
          }
          recordBuffers.addElement(bo.toByteArray());
          if (rmsName.equals("sp") && i == 8) break; // At most nine entries for "sp"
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

  static byte[] getDataFromBlob(int index, String rmsName) {
    RecordStore rs2 = null;
    try {
      // Opening with create=true makes an empty store if none exists. getRecord then throws and
      // null is returned.
      rs2 = RecordStore.openRecordStore(rmsName, true);
      return rs2.getRecord(index);
    } catch (Throwable t) {
      return null;
    } finally {
      Utils.closeGeneric(rs2);
    }
  }

  private static byte[] tResData;

  static void loadTRes() {
    try {
      // The decoded data is cached after the first success.
      if (tResData != null) return;
      byte[] data = getDataFromBlob(1, "r");
      if (data == null) {
        log("rms", "Utils.loadTRes: No data in RMS_RES (yet).");
        log("resource", "Utils.loadTRes: No data in RMS_RES (yet).");
        return;
      }
      SHA256Digest crypt = new SHA256Digest();
      crypt.update(data, 0, data.length);
      byte[] curHash = new byte[32];
      crypt.doFinal(curHash, 0);
      // The SHA-256 of the whole record must match the expected digest before anything is
      // decompressed. The record is a 2-byte uncompressed length followed by compressed bytes.
      if (Utils.equals(curHash, getResourceData(70))) { // Ensure we got the correct data
        int origLen = readUnsignedShort(data, 0);
        log("resource", "length=" + origLen + " data.length=" + data.length);
        tResData = new byte[origLen];
        final Zup decompressor = new Zup(tResData);
        decompressor.setInput(data, 2, data.length - 2);
        decompressor.read(null, 0, origLen);
        isResourcesDownloaded = true;
      } else {
        log("resource", "Wrong resource file hash: "
                + byteArrayToHexString(curHash, 0, curHash.length)
                + " wanted: " + getResourceData(70));
        // Mismatched data is deleted so that later calls find no data instead of reusing it.
        deleteRMS("r");
      }
    } catch (Throwable t) {
      if (debug("rms") || debug("resource"))
        log(t, "Utils.loadTRes");
    }
  }

} // class Utils
