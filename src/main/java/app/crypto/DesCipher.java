/*
 * Encrypts a 4-byte value with a 16-round Feistel block cipher that is applied three times, using
 * subkeys built from three 8-byte slices of the static key bytes. encrypt places the input in the
 * first half of the shared inputBlock and builds fresh subkey tables with setKeys. tripleCrypt
 * then runs cryptBlock once per table, and encrypt copies the first half of outputBlock out. Each
 * block pass runs initialPermute, then sixteen rounds of feistel, then finalPermute. initTables
 * prepares the static key bytes and inputBlock, and it sets the 0xFF bytes in inputBlock's upper
 * half that every later encrypt call relies on. All callers share the static buffers.
 */
package app.crypto;

public class DesCipher{

	/**
	 * Eight substitution tables indexed by getSBoxIndex (0–63). Each entry supplies one 4-bit
	 * group of the 32-bit value that feistel assembles.
	 */
	static byte
		S1[] = {},
		S2[] = {},
		S3[] = {},
		S4[] = {},
		S5[] = {},
		S6[] = {},
		S7[] = {},
		S8[] = {};
	/**
	 * Key bytes passed to setKeys, which reads three 8-byte slices at offsets 0, 8 and 16.
	 * initTables inverts selected bytes once.
	 */
	static final byte
		initialBlock[] = {};
	
	/**
	 * Shared plaintext buffer. encrypt overwrites only bytes 0–3, so bytes 4–7 keep what
	 * initTables last wrote (all 0xFF) or what another caller left.
	 */
	public static final byte inputBlock[] = new byte[8];

	/**
	 * Shared result buffer. encrypt returns a copy of its first 4 bytes, so callers never hold a
	 * reference to it.
	 */
	public static final byte outputBlock[] = new byte[8];
	
	
	/**
	 * Chooses slice order in setKeys and whether generateSubkeys stores round keys forward or
	 * reversed.
	 */
	enum CipherMode {
		DES_ENCRYPT, 
		DES_DECRYPT
	}

	/**
	 * Bits are numbered from the most significant bit of byte 0. For example, pos 57 reads byte 7
	 * with mask 0x40, giving 0 or 1 at bit targetPos.
	 */
	private long getBit(final byte input[], final int pos, final int targetPos) {
		long mask = 1L << (7 - (pos % 8));

		long b = input[pos / 8] & mask;
		b = b >>> (7 - (pos % 8));
		b = b << (targetPos);
		return b;
	}
	
	/**
	 * Lifts the bit at MSB-first position maskUpPos of a 32-bit word to bit 31, then moves it down
	 * targetUpPos places. For example, (r, 31, 0) copies bit 0 of r to bit 31. The mask is a
	 * positive long, so the right shift never sign-extends.
	 */
	private long maskBitUp(final long value, final int maskUpPos,
            final int targetUpPos) {
		long b = value << maskUpPos;
		b = b & 0x80000000L;
		b = b >> targetUpPos;
		return b;
	}
	
	/**
	 * Reads the bit at MSB-first position maskUpPos of a 32-bit word and places it at LSB-based
	 * bit targetUpPos. For example, (x, 7, 7) moves bit 24 to bit 7.
	 */
	private long getBitLong(final long value, final int maskUpPos,
            final int targetUpPos) {
		long b = value >>> (31 - maskUpPos);
		b = b & 0x01;
		b = b << targetUpPos;
		return b;
	}

	// moves the outer bits (5 and 0) to the top, the middle four bits to the bottom
	private long getSBoxIndex(final long input) {
		// For example, input 0x21 (binary 100001) gives 0x10 from bit 0 and 0x20 from bit 5, so
		// the index is 48: row 3, column 0.
		long index = 0;
		index = index | ((input & 0x00000001L) << 4);
		index = index | (input & 0x00000020L);
		index = index | ((input & 0x0000001fL) >> 1);
		return index;
	}


