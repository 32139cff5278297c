/*
 * Reads the body of an HttpConnection on a maximum-priority thread, byte by byte, into a string
 * that other threads fetch once finished turns true. An HttpResponseReader helper, given this
 * thread, runs alongside. In HTTP mode one starts before reading and another after only if no
 * status code or text was recorded; otherwise one starts after reading. run joins the helper
 * before publishing, and close interrupts it and closes the stream and connection.
 */
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.HttpConnection;

class HttpReaderThread extends Thread {
    protected HttpConnection	httpc;
    private InputStream	            httpInputStream	 = null;
    private String	            result		 = null;
    private boolean	            finished	 = false;
    /**
     * -1 together with a null statusText means no status has been recorded; run checks both in
     * HTTP mode.
     */
    protected int               statusCode	 = -1;
    protected String            statusText	 = null;
    protected HttpResponseReader watchdog        = null;
    private final  ConnectionManager owner; // synthetic
    /**
     * Fields are reset to defaults and then set again, so the connection read is the one passed
     * in.
     */
    protected HttpReaderThread(ConnectionManager _hcp, HttpConnection httpc) {

        this.owner = _hcp;
        this.httpc = null;
        this.httpInputStream = null;
        this.result = null;
        this.finished = false;
        statusCode = -1;
        statusText = null;
        watchdog = null;
        this.httpc = httpc;
        finished = false;
        result = null;

        this.setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
        StringBuffer	 sb	= new StringBuffer();

        int	ch;
        try {            
            if (FringMidlet.isHttpMode()){
                this.watchdog = new HttpResponseReader(this);
                this.watchdog.start();
                }
            // The stream is opened while holding the connection's monitor, serializing with other
            // code that locks the same connection.
            synchronized (this.httpc) {

                httpInputStream = this.httpc.openInputStream();
                ch = 0;
            }

            // Each byte becomes one char of the same value 0 to 255, with no character decoding;
            // reading ends at -1.
            while ((httpInputStream != null) && (ch != -1)) {
                ch = httpInputStream.read();
                if (ch == -1) {
                    break;
                }
                sb.append((char) ch);
            }
            
        } catch (InterruptedIOException ex){
            if (FringMidlet.isHttpMode()) {
                if (watchdog != null) {
                    watchdog.interrupt();                    
                }
            }
        } catch (Exception e) {
            ErrorLog.logError("jpcComm:InternalHttpReader:run: ERROR:", e);
            if (FringMidlet.isHttpMode()) {
                if (watchdog != null) {
                    watchdog.interrupt();                    
                }
            }

        }

        if (FringMidlet.isHttpMode()) {
            if (statusCode == -1 || statusText == null) {
                this.watchdog = new HttpResponseReader(this);
                try {
                    // Holding the helper's monitor before starting it lets a notify from it end
                    // the wait, which lasts at most 10 ms either way.
                    synchronized (watchdog) {
                        watchdog.start();
                        try {
                            watchdog.wait(10);
                        }
                        catch (InterruptedException ie) {
                        }
                    }
                }
                catch (Exception ef) {
                    ErrorLog.logError("jpcComm:InternalHttpReader:run: error running internal,", ef);
                }
            }
        } else {
            this.watchdog = new HttpResponseReader(this);
            try {
                synchronized (watchdog) {
                    watchdog.start();
                    try {
                        watchdog.wait(10);
                    }
                    catch (InterruptedException ie) {
                    }
                }
            }
            catch (Exception ef) {
                ErrorLog.logError("jpcComm:InternalHttpReader:run: error running internal,", ef);
            }
        }

        if(watchdog != null){
            try{
                // Blocks until the helper ends, so the result is published only after it has
                // finished.
                watchdog.join();
            }
            catch(InterruptedException ie){                
            }
            catch(Exception ef){            
                ErrorLog.logError("jpcComm:InternalHttpReader:run: error joining intenal:", ef);
            }
        }

        // Result and flag are set together under this monitor and notifyAll wakes its waiters; the
        // getters lock the same monitor.
        synchronized (this) {
            result = sb.toString();
            finished = true;
            notifyAll();
        }

    }

    protected synchronized String getResult() {
        return result;
    }

    protected synchronized boolean isFinished() {
        return finished;
    }

    protected synchronized int getStatusCode() {
        return statusCode;
    }

    /**
     * Interrupts a live helper, then closes the stream and connection, logging errors; both
     * references are nulled even when closing fails.
     */
    protected void close(){      
     
        if(watchdog != null && watchdog.isAlive()){
            watchdog.interrupt();
        }
        if(httpInputStream != null){
            try{
                httpInputStream.close();
            }
            catch(Exception ex){
                  ErrorLog.logError("jpcComm:InternalHttpReader:close: Error IS closing:", ex);
            }
        }
        httpInputStream = null;
        if(httpc != null){
              try{
                      httpc.close();

              }
              catch(Exception ex){
                  ErrorLog.logError("jpcComm:InternalHttpReader:close: Error HC closing:", ex);
              }
        }
        httpc =null;

    }
}
