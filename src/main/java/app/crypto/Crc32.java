/*
 * Table-driven CRC-32 with the reflected polynomial 0xEDB88320. update folds one byte into a
 * running value and builds the table on first use; callers supply the 0xFFFFFFFF start and any
 * final XOR.
 */
package app.crypto;

public class Crc32 {
	static long[] crcTable = new long[256];
	static boolean tableReady = false;

	public static void initTable() {
		for (int i = 0; i < 256; ++i) {
			long crc = i;
			for (int j = 0; j < 8; ++j) {
				boolean carry = (crc & 1) != 0;
				crc >>= 1;
				if (carry)
					crc ^= 0xEDB88320L;
			}
			crcTable[i] = crc;
		}
		tableReady = true;
	}

    public static long update(long crc, byte value) {
        long result = value & 0xff;
		if (!tableReady) initTable();
		result ^= crc;
		result = crcTable[(int)(result & 0xff)] ^ (crc >> 8);
		return result & 0xffffffffL;
    }
}
