/**
 * Decodes the size of an audio frame from its code byte, the inverse of CommWriter.writeFrame:
 * 0x80 | (20 + n) or 0x80 | (40 + n - 10) for n blocks of 32 bytes.
 */
final class HeaderFields {
	private static final int BLOCK_SIZE = 32;

	/** The number of 32-byte blocks in the frame. */
	static int getTypeIndex(byte[] flags) {
		int code = flags[0] & 0x7F;
		return code >= 40 ? code - 30 : code - 20;
	}

	static int getTypeSize(byte[] flags) {
		return BLOCK_SIZE;
	}
}
