/*
 * Queues byte-array chunks in a Vector and copies their bytes out to callers of read, keeping a
 * read position inside the first chunk between calls. Each read is bounded by the caller's length,
 * by available and by window, which read itself sets from totalBytes. With finished set, read
 * blocks until enough bytes are available or closed is seen. skip drops bytes from the front of
 * the queue. Every method except the constructor is synchronized on the instance, so the wait in
 * read releases the lock for other callers.
 */
import java.util.Vector;

/*
 * Class ChunkBuffer
 * Buffers incoming data chunks for reading
 */
class ChunkBuffer {

    private int readStallCount = 0;
    private boolean chunkLimitPending = true;
    
    /**
     * Holds byte[] entries in arrival order; readOffset counts bytes of the first entry already
     * consumed and is 0 at a chunk boundary.
     */
    Vector chunks;
    int totalBytes;
    int readOffset;
    int available;
    int window;
    long timestamp;
    byte[] pendingChunk;
    boolean closed;

    boolean finished;
    private long lastActivity = 0;
    private long startTime = 0;
    public static int BASE_SIZE = 45;
    private final int capacity = 12;
    private int threshold;
    boolean flag = false;
    boolean supportsMixing;

    /**
     * ChunkBuffer constructor
     */
    public ChunkBuffer() {	    threshold = BASE_SIZE / 2;
        String mixing = System.getProperty("supports.mixing");
        supportsMixing = mixing != null && mixing.startsWith("tr");
	chunks = new Vector();
        totalBytes = 0;
        readOffset = 0;
        pendingChunk = null;
        closed = false;
        timestamp = 0;
	finished = false;
    }

    /**
     * @return total bytes in buffer
     */
    public synchronized int getTotalBytes() {
        return totalBytes;
    }

    public synchronized void updateTimestamp() {
        lastActivity = System.currentTimeMillis();
    }

    public synchronized int read(byte[] data, int offset, int length) {
	// An offset of 6 with a window pending resets window and available from totalBytes, capped at
	// 62 * 64 = 3968: totalBytes 5000 gives 3968 and clears the flag, so later reads keep that
	// window, while totalBytes 1000 gives 1000 and leaves the flag set.
	if (offset == 6 && chunkLimitPending) {
	    if (totalBytes > 62 * 64) {
		chunkLimitPending = false;
		window = available = 62 * 64; 
	    } else {
		window = available = totalBytes;
	    }
	}
        if (finished) {
            // Waits until available covers the whole request; an exception from wait is printed
            // and the loop goes on, and closed seen after a wakeup ends the read with -1.
            while (available < length) {
                try {
                    wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (closed) {
                    return -1;
                }
            }
        }

        int total = 0;// bytes read
        try {
            if (available <= 0 || chunks.size() == 0) {
		// Stalls are counted across calls and the counter is reset only here, so every second
		// empty read subtracts the current window from totalBytes and asks for a new window on the
		// next offset-6 read.
		readStallCount++;
		if (readStallCount == 2) {
		    totalBytes -= window;
		    chunkLimitPending = true;
		    readStallCount = 0;
		}
		return -1;
            } else { 
	
                do {
                    byte[] curr = null;
                    if (readOffset == 0 || pendingChunk == null) {
                        curr = (byte[]) chunks.firstElement();
                    } else {
                        byte[] chunk = null;
			
                        chunk = (byte[]) chunks.firstElement();
			curr = new byte[chunk.length - readOffset]; 
			try {
			    System.arraycopy(chunk, readOffset, curr, 0, curr.length);
			} catch (Exception exc) {
			}
			chunks.setElementAt(curr, 0);
			readOffset -= readOffset; 
			
                        available -= readOffset;
			readOffset = 0;
                        pendingChunk = null;
                    }

                    int currentLength = curr.length;
                    // A chunk that would overflow the request or the window is copied in part, and
                    // only when nothing has been copied yet in this call.
                    if ((total + currentLength > length)
			   || (total + currentLength > window)) {
                        if (total > 0) { // data was already copied
			    return total;
                        }
                        do {
                            // count is the smallest of the bytes still wanted, available and the
                            // bytes left in the chunk: length 100, available 60 and an 80-byte
                            // chunk give 60.
                            int count = length - total;
                            if (count > available) {
                                count = available;
                            }
                            if (count > currentLength - readOffset) {
                                count = currentLength - readOffset;
                            }
                            System.arraycopy(curr, readOffset, data, offset + total,
                                count);
                            readOffset += count;
                            available -= count;
                            total += count;
                            if (readOffset >= currentLength) {
                                readOffset = 0;
                                chunks.removeElementAt(0);
                                if (total >= length || chunks.size() == 0) {
                                    return total;
                                }

                                curr = (byte[]) chunks.firstElement();
                                currentLength = curr.length;
                            }

                        } while (total < length && available != 0);
                        // The next read goes on where this one stopped in the chunk.
                        pendingChunk = curr;
                        return total;
                    }
                    // A chunk that fits is removed and copied whole, and the loop goes on while
                    // bytes are available and chunks remain.
                    chunks.removeElementAt(0);
                    System.arraycopy(curr, 0, data, offset + total, currentLength);
                    available -= currentLength;
                    total += currentLength;
                    if (available != 0 && chunks.size() != 0) {
                        continue;
                    }
                    break;
                } while (true);
            }

        } catch (Exception exc) {
            return -1;
        }
        return total;
    }

    /**
     * Reset is not supported; always returns -1
     */
    public synchronized int reset() {
        return -1;
    }

    /**
     * Skip a certain amount of bytes
     */
    public synchronized long skip(long bytes) {
        // The request itself is returned; len, capped at totalBytes, is the number of bytes
        // actually taken off the front.
        long actual = bytes;
        int len = (bytes < getTotalBytes()) ? (int) bytes : getTotalBytes();

        while (len > 0 && !chunks.isEmpty()) { //this method removes the data from the buffer
            byte[] curr = (byte[]) chunks.firstElement();
            // The first readOffset bytes of the first chunk have been read already.
            if (len < curr.length - readOffset) {
                // Only part of the chunk's unread bytes go: a 10-byte chunk with readOffset 3 and
                // len 4 keeps the 3 bytes from index 7, and the read position goes back to 0.
                byte[] remainder = new byte[curr.length - readOffset - len];
                System.arraycopy(curr, readOffset + len, remainder, 0, remainder.length);
                chunks.setElementAt(remainder, 0);
                totalBytes -= len;
                available -= len;
                readOffset = 0;
                break;
            } else {
                // The chunk's unread bytes all go; totalBytes drops by the full chunk length,
                // while available and len drop by the unread part only.
                len -= curr.length - readOffset;
                chunks.removeElementAt(0);
                totalBytes -= curr.length;
                available -= curr.length - readOffset;
                readOffset = 0;
            }
        }

        return actual;
    }
}
