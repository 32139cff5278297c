/**
 * Reads the status line of the reader's HTTP reply on its own thread and notifies when done.
 */
class HttpResponseReader extends Thread {
	private final HttpReaderThread reader;

	HttpResponseReader(HttpReaderThread reader) {
		this.reader = reader;
	}

	public void run() {
		try {
			// The reader opens the stream holding the same lock; the host's connection takes one
			// caller at a time.
			javax.microedition.io.HttpConnection connection = reader.httpc;
			if (connection != null) {
				synchronized (connection) {
					reader.statusCode = connection.getResponseCode();
					reader.statusText = connection.getResponseMessage();
				}
			}
		} catch (Exception e) {
			ErrorLog.logError("jpcComm:HttpResponseReader:run:", e);
		}
		synchronized (this) {
			notifyAll();
		}
	}
}
