/**
 * RC4 stream cipher; the key is copied into the state at construction and process() works in place.
 */
class RC4Engine {

	private byte[] s = new byte[256];
	private int x, y;

	RC4Engine(byte[] key, int keyLen) {
		for (int i = 0; i < 256; i++)
			s[i] = (byte) i;
		for (int i = 0, j = 0; i < 256; i++) {
			byte t = s[i];
			// The key repeats every keyLen bytes. t is signed, and & 0xFF keeps j in 0..255.
			j = (j + t + key[i % keyLen]) & 0xFF;
			s[i] = s[j];
			s[j] = t;
		}
	}

	void process(byte[] buf, int off, int len) {
		while (--len >= 0) {
			// x and y carry over between calls, so successive calls continue one keystream.
			x = (x + 1) & 0xFF;
			byte t = s[x];
			y = (y + t) & 0xFF;
			s[x] = s[y];
			s[y] = t;
			buf[off++] ^= s[(s[x] + t) & 0xFF];
		}
	}

}
