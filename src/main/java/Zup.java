/**
 * Resumable raw deflate (RFC 1951) inflater over a sliding window. setInput copies what it is given, so
 * the caller may reuse its buffer; a step cut off by the end of the input (a block header, a code, a
 * length/distance pair) is undone and decoded again when more input arrives. One instance thus follows
 * one endless deflate stream that is flushed per chunk. Built on a byte array, the window is that array,
 * so a whole buffer inflates into it from index 0.
 */
class Zup {

	/**
	 * HEADER expects a block header, STORED copies raw bytes and CODES decodes symbols; DONE
	 * follows the block marked last and ends every later read.
	 */
	private static final int HEADER = 0, STORED = 1, CODES = 2, DONE = 3;

	private static final byte[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	private static final short[] LEN_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
			67, 83, 99, 115, 131, 163, 195, 227, 258 };
	private static final byte[] LEN_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
			5, 5, 5, 0 };
	private static final short[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
			769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
	private static final byte[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
			11, 11, 12, 12, 13, 13 };

	/** Thrown by bits() when the input runs out; read() then rolls back the current step. */
	private static final RuntimeException MORE = new RuntimeException();

	private byte[] window;
	/**
	 * Next write position; it wraps to 0, so the window is a ring holding the last window.length
	 * bytes.
	 */
	private int wpos;

	private byte[] in = new byte[0];
	private int inPos, inEnd;
	private int bitBuf, bitCnt;
	private int lastRead;

	private int state = HEADER;
	private boolean last;
	private int stored;
	private int copyLen, copyDist;

	// Canonical Huffman tables: codes per length, then symbols in code order.
	private int[] lenCount = new int[16], lenSym = new int[288];
	private int[] distCount = new int[16], distSym = new int[30];
	private int[] lengths = new int[320];
	private int[] offs = new int[16];

	Zup(int windowSize) {
		this(new byte[windowSize]);
	}

	Zup(byte[] window) {
		this.window = window;
	}

	/**
	 * Not needed: input that ends mid-symbol is kept until the next setInput.
	 */
	void setStream(SocketMaster master) {
	}

	void setInput(byte[] b, int off, int len) {
		// The unread tail, from a rolled-back step, is moved to the front so the new bytes follow
		// it.
		int left = inEnd - inPos;
		byte[] old = in;
		if (left + len > in.length)
			in = new byte[left + len];
		System.arraycopy(old, inPos, in, 0, left);
		System.arraycopy(b, off, in, left, len);
		inPos = 0;
		inEnd = left + len;
	}

	/**
	 * Compressed bytes taken in by the last read.
	 */
	int getLastReadCounter() {
		return lastRead;
	}

	/**
	 * Inflates up to len bytes into out (null: only into the window). Returns the count, 0 when the input
	 * held gives no more output.
	 */
	int read(byte[] out, int off, int len) {
		// Each pass of the loop is one step; the input position and bit buffer are saved first so
		// MORE can restore them.
		int n = 0, start = inPos;
		int pos = 0, buf = 0, cnt = 0;
		try {
			while (n < len && state != DONE) {
				pos = inPos;
				buf = bitBuf;
				cnt = bitCnt;
				if (copyLen > 0) {
					// A back-reference reads copyDist bytes behind the write position, round the
					// ring; one byte per pass, so a copy resumes in the next call.
					int s = wpos - copyDist;
					if (s < 0)
						s += window.length;
					put(out, off + n++, window[s]);
					copyLen--;
				} else if (state == HEADER) {
					last = bits(1) != 0;
					int type = bits(2);
					if (type == 0) {
						// Drops the bits left in a partly read byte, since stored data starts on a
						// byte boundary; the complemented length after it is not checked.
						bits(bitCnt & 7);
						int l = bits(16);
						bits(16);
						stored = l;
						// An empty stored block, as a sync flush writes, leads straight to the
						// next header.
						state = l > 0 ? STORED : last ? DONE : HEADER;
					} else {
						if (type == 1)
							fixedTables();
						else
							dynamicTables();
						state = CODES;
					}
				} else if (state == STORED) {
					int b = bits(8);
					put(out, off + n++, b);
					if (--stored == 0)
						state = last ? DONE : HEADER;
				} else {
					int sym = decode(lenCount, lenSym);
					if (sym < 256) {
						put(out, off + n++, sym);
					} else if (sym == 256) {
						state = last ? DONE : HEADER;
					} else {
						sym -= 257;
						// Symbols 257..285 give lengths 3..258; 285 has no extra bits, and bits(0)
						// reads nothing.
						int l = LEN_BASE[sym] + bits(LEN_EXTRA[sym]);
						int d = decode(distCount, distSym);
						copyDist = DIST_BASE[d] + bits(DIST_EXTRA[d]);
						copyLen = l;
					}
				}
			}
		} catch (RuntimeException e) {
			// Only MORE is recovered; a bad code or any other exception propagates.
			if (e != MORE)
				throw e;
			inPos = pos;
			bitBuf = buf;
			bitCnt = cnt;
		}
		// Counts whole bytes moved into the bit buffer, some of whose bits may still wait there.
		lastRead = inPos - start;
		return n;
	}

	private void put(byte[] out, int i, int b) {
		window[wpos] = (byte) b;
		if (++wpos == window.length)
			wpos = 0;
		if (out != null)
			out[i] = (byte) b;
	}

	private int bits(int n) {
		while (bitCnt < n) {
			if (inPos == inEnd)
				throw MORE;
			// At most 15 bits wait when a byte is added, so 23 bits fit the int.
			bitBuf |= (in[inPos++] & 0xFF) << bitCnt;
			bitCnt += 8;
		}
		int v = bitBuf & ((1 << n) - 1);
		bitBuf >>>= n;
		bitCnt -= n;
		return v;
	}

	private int decode(int[] count, int[] sym) {
		int code = 0, first = 0, index = 0;
		// Codes are packed from their first bit, so a code is built bit by bit and checked against
		// the range of each length from 1 up.
		for (int len = 1; len < 16; len++) {
			code |= bits(1);
			int c = count[len];
			if (code - c < first)
				return sym[index + code - first];
			index += c;
			first = (first + c) << 1;
			code <<= 1;
		}
		throw new RuntimeException("inflate: bad code");
	}

	private void build(int[] count, int[] sym, int off, int n) {
		for (int i = 0; i < 16; i++)
			count[i] = 0;
		// Unused symbols count under length 0, which decode never reads.
		for (int i = 0; i < n; i++)
			count[lengths[off + i]]++;
		offs[1] = 0;
		// offs[len] is where the symbols of that length start in sym, in symbol order within a
		// length.
		for (int i = 1; i < 15; i++)
			offs[i + 1] = offs[i] + count[i];
		for (int i = 0; i < n; i++) {
			if (lengths[off + i] != 0)
				sym[offs[lengths[off + i]]++] = i;
		}
	}

	private void fixedTables() {
		for (int i = 0; i < 288; i++)
			lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
		build(lenCount, lenSym, 0, 288);
		for (int i = 0; i < 30; i++)
			lengths[i] = 5;
		build(distCount, distSym, 0, 30);
	}

	private void dynamicTables() {
		// Literal and distance lengths are read as one run into lengths, up to 288 + 32 = 320
		// entries; a repeat may cross from one part into the other.
		int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
		for (int i = 0; i < 19; i++)
			lengths[ORDER[i]] = i < ncode ? bits(3) : 0;
		// The code length code goes into the literal table, which is rebuilt right after.
		build(lenCount, lenSym, 0, 19);
		for (int i = 0; i < nlen + ndist;) {
			int sym = decode(lenCount, lenSym);
			if (sym < 16) {
				lengths[i++] = sym;
			} else {
				int prev = 0, rep;
				if (sym == 16) {
					// Code 16 repeats the previous length 3-6 times; 17 and 18 repeat zero 3-10
					// and 11-138 times.
					prev = lengths[i - 1];
					rep = 3 + bits(2);
				} else if (sym == 17) {
					rep = 3 + bits(3);
				} else {
					rep = 11 + bits(7);
				}
				while (--rep >= 0)
					lengths[i++] = prev;
			}
		}
		build(lenCount, lenSym, 0, nlen);
		build(distCount, distSym, nlen, ndist);
	}

}
