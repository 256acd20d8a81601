import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * SHA256Digest, HMAC, PRF, RC4Engine, BigInteger.modPow3 and Zup against known vectors and the JDK.
 */
public class CryptoTest {

	private static byte[] hex(String s) {
		// Two hex digits per byte, high digit first.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static byte[] sha(byte[] data) {
		SHA256Digest d = new SHA256Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	@Test
	public void sha256() throws Exception {
		assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), sha("abc".getBytes()));

		// Every length around the padding boundaries, on one instance (doFinal resets), with update(int)
		// feeding 4 bytes big-endian.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		SHA256Digest d = new SHA256Digest();
		byte[] data = new byte[200];
		new Random(1).nextBytes(data);
		byte[] out = new byte[34];
		for (int len = 0; len <= 200; len++) {
			// The product wraps in int for large len; the reference below computes the same
			// wrapped value.
			d.update(0x01020304 * len);
			d.update(data, 0, len);
			// Writing at offset 2 checks that doFinal honours its offset; the digest is
			// out[2..33].
			d.doFinal(out, 2);
			int v = 0x01020304 * len;
			md.update(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
			md.update(data, 0, len);
			assertArrayEquals(md.digest(), Arrays.copyOfRange(out, 2, 34));
		}
	}

	@Test
	public void hmacAndPrf() throws Exception {
		// RFC 4231 test case 2, twice on one instance.
		HMAC h = new HMAC("Jefe".getBytes(), 0, 4);
		byte[] msg = "what do ya want for nothing?".getBytes();
		byte[] out = new byte[32];
		for (int i = 0; i < 2; i++) {
			// The second round matches only if hmac() leaves the instance ready for the next
			// message.
			h.update(msg, 0, msg.length);
			h.hmac(out, 0, 32);
			assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"), out);
		}

		// PRF is TLS P_SHA256 over a seed zero-padded to 64 bytes.
		byte[] secret = new byte[32];
		new Random(2).nextBytes(secret);
		byte[] seed = new byte[64];
		seed[0] = 0;
		seed[1] = 7;
		PRF prf = new PRF();
		prf.setSecret(secret, 0, 32);
		prf.setSeed(seed, 0, 2);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		// A(1) = HMAC(secret, seed); each block is HMAC(secret, A(i) + seed), then A(i+1) =
		// HMAC(secret, A(i)).
		byte[] a = mac.doFinal(seed);
		for (int i = 0; i < 4; i++) {
			mac.update(a);
			byte[] expected = mac.doFinal(seed);
			a = mac.doFinal(a);
			prf.next(out, 0);
			assertArrayEquals(expected, out);
		}
	}

