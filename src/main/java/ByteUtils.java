/**
 * Byte helpers of the wire protocol: hex text, little-endian integers and digit filtering.
 */
public final class ByteUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Keeps the decimal digits of the text; null gives "". */
	public static String extractDigits(String text) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	/**
	 * Writes length bytes as 2 * length hex chars into out; upperCase picks the letter case.
	 */
	public static void toHex(byte[] data, int length, char[] out, boolean upperCase) {
		for (int i = 0; i < length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[data[i] & 0x0F];
			if (upperCase) {
				out[2 * i] = Character.toUpperCase(out[2 * i]);
				out[2 * i + 1] = Character.toUpperCase(out[2 * i + 1]);
			}
		}
	}

	/**
	 * Reads hex chars of either case into out, two per byte; an odd last char is a high nibble.
	 */
	public static void fromHex(char[] hex, byte[] out, boolean upperCase) {
		for (int i = 0; i < hex.length && i / 2 < out.length; i++) {
			int nibble = Character.digit(hex[i], 16);
			if (nibble < 0) {
				throw new IllegalArgumentException("not hex: " + hex[i]);
			}
			if (i % 2 == 0) {
				out[i / 2] = (byte) (nibble << 4);
			} else {
				out[i / 2] |= (byte) nibble;
			}
		}
	}

	public static void writeByte(byte[] data, int offset, byte value) {
		data[offset] = value;
	}

	/** Writes value as 4 bytes, low byte first. */
	public static void writeInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