	/**
	 * c must hold at least 4 bytes, or arraycopy throws. The subkeys are rebuilt from initialBlock
	 * on every call.
	 */
	public static byte[] encrypt(byte c[]) {
		byte key[][][] = new byte[3][16][6];
		System.arraycopy(c, 0, inputBlock, 0, 4);
		DesCipher dc = new DesCipher();
		dc.setKeys(initialBlock, key, CipherMode.DES_ENCRYPT);
		dc.tripleCrypt(inputBlock, outputBlock, key);
		byte r[] = new byte[4];
		System.arraycopy(outputBlock, 0, r, 0, 4);
		return r;
	}
	
	
	/**
	 * The counter limits the inversion to the first call, because a second XOR would restore the
	 * bytes. inputBlock is refilled with 0xFF on every call.
	 */
	public static void initTables() {
		if(initialized==0){
			//取反
			initialBlock[0] ^= 0xffffffff;
			initialBlock[8] ^= 0xffffffff;
			initialBlock[9] ^= 0xffffffff;
			initialBlock[16] ^= 0xffffffff;
			initialBlock[17] ^= 0xffffffff;
			initialBlock[18] ^= 0xffffffff;
			initialized++;
		}
		
		for (int i = 0; i < inputBlock.length; i++) {
			inputBlock[i] = -1;
		}
	} 
	/**
	 * Only zero versus non-zero is tested, to mark the one-time inversion in initTables.
	 */
	static int initialized = 0;


	/**
	 * Splits the 64 input bits into two 32-bit halves held in the low bits of longs. lrTable[0]
	 * gathers the odd positions (57, 49, …) and lrTable[1] the even ones, each column read from
	 * byte 7 back to byte 0.
	 */
	void initialPermute(long lrTable[], final byte c[]) {
		lrTable[0] = getBit(c, 57, 31) | getBit(c, 49, 30)
				| getBit(c, 41, 29) | getBit(c, 33, 28)
				| getBit(c, 25, 27) | getBit(c, 17, 26)
				| getBit(c, 9, 25) | getBit(c, 1, 24)
				| getBit(c, 59, 23) | getBit(c, 51, 22)
				| getBit(c, 43, 21) | getBit(c, 35, 20)
				| getBit(c, 27, 19) | getBit(c, 19, 18)
				| getBit(c, 11, 17) | getBit(c, 3, 16)
				| getBit(c, 61, 15) | getBit(c, 53, 14)
				| getBit(c, 45, 13) | getBit(c, 37, 12)
				| getBit(c, 29, 11) | getBit(c, 21, 10)
				| getBit(c, 13, 9) | getBit(c, 5, 8)
				| getBit(c, 63, 7) | getBit(c, 55, 6)
				| getBit(c, 47, 5) | getBit(c, 39, 4)
				| getBit(c, 31, 3) | getBit(c, 23, 2)
				| getBit(c, 15, 1) | getBit(c, 7, 0);
		lrTable[1] = getBit(c, 56, 31) | getBit(c, 48, 30)
				| getBit(c, 40, 29) | getBit(c, 32, 28)
				| getBit(c, 24, 27) | getBit(c, 16, 26)
				| getBit(c, 8, 25) | getBit(c, 0, 24)
				| getBit(c, 58, 23) | getBit(c, 50, 22)
				| getBit(c, 42, 21) | getBit(c, 34, 20)
				| getBit(c, 26, 19) | getBit(c, 18, 18)
				| getBit(c, 10, 17) | getBit(c, 2, 16)
				| getBit(c, 60, 15) | getBit(c, 52, 14)
				| getBit(c, 44, 13) | getBit(c, 36, 12)
				| getBit(c, 28, 11) | getBit(c, 20, 10)
				| getBit(c, 12, 9) | getBit(c, 4, 8)
				| getBit(c, 62, 7) | getBit(c, 54, 6)
				| getBit(c, 46, 5) | getBit(c, 38, 4)
				| getBit(c, 30, 3) | getBit(c, 22, 2)
				| getBit(c, 14, 1) | getBit(c, 6, 0);
	}

