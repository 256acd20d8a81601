/**
 * The one big-number operation the key exchange needs: cubing modulo an RSA modulus, on big-endian
 * arrays of 32-bit words. Schoolbook multiplication, then long division (Knuth's algorithm D) for the
 * remainder.
 */
class BigInteger {

	private static final long M = 0xFFFFFFFFL;

	/**
	 * Returns base^3 mod modulus as exactly modulus.length words (leading zero words kept). The top word
	 * of the modulus must not be zero.
	 */
	static int[] modPow3(int[] base, int[] modulus) {
		// The divisor is shifted until its top bit is set, which keeps quotient estimates within 2.
		int s = 0;
		// Counts the leading zero bits of the top word: 0x00012345 gives s = 15. A top word whose
		// top bit is already set leaves s = 0.
		while ((modulus[0] << s) > 0)
			s++;
		int[] v = new int[modulus.length];
		System.arraycopy(modulus, 0, v, 0, v.length);
		shiftLeft(v, s);
		return mulMod(mulMod(base, base, v, s), base, v, s);
	}

	/**
	 * a * b mod m, where v is m shifted left by s bits.
	 */
	private static int[] mulMod(int[] a, int[] b, int[] v, int s) {
		int n = v.length;
		// One spare top word takes the normalizing shift.
		int[] u = new int[a.length + b.length + 1];
		for (int i = a.length - 1; i >= 0; i--) {
			long carry = 0;
			for (int j = b.length - 1; j >= 0; j--) {
				// Word i of a times word j of b adds into u[i + j + 2], so the product fills u[1
				// .. a.length + b.length].
				carry += (a[i] & M) * (b[j] & M) + (u[i + j + 2] & M);
				u[i + j + 2] = (int) carry;
				carry >>>= 32;
			}
			u[i + 1] = (int) carry;
		}
		// Shifting by the same s as the modulus leaves the remainder shifted by s as well; the
		// last step undoes it.
		shiftLeft(u, s);

		long d = v[0] & M;
		// Each pass clears one top word of u, until only the low n words, the remainder, are left.
		for (int j = 0; j + n < u.length; j++) {
			// Estimate the quotient word from the top two words; unsigned 64/32 division done signed.
			long num = ((long) u[j] << 32) | (u[j + 1] & M), q;
			if (num >= 0) {
				q = num / d;
			} else {
				// Halving keeps the dividend positive; the loop then adds back what the halving
				// dropped.
				q = (num >>> 1) / d << 1;
				for (long r = num - q * d; r >= d; r -= d)
					q++;
			}
			// A quotient word cannot exceed 2^32 - 1. An estimate that is too large is put right
			// by the add-back below.
			if (q > M)
				q = M;
			// u[j..j+n] -= q * v, then add v back while the result is negative.
			long carry = 0, borrow = 0;
			for (int i = n - 1; i >= 0; i--) {
				carry += q * (v[i] & M);
				borrow += (u[j + 1 + i] & M) - (carry & M);
				u[j + 1 + i] = (int) borrow;
				borrow >>= 32;
				carry >>>= 32;
			}
			borrow += (u[j] & M) - carry;
			u[j] = (int) borrow;
			borrow >>= 32;
			while (borrow < 0) {
				carry = 0;
				for (int i = n - 1; i >= 0; i--) {
					carry += (u[j + 1 + i] & M) + (v[i] & M);
					u[j + 1 + i] = (int) carry;
					carry >>>= 32;
				}
				carry += u[j] & M;
				u[j] = (int) carry;
				borrow += carry >>> 32;
			}
		}

		// The remainder is the low n words, shifted back.
		int[] r = new int[n];
		int k = u.length - n;
		// s == 0 is handled apart because Java takes shift counts mod 32: u << 32 leaves u
		// unchanged instead of giving 0.
		for (int i = 0; i < n; i++)
			r[i] = s == 0 ? u[k + i] : u[k + i] >>> s | u[k + i - 1] << (32 - s);
		return r;
	}

	private static void shiftLeft(int[] x, int s) {
		// For the same reason, x >>> 32 would not give 0.
		if (s == 0)
			return;
		for (int i = 0; i < x.length; i++)
			x[i] = x[i] << s | (i + 1 < x.length ? x[i + 1] >>> (32 - s) : 0);
	}

}
