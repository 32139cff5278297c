/*
 * Base class for one transport behind ConnectionManager. It holds a StreamConnection with its
 * input and output streams and leaves reading, writing, connecting and session teardown to
 * subclasses through abstract methods. initialize wraps the onConnect hook. close first releases
 * the streams and connection through disconnectExit, then runs the onDisconnect hook.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

abstract class ConnectionHandler {
  protected StreamConnection connection;
  protected OutputStream outStream;
  protected InputStream inStream;
  private final ConnectionManager host;

  ConnectionHandler(ConnectionManager host) {
    this.host = host;
    this.connection = null;
    this.outStream = null;
    this.inStream = null;
  }

  protected abstract int readBytes(byte[] buffer, int offset, int length) throws IOException;

  /** Establishes the session for a login. */
  protected abstract boolean connect();

  protected abstract boolean prepareIo();

  protected abstract void writeBytes(byte[] data, int length) throws IOException;

  protected abstract void writeFrame(byte[] header, byte[] body) throws IOException;

  protected abstract String getRequestPrefix();

  protected abstract boolean sendDisconnect();

  protected abstract boolean closeSession() throws IOException;

  protected abstract void onStatus(int status, boolean flag);

  protected abstract void onData(byte[] data);

  protected void onConnect() {
  }

  /** One-time setup after construction. */
  void initialize() {
    this.onConnect();
  }

  /** Re-arms the I/O after a pause; nothing to do by default. */
  void resume() {
  }

  void close() {
    this.disconnectExit();
    this.onDisconnect();
  }

  protected void onDisconnect() {
  }

  /**
   * Reports only whether an input stream is set, not whether it is still open.
   */
  protected boolean hasInput() {
    return this.inStream != null;
  }

  protected boolean hasOutput() {
    return this.outStream != null;
  }

  /**
   * If close throws, outStream stays set and the exception goes to the caller; closeInput and
   * closeConnection behave the same way.
   */
  protected void closeOutput() throws IOException {
    if (null != this.outStream) {
      System.out.println("jpcComm:ConnectionHandler: closing OutputStream! =close=");
      this.outStream.close();
    }
    this.outStream = null;
  }

  protected void closeInput() throws IOException {
    if (this.inStream != null) {
      System.out.println("jpcComm:ConnectionHandler: closing InputStream! =close=");
      this.inStream.close();
      this.inStream = null;
    }
  }

  protected void closeConnection() throws IOException {
    if (this.connection != null) {
      System.out.println("jpcComm:ConnectionHandler: closing Connection! =close=");
      this.connection.close();
      this.connection = null;
    }
  }

  /**
   * Closes input, output and connection in that order, each in its own try, so a failure in one is
   * logged and the others still close.
   */
  protected void disconnectExit() {
    try {
      this.closeInput();
    }
    catch (Exception e) {
    	ErrorLog.logError("jpcComm:ConnectionHandler:disconnectExit: Error closing IS,", e);
    }
    try {
      this.closeOutput();
    }
    catch (Exception e) {
    	ErrorLog.logError("jpcComm:ConnectionHandler:disconnectExit: Error closing OS,", e);
    }
    try {
      this.closeConnection();
    }
    catch (Exception e) {
    	ErrorLog.logError("jpcComm:ConnectionHandler:disconnectExit: Error closing connection,", e);
    }
  }
}