	/**
	 * Inverse of initialPermute. Byte n interleaves MSB-first positions n, n+8, n+16 and n+24 of
	 * both halves, with the bit from lrTable[1] placed above the bit from lrTable[0].
	 */
	void finalPermute(final long[] lrTable, final byte[] c) {
		c[0] = (byte) (getBitLong(lrTable[1], 7, 7)
				| getBitLong(lrTable[0], 7, 6)
				| getBitLong(lrTable[1], 15, 5)
				| getBitLong(lrTable[0], 15, 4)
				| getBitLong(lrTable[1], 23, 3)
				| getBitLong(lrTable[0], 23, 2)
				| getBitLong(lrTable[1], 31, 1)
				| getBitLong(lrTable[0], 31, 0));
		c[1] = (byte) (getBitLong(lrTable[1], 6, 7)
				| getBitLong(lrTable[0], 6, 6)
				| getBitLong(lrTable[1], 14, 5)
				| getBitLong(lrTable[0], 14, 4)
				| getBitLong(lrTable[1], 22, 3)
				| getBitLong(lrTable[0], 22, 2)
				| getBitLong(lrTable[1], 30, 1)
				| getBitLong(lrTable[0], 30, 0));
		c[2] = (byte) (getBitLong(lrTable[1], 5, 7)
				| getBitLong(lrTable[0], 5, 6)
				| getBitLong(lrTable[1], 13, 5)
				| getBitLong(lrTable[0], 13, 4)
				| getBitLong(lrTable[1], 21, 3)
				| getBitLong(lrTable[0], 21, 2)
				| getBitLong(lrTable[1], 29, 1)
				| getBitLong(lrTable[0], 29, 0));
		c[3] = (byte) (getBitLong(lrTable[1], 4, 7)
				| getBitLong(lrTable[0], 4, 6)
				| getBitLong(lrTable[1], 12, 5)
				| getBitLong(lrTable[0], 12, 4)
				| getBitLong(lrTable[1], 20, 3)
				| getBitLong(lrTable[0], 20, 2)
				| getBitLong(lrTable[1], 28, 1)
				| getBitLong(lrTable[0], 28, 0));
		c[4] = (byte) (getBitLong(lrTable[1], 3, 7)
				| getBitLong(lrTable[0], 3, 6)
				| getBitLong(lrTable[1], 11, 5)
				| getBitLong(lrTable[0], 11, 4)
				| getBitLong(lrTable[1], 19, 3)
				| getBitLong(lrTable[0], 19, 2)
				| getBitLong(lrTable[1], 27, 1)
				| getBitLong(lrTable[0], 27, 0));
		c[5] = (byte) (getBitLong(lrTable[1], 2, 7)
				| getBitLong(lrTable[0], 2, 6)
				| getBitLong(lrTable[1], 10, 5)
				| getBitLong(lrTable[0], 10, 4)
				| getBitLong(lrTable[1], 18, 3)
				| getBitLong(lrTable[0], 18, 2)
				| getBitLong(lrTable[1], 26, 1)
				| getBitLong(lrTable[0], 26, 0));
		c[6] = (byte) (getBitLong(lrTable[1], 1, 7)
				| getBitLong(lrTable[0], 1, 6)
				| getBitLong(lrTable[1], 9, 5)
				| getBitLong(lrTable[0], 9, 4)
				| getBitLong(lrTable[1], 17, 3)
				| getBitLong(lrTable[0], 17, 2)
				| getBitLong(lrTable[1], 25, 1)
				| getBitLong(lrTable[0], 25, 0));
		c[7] = (byte) (getBitLong(lrTable[1], 0, 7)
				| getBitLong(lrTable[0], 0, 6)
				| getBitLong(lrTable[1], 8, 5)
				| getBitLong(lrTable[0], 8, 4)
				| getBitLong(lrTable[1], 16, 3)
				| getBitLong(lrTable[0], 16, 2)
				| getBitLong(lrTable[1], 24, 1)
				| getBitLong(lrTable[0], 24, 0));
	}

	/**
	 * c and r may be the same array, because c is fully read into lrTable before r is written. key
	 * needs 16 rows of 6 bytes.
	 */
	void cryptBlock(final byte c[], final byte r[],
			final byte key[][]) {
		long lrTable[] = new long[2];
		initialPermute(lrTable, c);

		for (int i = 0; i < 15; i++) {
			// Saves the old right half, which the next line overwrites.
			long temp = lrTable[1];
			
			lrTable[1] = lrTable[0] ^ feistel(lrTable[1], key[i]);
			lrTable[0] = temp;
		}
		
		// The last round skips the swap. This lets the same routine invert itself when the subkeys
		// are supplied in reverse order.
		lrTable[0] = lrTable[0] ^ feistel(lrTable[1], key[15]);
		finalPermute(lrTable, r);		
	}

