/**
 * UTF-8 on strings that hold one byte per char, as the wire protocol does.
 */
public final class Utf8Utils {

	/** Decodes UTF-8 bytes; a malformed sequence keeps its bytes as chars. */
	public static StringBuffer decodeUtf8(byte[] data) {
		StringBuffer out = new StringBuffer(data.length);
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
			int c = extra == 0 ? b : b & (0x3F >> extra);
			int j = 1;
			for (; j <= extra && i + j < data.length && (data[i + j] & 0xC0) == 0x80; j++) {
				c = (c << 6) | (data[i + j] & 0x3F);
			}
			if (j <= extra) {
				out.append((char) b);
				continue;
			}
			if (c > 0xFFFF) {
				c -= 0x10000;
				out.append((char) (0xD800 + (c >> 10)));
				c = 0xDC00 + (c & 0x3FF);
			}
			out.append((char) c);
			i += extra;
		}
		return out;
	}

	/** Encodes the chars as UTF-8, one byte per char of the result. */
	public static StringBuffer encodeUtf8(char[] text) {
		StringBuffer out = new StringBuffer(text.length);
		for (int i = 0; i < text.length; i++) {
			int c = text[i];
			if (c < 0x80) {
				out.append((char) c);
			} else if (c < 0x800) {
				out.append((char) (0xC0 | (c >> 6)));
				out.append((char) (0x80 | (c & 0x3F)));
			} else {
				if (c >= 0xD800 && c < 0xDC00 && i + 1 < text.length) {
					c = 0x10000 + ((c - 0xD800) << 10) + (text[++i] - 0xDC00);
					out.append((char) (0xF0 | (c >> 18)));
					out.append((char) (0x80 | ((c >> 12) & 0x3F)));
				} else {
					out.append((char) (0xE0 | (c >> 12)));
				}
				out.append((char) (0x80 | ((c >> 6) & 0x3F)));
				out.append((char) (0x80 | (c & 0x3F)));
			}
		}
		return out;
	}
}
