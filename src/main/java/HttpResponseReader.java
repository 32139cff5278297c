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
			if (reader.httpc != null) {
				reader.statusCode = reader.httpc.getResponseCode();
				reader.statusText = reader.httpc.getResponseMessage();
			}
		} catch (Exception e) {
			ErrorLog.logError("jpcComm:HttpResponseReader:run:", e);
		}
		synchronized (this) {
			notifyAll();
		}
	}
}