	void generateSubkeys(final byte c[], byte key[][], final CipherMode mode
			) {
		// The rotation amounts sum to 28, so after 16 rounds each 28-bit half has turned exactly
		// once.
		int table[] = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
		int key1[] = {};
		int key2[] = {};
		int keyp[] = {};
		long left = 0x00;
		long right = 0x00;

		// Each 28-bit half is stored in bits 31..4 of a long, leaving bits 3..0 zero.
		for (int i = 31, j = 0; j < 28; i--, j++) {
			left = left | getBit(c, key1[j], i);
		}

		for (int i = 31, j = 0; j < 28; i--, j++) {
			right = right | getBit(c, key2[j], i);
		}

		for (int i = 0; i < 16; i++) {
			// shift
			left = (left << table[i] | left >>> (28 - table[i])) & 0xFFFFFFF0L;
			right = (right << table[i] | right >>> (28 - table[i])) & 0xFFFFFFF0L;
			
			int k = i;
			if (mode == CipherMode.DES_DECRYPT) {
				// Decrypt stores round i's key at 15−i, so cryptBlock, which walks key[0..15],
				// applies them in reverse.
				k = 15 - i;
			}
			
			for (int j = 0; j < 6; j++) {
				// Cleared because the bits below are OR-ed in.
				key[k][j] = 0x00;
			}

			int j = 0;
			// Output bit j is packed MSB-first into byte j/8. The first 24 positions come from
			// left; later positions index right after subtracting 28.
			for (; j < 48; j++) {
				if (j < 24) {
					key[k][j / 8] |= getBitLong(left, keyp[j], 7 - (j % 8));
				} else {
					key[k][j / 8] |= getBitLong(right, keyp[j] - 28, 7 - (j % 8));
				}
			}
		}
	}
	
	
	/**
	 * Expands the 32-bit half to 48 bits, XORs it with the 6-byte subkey, and passes eight 6-bit
	 * groups through S1–S8. It then reorders the 32 result bits.
	 */
	long feistel(final long r, final byte[] key) {
		byte kn[] = new byte[6];
		long lInt = 0x00000000;
		long rInt = 0x00000000;

		lInt |=  (r & 0xFFFFFFFFF0000000L) >> 1;
		lInt |=  maskBitUp(r, 31, 0);
		lInt |=  maskBitUp(r, 4, 5);
		lInt |=  maskBitUp(r, 3, 6);
		lInt |=  (r & 0x0F000000L) >> 3;
		lInt |=  maskBitUp(r, 8, 11);
		lInt |=  maskBitUp(r, 7, 12);
		lInt |=  (r & 0x00F00000L) >> 5;
		lInt |=  maskBitUp(r, 12, 17);
		lInt |=  maskBitUp(r, 11, 18);
		lInt |=  (r & 0x000F0000L) >> 7;
		lInt |=  maskBitUp(r, 16, 23);

		rInt |=  maskBitUp(r, 15, 0);
		rInt |=  (r & 0x0000F000L) << 15;
		rInt |=  maskBitUp(r, 20, 5);
		rInt |=  maskBitUp(r, 19, 6);
		rInt |=  (r & 0x00000F00L) << 13;
		rInt |=  maskBitUp(r, 24, 11);
		rInt |=  maskBitUp(r, 23, 12);
		rInt |=  (r & 0x000000F0L) << 11;
		rInt |=  maskBitUp(r, 28, 17);
		rInt |=  maskBitUp(r, 27, 18);
		rInt |=  (r & 0x0000000FL) << 9;
		rInt |=  maskBitUp(r, 0, 23);

		// The 48 expanded bits sit in the top 24 bits of lInt and the top 24 bits of rInt.
		kn[0] = (byte) ((lInt >>> 24) & 0xFF);
		kn[1] = (byte) ((lInt >>> 16) & 0xFF);
		kn[2] = (byte) ((lInt >>> 8) & 0xFF);
		kn[3] = (byte) ((rInt >>> 24) & 0xFF);
		kn[4] = (byte) ((rInt >>> 16) & 0xFF);
		kn[5] = (byte) ((rInt >>> 8) & 0xFF);

		kn[0] ^= key[0];
		kn[1] ^= key[1];
		kn[2] ^= key[2];
		kn[3] ^= key[3];
		kn[4] ^= key[4];
		kn[5] ^= key[5];

		int j = 0;
		// Group k is bits 6k..6k+5 of kn read MSB-first; some groups straddle byte boundaries.
		// Each table's output fills a 4-bit slot from bit 28 down to bit 0.
		j = S1[(int) getSBoxIndex((kn[0] & 0xFF) >> 2)] << 28
				| S2[(int) getSBoxIndex(((kn[0] & 0x03) << 4)
						| ((kn[1] & 0xFF) >> 4))] << 24
				| S3[(int) getSBoxIndex(((kn[1] & 0x0F) << 2)
						| ((kn[2] & 0xFF) >> 6))] << 20
				| S4[(int) getSBoxIndex(kn[2] & 0x3F)] << 16
				| S5[(int) getSBoxIndex((kn[3] & 0xFF) >> 2)] << 12
				| S6[(int) getSBoxIndex(((kn[3] & 0x03) << 4)
						| ((kn[4] & 0xFF) >> 4))] << 8
				| S7[(int) getSBoxIndex(((kn[4] & 0x0F) << 2)
						| ((kn[5] & 0xFF) >> 6))] << 4
				| S8[(int) getSBoxIndex(kn[5] & 0x3F)];

		lInt = 0x00000000;
		// Each call moves MSB-first bit p of j to MSB-first position t.
		lInt |= maskBitUp(j, 15, 0);
		lInt |= maskBitUp(j, 6, 1);
		lInt |= maskBitUp(j, 19, 2);
		lInt |= maskBitUp(j, 20, 3);
		lInt |= maskBitUp(j, 28, 4);
		lInt |= maskBitUp(j, 11, 5);
		lInt |= maskBitUp(j, 27, 6);
		lInt |= maskBitUp(j, 16, 7);
		lInt |= maskBitUp(j, 0, 8);
		lInt |= maskBitUp(j, 14, 9);
		lInt |= maskBitUp(j, 22, 10);
		lInt |= maskBitUp(j, 25, 11);
		lInt |= maskBitUp(j, 4, 12);
		lInt |= maskBitUp(j, 17, 13);
		lInt |= maskBitUp(j, 30, 14);
		lInt |= maskBitUp(j, 9, 15);
		lInt |= maskBitUp(j, 1, 16);
		lInt |= maskBitUp(j, 7, 17);
		lInt |= maskBitUp(j, 23, 18);
		lInt |= maskBitUp(j, 13, 19);
		lInt |= maskBitUp(j, 31, 20);
		lInt |= maskBitUp(j, 26, 21);
		lInt |= maskBitUp(j, 2, 22);
		lInt |= maskBitUp(j, 8, 23);
		lInt |= maskBitUp(j, 18, 24);
		lInt |= maskBitUp(j, 12, 25);
		lInt |= maskBitUp(j, 29, 26);
		lInt |= maskBitUp(j, 5, 27);
		lInt |= maskBitUp(j, 21, 28);
		lInt |= maskBitUp(j, 10, 29);
		lInt |= maskBitUp(j, 3, 30);
		lInt |= maskBitUp(j, 24, 31);

		return lInt;
	}
	
