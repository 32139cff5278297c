import java.util.Random;

/**
 * The protocol's cipher. Data is XTEA in counter mode, so any length is transformed in place and
 * the same call with encrypt false inverts it. loadKey selects the fixed application key for the
 * next processBlocks call (registration, invitations); otherwise the session key that the
 * handshake derives from the password and both nonces is used. Keys and proofs are MD5 digests
 * (MD5Context holds the digest state).
 */
public class CipherSession {
	private static final byte[] APPLICATION_KEY = "pTt-mSg-ApP-kEy1".getBytes();
	private static final int DELTA = 0x9E3779B9;

	/** Session id given by the server in the handshake; sent in each secure trailer. */
	int sessionId = 0;

	/** Secure packets sent in this session. */
	int sendCounter = 0;

	private int[] sessionKey = null;
	private boolean applicationKey = false;
	private String password = null;
	private byte[] nonces = null;
	private final Random random = new Random();

	public void loadKey() {
		applicationKey = true;
	}

	public void processBlocks(boolean encrypt, int length, byte[] data) {
		int[] key = (applicationKey || sessionKey == null) ? toWords(md5(APPLICATION_KEY)) : sessionKey;
		applicationKey = false;
		int[] block = new int[2];
		for (int i = 0; i < length; i++) {
			if (i % 8 == 0) {
				block[0] = i / 8;
				block[1] = 0;
				encipher(block, key);
			}
			data[i] ^= (byte) (block[(i % 8) / 4] >> (8 * (i % 4)));
		}
	}

	/** Returns data followed by its 16-bit Checksum, low byte first. */
	public byte[] appendChecksum(byte[] data) {
		byte[] out = new byte[data.length + 2];
		System.arraycopy(data, 0, out, 0, data.length);
		int sum = Checksum.compute(data, data.length);
		out[data.length] = (byte) sum;
		out[data.length + 1] = (byte) (sum >> 8);
		return out;
	}

	/** Returns data without its checksum; throws when the checksum does not match. */
	public byte[] stripChecksum(byte[] data) {
		byte[] out = new byte[data.length - 2];
		System.arraycopy(data, 0, out, 0, out.length);
		int sum = Checksum.compute(out, out.length);
		if ((byte) sum != data[out.length] || (byte) (sum >> 8) != data[out.length + 1]) {
			throw new IllegalArgumentException("checksum");
		}
		return out;
	}

	/** The first handshake body: an 8-byte client nonce and the user name. */
	public byte[] buildHandshake(String user, String password) {
		this.password = password;
		byte[] name = user.getBytes();
		nonces = new byte[16];
		byte[] hello = new byte[8 + name.length];
		for (int i = 0; i < 8; i++) {
			nonces[i] = hello[i] = (byte) random.nextInt();
		}
		System.arraycopy(name, 0, hello, 8, name.length);
		return hello;
	}

	/**
	 * Checks the server's answer (4, server nonce[8], session id[2], server proof[16]) and returns
	 * the client proof, or null when the server's proof does not match the password.
	 */
	public byte[] verifyResponse(byte[] serverData) {
		if (nonces == null || serverData.length != 27 || serverData[0] != 4) {
			return null;
		}
		System.arraycopy(serverData, 1, nonces, 8, 8);
		byte[] proof = proof('S');
		for (int i = 0; i < 16; i++) {
			if (proof[i] != serverData[11 + i]) {
				return null;
			}
		}
		startSession(((serverData[9] & 0xFF) << 8) | (serverData[10] & 0xFF));
		return proof('C');
	}

	/** Sets the password and both nonces, as the server side of the handshake knows them. */
	void setNonces(byte[] nonces, String password) {
		this.nonces = nonces;
		this.password = password;
	}

	/** Starts the session of the nonces and password held: its id and key. */
	void startSession(int id) {
		sessionId = id;
		sendCounter = 0;
		sessionKey = toWords(proof('K'));
	}

	/** The closing handshake packet, framed: 'Z' 'H' 17 0, 6 and a proof of the session key. */
	public byte[] buildGoodbye() {
		byte[] packet = new byte[21];
		packet[0] = 'Z';
		packet[1] = 'H';
		packet[2] = 17;
		packet[4] = 6;
		System.arraycopy(proof('G'), 0, packet, 5, 16);
		return packet;
	}

	/** MD5 of the tag, the password and both nonces. */
	byte[] proof(char tag) {
		byte[] pw = password == null ? new byte[0] : password.getBytes();
		byte[] input = new byte[1 + pw.length + nonces.length];
		input[0] = (byte) tag;
		System.arraycopy(pw, 0, input, 1, pw.length);
		System.arraycopy(nonces, 0, input, 1 + pw.length, nonces.length);
		return md5(input);
	}

	private static int[] toWords(byte[] b) {
		int[] w = new int[4];
		for (int i = 0; i < 16; i++) {
			w[i / 4] |= (b[i] & 0xFF) << (8 * (i % 4));
		}
		return w;
	}

	private static void encipher(int[] v, int[] k) {
		int v0 = v[0], v1 = v[1], sum = 0;
		for (int i = 0; i < 32; i++) {
			v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
		}
		v[0] = v0;
		v[1] = v1;
	}

	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	static byte[] md5(byte[] input) {
		MD5Context ctx = new MD5Context();
		int padded = ((input.length + 8) / 64 + 1) * 64;
		byte[] msg = new byte[padded];
		System.arraycopy(input, 0, msg, 0, input.length);
		msg[input.length] = (byte) 0x80;
		ctx.count = input.length;
		long bits = ctx.count * 8;
		for (int i = 0; i < 8; i++) {
			msg[padded - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] x = new int[16];
		for (int off = 0; off < padded; off += 64) {
			System.arraycopy(msg, off, ctx.buffer, 0, 64);
			for (int i = 0; i < 16; i++) {
				x[i] = (ctx.buffer[4 * i] & 0xFF) | (ctx.buffer[4 * i + 1] & 0xFF) << 8
						| (ctx.buffer[4 * i + 2] & 0xFF) << 16 | (ctx.buffer[4 * i + 3] & 0xFF) << 24;
			}
			int a = ctx.state[0], b = ctx.state[1], c = ctx.state[2], d = ctx.state[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) % 16;
				}
				int t = d;
				d = c;
				c = b;
				int sum = a + f + (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0) + x[g];
				int s = SHIFTS[(i / 16) * 4 + i % 4];
				b = b + ((sum << s) | (sum >>> (32 - s)));
				a = t;
			}
			ctx.state[0] += a;
			ctx.state[1] += b;
			ctx.state[2] += c;
			ctx.state[3] += d;
		}
		byte[] digest = new byte[16];
		for (int i = 0; i < 16; i++) {
			digest[i] = (byte) (ctx.state[i / 4] >>> (8 * (i % 4)));
		}
		return digest;
	}
}
