/**
 * SHA-256 (FIPS 180-2). update(int) feeds the int as 4 big-endian bytes; doFinal writes the 32-byte
 * hash and resets, so one instance serves repeated hashes.
 */
class SHA256Digest {

	/**
	 * The 64 SHA-256 round constants; K[i] is used in round i of transform().
	 */
	private static final int[] K = {
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
	};

	/**
	 * Running hash state: set by reset(), added to after each block, read out by doFinal().
	 */
	private int[] h = new int[8];
	/**
	 * Message schedule, rebuilt from block on every transform.
	 */
	private int[] w = new int[64];
	private byte[] block = new byte[64];
	/**
	 * Bytes hashed since the last reset; its low 6 bits are the next free slot in block.
	 */
	private long count;

	SHA256Digest() {
		reset();
	}

	private void reset() {
		h[0] = 0x6a09e667; h[1] = 0xbb67ae85; h[2] = 0x3c6ef372; h[3] = 0xa54ff53a;
		h[4] = 0x510e527f; h[5] = 0x9b05688c; h[6] = 0x1f83d9ab; h[7] = 0x5be0cd19;
		count = 0;
	}

	private void updateByte(int b) {
		// The cast keeps only the low 8 bits of b, which is why update(int) can pass unmasked
		// shifts; the 64th byte of a block triggers transform().
		block[(int) count & 63] = (byte) b;
		if ((++count & 63) == 0)
			transform();
	}

	void update(int v) {
		updateByte(v >> 24);
		updateByte(v >> 16);
		updateByte(v >> 8);
		updateByte(v);
	}

	void update(byte[] in, int off, int len) {
		while (--len >= 0)
			updateByte(in[off++]);
	}

	void doFinal(byte[] out, int off) {
		// The length is taken before padding changes count; for example, 3 bytes give 24 bits.
		long bits = count << 3;
		updateByte(0x80);
		// If 0x80 lands past slot 56 (for example, count becomes 61), the zeros run into the next
		// block, with a transform at 64, and stop at 120.
		while ((count & 63) != 56)
			updateByte(0);
		update((int) (bits >>> 32));
		update((int) bits);
		// Output byte i is byte i&3 of word i>>2, high byte first: i=5 reads h[1]>>16.
		for (int i = 0; i < 32; i++)
			out[off + i] = (byte) (h[i >> 2] >> (24 - 8 * (i & 3)));
		reset();
	}

	private void transform() {
		// The first byte needs no mask, since shifting it by 24 drops its sign-extended bits.
		for (int i = 0; i < 16; i++)
			w[i] = (block[4 * i] << 24) | ((block[4 * i + 1] & 0xFF) << 16) | ((block[4 * i + 2] & 0xFF) << 8) | (block[4 * i + 3] & 0xFF);
		for (int i = 16; i < 64; i++) {
			int x = w[i - 15], y = w[i - 2];
			w[i] = w[i - 16] + w[i - 7] + ((x >>> 7 | x << 25) ^ (x >>> 18 | x << 14) ^ (x >>> 3))
					+ ((y >>> 17 | y << 15) ^ (y >>> 19 | y << 13) ^ (y >>> 10));
		}
		int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], k = h[7];
		for (int i = 0; i < 64; i++) {
			int t1 = k + ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
			int t2 = ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + ((a & b) ^ (a & c) ^ (b & c));
			k = g; g = f; f = e; e = d + t1;
			d = c; c = b; b = a; a = t1 + t2;
		}
		h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
	}

}