	void tripleCrypt(final byte c[], byte r[],
			final byte key[][][]) {
		// Passes two and three work in place on r.
		cryptBlock(c, r, key[0]);
		cryptBlock(r, r, key[1]);
		cryptBlock(r, r, key[2]);
	}

	/**
	 * ekey must hold at least 24 bytes. Encrypt mode gives the slices a forward, reversed, forward
	 * schedule. Decrypt mode swaps the first and last slices and inverts each direction, so it
	 * undoes encryption.
	 */
	void setKeys(final byte ekey[], final byte[][][] key, final CipherMode mode) {
		byte keyitem[] = new byte[8];
		if (mode == CipherMode.DES_ENCRYPT) {
			System.arraycopy(ekey, 0, keyitem, 0, 8);
			generateSubkeys(keyitem, key[0], CipherMode.DES_ENCRYPT);
			
			System.arraycopy(ekey, 8, keyitem, 0, 8);
			generateSubkeys(keyitem, key[1], CipherMode.DES_DECRYPT);		
			System.arraycopy(ekey, 16, keyitem, 0, 8);
			generateSubkeys(keyitem, key[2], CipherMode.DES_ENCRYPT);			
		} else {// DES-DECRYPT
			System.arraycopy(ekey, 16, keyitem, 0, 8);
			generateSubkeys(keyitem, key[0], CipherMode.DES_DECRYPT);
			
			System.arraycopy(ekey, 8, keyitem, 0, 8);
			generateSubkeys(keyitem, key[1], CipherMode.DES_ENCRYPT);				
			System.arraycopy(ekey, 0, keyitem, 0, 8);
			generateSubkeys(keyitem, key[2], CipherMode.DES_DECRYPT);			
		}
	}
}
