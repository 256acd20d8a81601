/**
 * Computes HMAC-SHA256 tags. The constructor builds the inner and outer key pads and starts the
 * inner hash. update streams message bytes. hmac finishes both hashes and then restarts the inner
 * hash, so one object can tag message after message.
 */
public class HMAC {

    private SHA256Digest digest = new SHA256Digest();
    private byte[] okey = new byte[64];
    private byte[] ikey = new byte[64];
    private byte[] temp = new byte[32];

    public HMAC(byte[] key, int offset, int length) {
	// A key longer than 64 bytes makes arraycopy throw, and a shorter key stays zero-padded to the
	// 64-byte block.
	System.arraycopy(key, offset, okey, 0, length);
	System.arraycopy(key, offset, ikey, 0, length);
	for (int i = 0; i < 64; ++i) {
	    ikey[i] ^= 0x36;
	    okey[i] ^= 0x5C;
	}
	digest.update(ikey, 0, 64);
    }

    public void update(int b) {
	digest.update(b);
    }

    public void update(byte[] in, int offset, int length) {
	digest.update(in, offset, length);
    }

    public void hmac(byte[] out, int offset, int length) {
	digest.doFinal(temp, 0);
	digest.update(okey, 0, 64);
	digest.update(temp, 0, 32);
	digest.doFinal(temp, 0);
	System.arraycopy(temp, 0, out, offset, length);
	digest.update(ikey, 0, 64);
    }

}
