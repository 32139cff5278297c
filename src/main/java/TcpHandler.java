import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connection over a plain socket to the session server that the lookup names. A TcpReader
 * thread fills a buffer from the socket; readBytes blocks until it holds data.
 */
final class TcpHandler extends ConnectionHandler {
	private final ConnectionManager owner;
	private TcpReader reader = null;
	private ReadyInput input = null;
	/** Notified by the reader after every read attempt. */
	Object lock = new Object();

	TcpHandler(ConnectionManager owner) {
		super(owner);
		this.owner = owner;
	}

	static TcpHandler getConfig(TcpHandler handler) {
		return handler;
	}

	boolean isConnected() {
		return this.connection != null;
	}

	/** Looks up the session server and opens the socket to it. */
	protected boolean connect() {
		try {
			if (!owner.parseServerAddress(owner.getVersionParams())) {
				return false;
			}
			this.connection = (StreamConnection) Connector.open("socket://" + owner.s_ServerAddress + ":" + owner.i_Port,
					Connector.READ_WRITE, false);
			this.inStream = input = new ReadyInput(this.connection.openInputStream());
			this.outStream = this.connection.openOutputStream();
			return true;
		} catch (Exception e) {
			ErrorLog.logError("jpcComm:TcpHandler:connect:", e);
			this.disconnectExit();
			return false;
		}
	}

	protected boolean prepareIo() {
		reader = new TcpReader(this);
		reader.startReading();
		return true;
	}

	protected int readBytes(byte[] buffer, int offset, int length) throws IOException {
		int count = 0;
		while (count < length) {
			TcpReader current = reader;
			int value = current == null ? -1 : current.readByte();
			if (value >= 0) {
				buffer[offset + count++] = (byte) value;
			} else if (count > 0) {
				break;
			} else if (!isConnected() || current == null || input.ended) {
				return -1;
			} else {
				synchronized (lock) {
					try {
						lock.wait(200);
					} catch (InterruptedException e) {
						throw new IOException("interrupted");
					}
				}
			}
		}
		return count;
	}

	protected synchronized void writeBytes(byte[] data, int mode) throws IOException {
		this.outStream.write(data);
		this.outStream.flush();
	}

	protected synchronized void writeFrame(byte[] header, byte[] body) throws IOException {
		this.outStream.write(header);
		this.outStream.write(body);
		this.outStream.flush();
	}

	protected String getRequestPrefix() {
		return owner.getBaseUrl() + "skypePTT/template/genGetServerAddress.xml?imeiPar=";
	}

	protected boolean sendDisconnect() {
		return true;
	}

	/** Stops the reader and closes the socket, ready for a new connect. */
	protected boolean closeSession() throws IOException {
		if (reader != null) {
			reader.stopReading();
			reader = null;
		}
		this.disconnectExit();
		return true;
	}

	protected void onStatus(int status, boolean flag) {
	}

	protected void onData(byte[] data) {
		try {
			writeBytes(data, 0);
		} catch (Exception e) {
			ErrorLog.logError("jpcComm:TcpHandler:onData:", e);
		}
	}

	protected void onDisconnect() {
		if (reader != null) {
			reader.stopReading();
			reader = null;
		}
	}

	/**
	 * The socket's input as the TcpReader expects it: a read returns what has arrived, 0 when
	 * nothing has, and -1 once the socket is closed. A pump thread does the blocking reads.
	 */
	private static final class ReadyInput extends InputStream {
		private final InputStream socket;
		private final PipedInputStream arrived = new PipedInputStream(8192);
		private volatile boolean ended = false;

		ReadyInput(InputStream socket) throws IOException {
			this.socket = socket;
			final PipedOutputStream pump = new PipedOutputStream(arrived);
			new Thread("TcpHandler:pump") {
				public void run() {
					byte[] buffer = new byte[1024];
					try {
						for (int n; (n = ReadyInput.this.socket.read(buffer)) != -1;) {
							pump.write(buffer, 0, n);
							pump.flush();
						}
					} catch (IOException e) {
					}
					ended = true;
				}
			}.start();
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n == 1 ? one[0] & 0xFF : n == 0 ? read() : -1;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (arrived.available() > 0) {
				return arrived.read(buffer, offset, length);
			}
			return ended ? -1 : 0;
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