	@Test
	public void rc4() throws Exception {
		byte[] key = "Key".getBytes();
		RC4Engine rc4 = new RC4Engine(key, 3);
		key[0] = 0; // the engine must have copied it
		byte[] text = "Plaintext".getBytes();
		// Split over two calls, so the keystream must carry on where the first call stopped.
		rc4.process(text, 0, 4);
		rc4.process(text, 4, 5);
		assertArrayEquals(hex("bbf316e8d940af0ad3"), text);

		// A 32-byte key with 1024 bytes discarded, as the handshake does, against the JDK.
		byte[] k = new byte[32];
		new Random(3).nextBytes(k);
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "ARCFOUR"));
		// Zeros in, so both outputs are the bare keystream; the first 1024 bytes are compared too.
		byte[] expected = c.update(new byte[1024 + 3000]);
		byte[] buf = new byte[1024 + 3000];
		RC4Engine e = new RC4Engine(k, 32);
		e.process(buf, 0, 1024);
		// The pieces do not line up with the key or the discard: 3000 = 3 * 777 + 669.
		for (int off = 1024; off < buf.length; off += 777)
			e.process(buf, off, Math.min(777, buf.length - off));
		assertArrayEquals(expected, buf);
	}

	private static int[] words(java.math.BigInteger v, int n) {
		// Most significant word first. A longer array keeps its low n * 4 bytes, dropping a sign
		// byte; a shorter one is padded with zero words, so 1 with n = 2 gives {0, 1}.
		byte[] b = v.toByteArray();
		byte[] p = new byte[n * 4];
		int len = Math.min(b.length, p.length);
		System.arraycopy(b, b.length - len, p, p.length - len, len);
		int[] w = new int[n];
		for (int i = 0; i < n; i++)
			w[i] = (p[4 * i] << 24) | ((p[4 * i + 1] & 0xFF) << 16) | ((p[4 * i + 2] & 0xFF) << 8) | (p[4 * i + 3] & 0xFF);
		return w;
	}

	@Test
	public void modPow3() {
		Random r = new Random(4);
		java.math.BigInteger three = java.math.BigInteger.valueOf(3);
		for (int bits = 1024; bits <= 1280; bits += 256) {
			// 1024 and 1280 bits give 32 and 40 words.
			int n = bits / 32;
			for (int i = 0; i < 40; i++) {
				// Moduli whose top word has 0, 5 or 31 leading zero bits, or is all ones (which makes the
				// quotient estimates overflow a word).
				int mbits = bits - (i % 4 == 1 ? 5 : i % 4 == 2 ? 31 : 0);
				// setBit(mbits - 1) fixes the length and setBit(0) makes the modulus odd; 2^bits
				// minus a 64-bit value has all-ones top words.
				java.math.BigInteger m = i % 4 == 3
						? java.math.BigInteger.ONE.shiftLeft(bits).subtract(new java.math.BigInteger(64, r)).setBit(0)
						: new java.math.BigInteger(mbits, r).setBit(mbits - 1).setBit(0);
				// Small bases give results with leading zero words; m - 1 gives top words equal to the
				// divisor's during the division.
				java.math.BigInteger base = i < 3 ? java.math.BigInteger.valueOf(i * 1000)
						: i < 6 ? m.subtract(java.math.BigInteger.ONE)
						: i < 9 ? new java.math.BigInteger(bits / 3 - 8 * i, r)
						: new java.math.BigInteger(mbits, r).mod(m);
				int[] result = BigInteger.modPow3(words(base, n), words(m, n));
				assertEquals(n, result.length);
				assertArrayEquals(words(base.modPow(three, m), n), result);
			}
		}
	}

	private static byte[] inflateWhole(byte[] deflated, int plainLen) {
		byte[] out = new byte[plainLen];
		// The output array is the window, so read(null, ...) fills it from index 0; all of it must
		// come out in one call.
		Zup z = new Zup(out);
		z.setInput(deflated, 0, deflated.length);
		assertEquals(plainLen, z.read(null, 0, plainLen));
		return out;
	}

	private static byte[] deflate(byte[] data, int level) {
		// nowrap = true gives raw deflate with no zlib header or checksum, the form Zup reads.
		Deflater d = new Deflater(level, true);
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[data.length * 2 + 100];
		int n = d.deflate(buf);
		return Arrays.copyOf(buf, n);
	}

	@Test
	public void zupStoredAndFixed() {
		byte[] text = "Hello, hello, hello world! Hello, hello!".getBytes();
		byte[] fixed = deflate(text, 9);
		// Bits 1-2 of the first byte are the first block's type: 1 is fixed Huffman, 0 stored.
		assertEquals(1, (fixed[0] >> 1) & 3);
		assertArrayEquals(text, inflateWhole(fixed, text.length));

		// 70000 bytes exceed the 65535 a stored block holds, so at least two stored blocks follow.
		byte[] big = new byte[70000];
		new Random(5).nextBytes(big);
		byte[] stored = deflate(big, 0);
		assertEquals(0, (stored[0] >> 1) & 3);
		assertArrayEquals(big, inflateWhole(stored, big.length));
	}

	/**
	 * One endless stream, SYNC_FLUSHed per chunk, fed in packets of at most 1012 bytes through a reused
	 * buffer and read into small buffers, as SocketMaster does with CDATA.
	 */
	@Test
	public void zupStreamed() {
		Random r = new Random(6);
		String[] vocabulary = new String[300];
		for (int i = 0; i < vocabulary.length; i++)
			vocabulary[i] = Long.toString(r.nextLong() & 0xFFFFFFFFFL, 36 - i % 20);
		for (int level = 1; level <= 9; level += 4) {
			Deflater d = new Deflater(level, true);
			Zup z = new Zup(32768);
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] packet = new byte[1024];
			byte[] comp = new byte[100000];
			byte[] small = new byte[97];
			long compTotal = 0, consumed = 0;
			for (int chunk = 0; chunk < 60; chunk++) {
				StringBuilder sb = new StringBuilder();
				// Every seventh chunk has under 5 words, possibly none, so a flush of no new input
				// is covered.
				int words = r.nextInt(chunk % 7 == 0 ? 5 : 1500);
				for (int i = 0; i < words; i++)
					sb.append(vocabulary[(int) Math.abs(r.nextGaussian() * 60) % vocabulary.length]).append(' ');
				byte[] data = sb.toString().getBytes();
				if (chunk % 5 == 0) // incompressible runs give stored blocks
					r.nextBytes(data);
				plain.write(data, 0, data.length);
				d.setInput(data);
				int clen = d.deflate(comp, 0, comp.length, Deflater.SYNC_FLUSH);
				compTotal += clen;
				for (int off = 0; off < clen; off += 1012) {
					int n = Math.min(1012, clen - off);
					// Bytes go in at offset 6 and the packet is overwritten after setInput, so a
					// Zup that kept the array would read 0x55.
					System.arraycopy(comp, off, packet, 6, n);
					z.setInput(packet, 6, n);
					Arrays.fill(packet, (byte) 0x55);
					int k;
					// Reads until 0, where the input held gives no more output.
					do {
						k = z.read(small, 0, small.length);
						consumed += z.getLastReadCounter();
						got.write(small, 0, k);
					} while (k > 0);
				}
				// A flushed chunk comes out whole and uses up its input.
				assertEquals(plain.size(), got.size());
				assertEquals(compTotal, consumed);
			}
			assertArrayEquals(plain.toByteArray(), got.toByteArray());
		}
	}

}
