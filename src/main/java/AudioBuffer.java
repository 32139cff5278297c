import java.io.InputStream;

/**
 * The received audio: frames that the connection writes are read by the player as one AMR
 * stream. ChunkBuffer holds the frames.
 */
class AudioBuffer extends InputStream {
	private final ChunkBuffer chunks = new ChunkBuffer();

	/** Appends a received frame. */
	synchronized void write(byte[] frame, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(frame, offset, copy, 0, length);
		synchronized (chunks) {
			chunks.chunks.addElement(copy);
			chunks.totalBytes += length;
			chunks.available += length;
			chunks.updateTimestamp();
			chunks.notifyAll();
		}
	}

	public int read() {
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	public int read(byte[] data, int offset, int length) {
		return chunks.read(data, offset, length);
	}

	public int available() {
		return chunks.getTotalBytes();
	}

	public long skip(long bytes) {
		return chunks.skip(bytes);
	}

	/** Drops what is buffered. */
	void flush() {
		synchronized (chunks) {
			chunks.chunks.removeAllElements();
			chunks.totalBytes = 0;
			chunks.available = 0;
			chunks.readOffset = 0;
			chunks.pendingChunk = null;
		}
	}

	/** Reads the current frame from its start again. */
	void rewind() {
		synchronized (chunks) {
			chunks.readOffset = 0;
		}
	}
}
