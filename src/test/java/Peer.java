import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A second user for the tests: a plain protocol client that signs in to the server stand-in as
 * the app does (hello, handshake with CipherSession, status), sends and collects IMs and texts,
 * and dials, answers and ends voice sessions, sending and collecting their audio frames.
 */
final class Peer {
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	final Vector texts = new Vector();
	final Vector messages = new Vector();
	/** The audio frames received: the AMR data of each. */
	final Vector frames = new Vector();
	private final CipherSession cipher = new CipherSession();

	Peer(String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", StandInServer.SESSION_PORT);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		byte[] hello = new byte[27];
		hello[0] = 1;
		out.write(hello);
		expectText("test");
		send('Z', 'H', cipher.buildHandshake(user, password));
		byte[] answer = readHandshake();
		send('Z', 'H', cipher.verifyResponse(answer));
		if (readHandshake()[0] != 5) {
			throw new IOException("not signed in");
		}
		out.write(new byte[] { 'K', 0, 1 });
		new Thread() {
			public void run() {
				try {
					while (true) {
						read();
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	void sendIm(String to, String text) throws IOException {
		byte[] content = ("\u0001" + to + ":" + text).getBytes("ISO-8859-1");
		byte[] packet = new byte[5 + content.length];
		packet[0] = 'I';
		ByteUtils.writeInt(packet, 1, content.length);
		System.arraycopy(content, 0, packet, 5, content.length);
		out.write(packet);
	}

	/** Dials the user: "D", a length, 1, the name and six zeros, secured as CommWriter does. */
	void dial(String name) throws IOException {
		byte[] data = ("D\0\1" + name + "\0\0\0\0\0\0").getBytes("ISO-8859-1");
		data[1] = (byte) (name.length() + 7);
		int padded = (data.length + 3) / 4 * 4;
		byte[] body = new byte[(data.length + 7) / 8 * 8 + 32];
		System.arraycopy(data, 0, body, 0, data.length);
		cipher.processBlocks(true, padded, body);
		body[body.length - 24] = (byte) padded;
		send('Z', 'S', body);
	}

	void answer() throws IOException {
		out.write(new byte[] { 'O', 2 });
	}

	void hangup() throws IOException {
		out.write('H');
	}

	/** Sends AMR data (whole 32-byte frames) as one audio frame, as CommWriter.writeFrame does. */
	void sendAudio(byte[] amr) throws IOException {
		byte[] packet = new byte[6 + amr.length];
		packet[0] = 'A';
		packet[1] = (byte) (0x80 | 20 + amr.length / 32);
		System.arraycopy(amr, 0, packet, 6, amr.length);
		out.write(packet);
	}

	void close() throws IOException {
		socket.close();
	}

	/** Waits until a collected entry contains the text, or fails. */
	static void await(Vector received, String text) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			synchronized (received) {
				for (int j = 0; j < received.size(); j++) {
					if (((String) received.elementAt(j)).indexOf(text) >= 0) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("never received '" + text + "' in " + received);
	}

	private void expectText(String text) throws IOException {
		if (in.read() != 'T') {
			throw new IOException("no text");
		}
		byte[] got = new byte[in.read()];
		in.readFully(got);
		if (!text.equals(new String(got, "ISO-8859-1"))) {
			throw new IOException("got " + new String(got));
		}
	}

	private byte[] readHandshake() throws IOException {
		if (in.read() != 'Z' || in.read() != 'H') {
			throw new IOException("no handshake");
		}
		byte[] body = new byte[in.read() | in.read() << 8];
		in.readFully(body);
		return body;
	}

	private void read() throws IOException {
		int opcode = in.readUnsignedByte();
		if (opcode == 'T') {
			byte[] text = new byte[in.readUnsignedByte()];
			in.readFully(text);
			texts.addElement(new String(text, "ISO-8859-1"));
		} else if (opcode == 'I') {
			in.readUnsignedByte();
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] body = new byte[(length[0] & 0xFF) | (length[1] & 0xFF) << 8];
			in.readFully(body);
			messages.addElement(new String(body, 8, body.length - 8, "ISO-8859-1"));
		} else if (opcode == 'A') {
			byte[] flags = { in.readByte() };
			in.readFully(new byte[4]);
			byte[] amr = new byte[HeaderFields.getTypeIndex(flags) * HeaderFields.getTypeSize(flags)];
			in.readFully(amr);
			frames.addElement(amr);
		} else if (opcode == 'm' && in.readUnsignedByte() == 'T') {
			in.readFully(new byte[in.read() | in.read() << 8]);
		} else {
			throw new IOException("unexpected opcode " + opcode);
		}
	}

	private void send(char opcode, char kind, byte[] body) throws IOException {
		byte[] packet = new byte[4 + body.length];
		packet[0] = (byte) opcode;
		packet[1] = (byte) kind;
		packet[2] = (byte) body.length;
		packet[3] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, packet, 4, body.length);
		out.write(packet);
	}
}
