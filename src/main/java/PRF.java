/**
 * Produces 32-byte pseudorandom blocks from a secret and a seed by chaining A = HMAC(A), in the
 * style of the TLS P_hash scheme. Call setSecret first, then setSeed, then next repeatedly.
 */
public class PRF {

    private HMAC hmac;
    private byte[] seed = new byte[64];
    private byte[] A = new byte[32];

    public void setSecret(byte[] secret, int offset, int length) {
	hmac = new HMAC(secret, offset, length);
    }

    public void setSeed(byte[] source, int offset, int length) {
	// The seed is zero-padded or cut to exactly 64 bytes, and every later block hashes that fixed
	// 64-byte value.
	for (int i = length; i < 64; ++i)
	    seed[i] = 0;
	System.arraycopy(source, offset, seed, 0, Math.min(64, length));
	hmac.update(seed, 0, 64);
	hmac.hmac(A, 0, 32);
    }

    public void next(byte[] out, int offset) {
	hmac.update(A, 0, 32);
	hmac.update(seed, 0, 64);
	hmac.hmac(out, offset, 32);
	hmac.update(A, 0, 32);
	hmac.hmac(A, 0, 32);
    }

}
