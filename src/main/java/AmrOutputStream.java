import java.io.OutputStream;

/**
 * An output stream for the AMR audio codec.
 */
public class AmrOutputStream extends OutputStream {
    private final String header;
    int position;
    int frameSize;
    byte[] buffer;

    /** Whether the next offset write still skips the 6-byte header. */
    private static boolean headerPending = false;
    SocketWriter sink;

    public AmrOutputStream(AudioPlayer player, Object paused) {
        header = "#!AMR";
        // Single-byte writes are collected into 640-byte frames; a partly filled frame waits until
        // it fills.
        frameSize = 640;
        buffer = new byte[frameSize];
        // The pause lock is static, so the last constructed stream sets it for all writers.
        SocketWriter.pauseLock = paused;
        sink = new SocketWriter(player);
        headerPending = true;
    }

    /**
     * Marks the header as pending again and passes the value on to the writer.
     */
    public static boolean setEnabled(boolean value) {
        headerPending = true;
        return SocketWriter.setPaused(value);
    }

    public static boolean isEnabled() {
        return SocketWriter.isPaused();
    }

    public void close() { }

    public void flush() {
        // Flush does not push a partly filled frame; it queues an end marker that depends on the
        // debug setting.
        if(FringMidlet.debugEnabled) {
            sink.post(new ToneData(ToneData.endMarker, 0, ToneData.endMarker.length));
        } else {
            sink.post(new ToneData(ToneData.endToneMarker, 0, ToneData.endToneMarker.length));
        }
    }

    public void write(int i) {
        buffer[position] = (byte)i;
        if(position % 32 == 0) { }
        position++;
        if(position % frameSize == 0) {
            byte[] frame = new byte[frameSize];
            System.arraycopy(buffer, 0, frame, 0, frame.length);
            writeFrame(frame, 0, frame.length);
            position = 0;
        }
    }

    /**
     * Enqueues a frame; a bare 6-byte AMR header is dropped.
     */
    void writeFrame(byte[] data, int offset, int len) {
        try {
            // The whole array is decoded to test for the header, but only a write of exactly 6
            // bytes is dropped.
            if(len == 6 && new String(data).startsWith(header)) {
                return;
            }
            sink.post(new ToneData(data, offset, len));
        }
        catch(Exception ignored) { }
    }

    public void write(byte[] data) {
        writeFrame(data, 6, data.length);
    }

    public void write(byte[] data, int offset, int length) {
        // Only the first offset write after a reset skips the 6 header bytes.
        if(headerPending) {
            writeFrame(data, 6 + offset, length);
            headerPending = false;
        } else {
            writeFrame(data, 0 + offset, length);
        }
    }

    public void writeEndMarker() {
        sink.post(new ToneData(ToneData.startToneMarker, 0, ToneData.startToneMarker.length));
    }
}
