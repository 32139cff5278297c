import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Connection that tunnels data through an HTTP gateway.
 */
final class HttpGatewayConnection extends ConnectionHandler {
    /**
     * Created and started by isWritable; setActive(false) and disconnectExit dereference it, so
     * they need isWritable to have run first.
     */
    protected KeepAliveTask poller;
    private int sessionId;
    private String gatewayUrl;
    protected boolean active;
    private boolean sending;
    private HttpWriter keepAliveThread;
    private boolean disconnected;
    /**
     * State is -1 during construction, 0 once built, 1 when ready to take the next response
     * stream, and 3 while readBytes is reading one.
     */
    private int state;
    protected Vector inputStreams;
    protected Vector outputQueue;
    private final ConnectionManager owner;

    protected HttpGatewayConnection(ConnectionManager owner) {
        super(owner);
        this.owner = owner;
        poller = null;
        sessionId = 0;
        gatewayUrl = null;
        active = true;
        sending = false;
        keepAliveThread = null;
        disconnected = true;
        state = -1;
        inputStreams = null;
        outputQueue = null;
        // The writer is only built here; onConnect starts it.
        keepAliveThread = new HttpWriter(this);
        inputStreams = new Vector();
        outputQueue = new Vector();
        state = 0;
    }

    private void markDisconnected() {
        disconnected = true;
    }

    protected void setActive(boolean active) {
        this.active = active;
        if(!this.active) {
            poller.cancelTimers();
        }
    }

    protected boolean isSending() {
        return sending;
    }

    private void notifyStatus(int i, boolean z) {
        // The second argument is always false here; z only decides whether a keep-alive goes out
        // as well.
        poller.requestLevel(i, false);
        if(z) {
            owner.sendKeepAlive();
        }
    }

    /**
     * Fetches the gateway host and builds the URL that opens a session on it.
     */
    protected String requestGatewayAddress() {
        // This IMEI and version suffix ends both the lookup URL and the returned connect URL.
        String s = owner.getImeiAndVersion("&protocolVersion=");
        Object unused = null;
        String s1 = (new StringBuffer()).append(owner.getBaseUrl()).append(
                "skypePTT/template/genGetHttpGatewayA11.xml?imeiPar=").append(s).toString();
        String s2 = owner.httpRequest(s1, true, 5);
        if(s2 == null) {
            return null;
        }
        String host = owner.extractValue(s2, "httpgw=", "\"");
        if(host == null) {
            return null;
        }
        String s3 = (new StringBuffer()).append("http://").append(host).append(
                "/getHttpGatewayConnect.xml?imei=").toString();
        // gatewayUrl is set only once a host was found, so a failed lookup leaves the previous
        // value in place.
        gatewayUrl = (new StringBuffer()).append("http://").append(host).toString();
        return (new StringBuffer()).append(s3).append(s).toString();
    }

    /**
     * Establishes a session with the assigned gateway.
     */
    protected boolean isReady() {
        try {
            // Any failure, including an unparsable status or session id, ends in false and leaves
            // disconnected unchanged.
            String s = owner.httpRequest(requestGatewayAddress(), true, 5);
            if(s == null) {
                return false;
            }
            String s1 = owner.extractValue(s, "status=", "\"");
            if(s1 == null) {
                return false;
            }
            String s2 = owner.extractValue(s, "sessionid=", "\"");
            if(s2 == null) {
                return false;
            }
            // The status is read as hex and must be exactly 1; the session id is read as decimal.
            if(Integer.parseInt(s1, 16) != 1) {
                return false;
            }
            sessionId = Integer.parseInt(s2);
            disconnected = false;
            return true;
        }
        catch(Exception exception) {
            ErrorLog.logError("jpcComm:HttpHandler:connect: error,", exception);
        }
        return false;
    }

    /**
     * Initialize all resources for a new I/O operation.
     */
    protected boolean isWritable() {
        // Resets per-operation state: drops queued response streams, replaces the poller after
        // cancelling the old one's timers, and clears the writer queue.
        try {
            if(inputStreams == null) {
                inputStreams = new Vector();
            } else {
                synchronized(inputStreams) {
                    inputStreams.removeAllElements();
                }
            }
            active = true;
            if(poller == null) {
                poller = new KeepAliveTask(this);
                poller.start();
            } else {
                synchronized(poller) {
                    poller.cancelTimers();
                    poller = null;
                    poller = new KeepAliveTask(this);
                    poller.start();
                }
            }
            if(keepAliveThread != null) {
                keepAliveThread.clearQueue();
            }
            // State 1 makes the next readBytes call wait for a fresh response stream.
            state = 1;
            return true;
        }
        catch(Exception exception) {
            return false;
        }
    }

    /**
     * Write output data into queue and signal HTTP writer.
     */
    protected void writeBytes(byte abyte0[], int layer) {
        synchronized(outputQueue) {
            // Prefixes the layer as one byte, e.g. a 3-byte payload on layer 2 becomes the 4 bytes
            // [2, b0, b1, b2].
            byte abyte1[] = new byte[1 + abyte0.length];
            abyte1[0] = (byte)layer;
            System.arraycopy(abyte0, 0, abyte1, 1, abyte0.length);
            outputQueue.addElement(abyte1);
            // Wakes every thread waiting on outputQueue.
            outputQueue.notifyAll();
        }
    }

    protected synchronized void sendData(byte abyte0[], int i) throws IOException {
        sending = true;
        IOException ioexception;
        try{
            if(abyte0 == null) {
                // A null payload goes to postChunk, which sends the keep-alive GET in mode 1.
                postChunk(abyte0, i);
            } else {
                // Data goes out in 550-byte chunks: 1200 bytes gives two full chunks and a
                // 100-byte tail, exactly 550 gives one chunk, and anything shorter is sent whole.
                int j = abyte0.length / 550;
                if(j > 0) {
                    int k = abyte0.length - 550 * j;
                    byte abyte1[] = new byte[550];
                    for(int l = 0; l < j; l++) {
                        System.arraycopy(abyte0, l * 550, abyte1, 0, 550);
                        postChunk(abyte1, i);
                    }

                    if(k != 0) {
                        byte abyte2[] = new byte[k];
                        System.arraycopy(abyte0, abyte0.length - k, abyte2, 0, k);
                        postChunk(abyte2, i);
                    }
                    Object unused = null;
                } else {
                    postChunk(abyte0, i);
                }
            }
        }
        catch(IOException ex){
            // sending is cleared before rethrowing so callers do not see a stale in-progress flag.
            ioexception = ex;
            sending = false;
            throw ioexception;
        }
        sending = false;
    }

    private void postChunk(byte abyte0[], int i) throws IOException {
        // All gateway requests share owner.httpLock, so only one HTTP exchange runs at a time.
        synchronized(owner.httpLock) {
            int j = 0;
            boolean flag = false;
            sending = true;
            if(abyte0 != null || i == 1) {
                // Loops until a response is accepted; each non-200 reply or empty body counts as a
                // failure, and the 11th failure throws.
                while (true) {
                    HttpConnection httpconnection = null;
                    InputStream inputstream = null;
                    OutputStream outputstream = null;
                    Object obj = null;
                    int len = -1;
                    Object obj1 = null;
                    // Mode 0 POSTs the chunk; mode 1 sends a keep-alive GET and discards the
                    // chunk.
                    if(i == 0) {
                        httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append(gatewayUrl).append("/postHttpGatewayData.xml?sessionId=").append(sessionId).toString());
                        httpconnection.setRequestMethod("POST");
                        httpconnection.setRequestProperty("Content-Type", "multipart/form-data");
                        httpconnection.setRequestProperty("Connection", "KeepAlive");
                        // Content-length is the size of this chunk only.
                        httpconnection.setRequestProperty("Content-length", (new StringBuffer()).append("").append(Integer.toString(abyte0.length)).toString());
                    } else
                    if(i == 1) {
                        httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayKeepAlive.xml?sessionId=").append(sessionId).toString());
                        abyte0 = null;
                    }
                    try {
                        httpconnection.setRequestProperty("Cache-Control", "no-cache");
                        if(abyte0 != null) {
                            outputstream = httpconnection.openOutputStream();
                            outputstream.write(abyte0);
                            outputstream.flush();
                        }
                        try {
                            inputstream = httpconnection.openInputStream();
                        }
                        catch(ConnectionNotFoundException connectionnotfoundexception) {
                        }
                        catch(Exception ex) {
                            try {
                                inputstream.close();
                                outputstream.close();
                                outputstream = null;
                                inputstream = null;
                                httpconnection.close();
                                httpconnection = null;
                            }
                            catch(Exception exception1) { }
                            throw new IOException((new StringBuffer()).append("COMhTTT writeToSockLimitedLen writeToSockLimitedLen m_is ERROR ex:").append(ex).toString());
                        }
                        int k = httpconnection.getResponseCode();
                        if(k == 200) {
                            String s = httpconnection.getHeaderField("Content-Type");
                            // A multipart reply carries downstream data, so its stream is queued
                            // for readBytes and not closed here.
                            if(s.startsWith("multipart")) {
                                addInputStream(inputstream);
                                // The connection stays open until its stream has been read.
                                httpconnection = null;
                                flag = true;
                                owner.notifyState(79, null);
                            } else {
                                String s1 = owner.readStream(inputstream);
                                if(s1 != null) {
                                    String s2 = owner.extractValue(s1, "status=", "\"");
                                    if(s2 == null) {
                                        throw new IOException("COMhTTT ERROR Status not found");
                                    }
                                    len = Integer.parseInt(s2);
                                    // Only status 5 or 7 counts as accepted; any other value
                                    // throws at once without retrying.
                                    if(len == 5 || len == 7) {
                                        flag = true;
                                    } else {
                                        throw new IOException((new StringBuffer()).append("COMhTTT ERROR wrong Status=").append(len).toString());
                                    }
                                } else {
                                    j++;
                                    closeStreams(inputstream, outputstream);
                                    if(j > 10) {
                                        sending = false;
                                        throw new IOException("COMhTTT writeToSockLimitedLen XML NULL ");
                                    }
                                }
                                try {
                                    if(inputstream != null) {
                                        inputstream.close();
                                    }
                                }
                                catch(Exception exception) { }
                            }
                        } else {
                            j++;
                            closeStreams(inputstream, outputstream);
                            if(j > 10) {
                                sending = false;
                                throw new IOException((new StringBuffer()).append("COMhTTT writeToSockLimitedLen ERROR HTTP connecion bad response=").append(k).append(" http413ErroCountr=").append(j).toString());
                            }
                        }
                        // Cleared without closing, since a multipart stream now belongs to the
                        // input queue.
                        inputstream = null;
                        if(outputstream != null) {
                            outputstream.close();
                            outputstream = null;
                        }
                        if(httpconnection != null) {
                            httpconnection.close();
                        }
                        httpconnection = null;
                        if(flag) {
                            sending = false;
                            return;
                        }
                    }
                    catch(IOException exception) {
                        sending = false;
                        if(inputstream != null) {
                            inputstream.close();
                            inputstream = null;
                        }
                        if(outputstream != null) {
                            outputstream.close();
                            outputstream = null;
                        }
                        if(httpconnection != null) {
                            httpconnection.close();
                            httpconnection = null;
                        }
                        throw exception;
                    }
                    sending = false;
                }
            }
        }
    }

    /**
     * Closes both streams, ignoring any failure, including a null argument.
     */
    private void closeStreams(InputStream inputstream, OutputStream outputstream) {
        try {
            inputstream.close();
        }
        catch(Exception exception) { }
        inputstream = null;
        try {
            outputstream.close();
        }
        catch(Exception exception1) { }
        outputstream = null;
    }

    /**
     * Sends header followed by body as one layer-0 entry.
     */
    protected void writeFrame(byte abyte0[], byte abyte1[]) {
        sending = true;
        byte abyte2[] = new byte[abyte0.length + abyte1.length];
        System.arraycopy(abyte0, 0, abyte2, 0, abyte0.length);
        System.arraycopy(abyte1, 0, abyte2, abyte0.length, abyte1.length);
        writeBytes(abyte2, 0);
        sending = false;
    }

    protected int readBytes(byte abyte0[], int i, int j) {
        try {
            // Any state other than 3 only fetches the next stream (blocking until one is queued)
            // and returns -1 without reading; the caller must call again.
            if(state != 3) {
                inStream = nextInputStream();
                state = 3;
                return -1;
            }
            if(inStream == null) {
                state = 1;
                return -1;
            }
            int k = inStream.read(abyte0, i, j);
            if(k != -1) {
                return k;
            }
            // End of stream returns 0, not -1, so callers can tell a finished response from a
            // missing one.
            state = 1;
            try {
                if(inStream != null) {
                    inStream.close();
                    inStream = null;
                }
            }
            catch(Exception ex) { }
            return 0;
        }
        catch(Exception ex) {
            state = 1;
        }
        return -1;
    }

    private InputStream nextInputStream() {
        try {
            InputStream q;
            synchronized(inputStreams) {
                if(inputStreams.size() == 0) {
                    // Waits only once, so if the queue is still empty on wake-up, firstElement
                    // throws and null is returned; an interrupt also yields null.
                    inputStreams.wait();
                }
                q = (InputStream) inputStreams.firstElement();
                inputStreams.removeElementAt(0);
            }
            return q;
        }
        catch(Exception ex) { }
        return null;
    }

    private void addInputStream(InputStream inputstream) {
        try {
            synchronized(inputStreams) {
                inputStreams.addElement(inputstream);
                // Wakes readers blocked in nextInputStream.
                inputStreams.notifyAll();
            }
        }
        catch(Exception ex) { }
    }

    protected String getName() {
        return (new StringBuffer()).append(owner.getBaseUrl()).append("skypePTT/template/genGetHttpGatewayA11.xml?imeiPar=").toString();
    }

    protected boolean hasPending() {
        Object unused = null;
        // Only tried once a session exists; it sends a disconnect and retries up to 10 times.
        if(gatewayUrl != null && sessionId != 0) {
            String s = (new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayDisconnect.xml?sessionId=").append(sessionId).toString();
            try {
                int i = 0;
                String s1 = owner.httpRequest(s, true, 5);
                Object unused1 = null;
                Object unused2 = null;
                do {
                    if(i >= 10) {
                        break;
                    }
                    i++;
                    if(sessionId == 0) {
                        sessionId = 1;
                    }
                    String s2;
                    if(s1 != null) {
                        s2 = owner.extractValue(s1, "status=", "\"");
                    } else {
                        // A missing response becomes status 8, which never matches 3, so the loop
                        // simply retries.
                        s2 = "8";
                    }
                    // Status 3, read as hex, marks the session as acknowledged and returns true.
                    if(s2 != null && Integer.parseInt(s2, 16) == 3) {
                        disconnected = false;
                        return true;
                    }
                    String s3 = (new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayDisconnect.xml?sessionId=").append(sessionId).toString();
                    s1 = owner.httpRequest(s3, true, 5);
                } while(true);
            }
            catch(Exception ex) {
                return false;
            }
            // Ten unacknowledged attempts mark the session disconnected; an exception returns
            // false without doing so.
            markDisconnected();
            return false;
        } else {
            return false;
        }
    }

    protected void disconnectExit() {
        // Stops the poller's timers before the final disconnect request.
        setActive(false);
        try {
            String s = (new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayDisconnect.xml?sessionId=").append(sessionId).toString();
            Object unused = null;
            HttpConnection httpconnection = (HttpConnection)Connector.open(s);
            try {
                httpconnection.setRequestProperty("Cache-Control", "no-cache");
            }
            catch(Exception exception) { }
            // Only the response code is awaited; the body is ignored and I/O errors do not stop
            // the superclass cleanup.
            httpconnection.getResponseCode();
        }
        catch(IOException ignored) { }
        super.disconnectExit();
    }


    protected boolean pollInput() throws IOException {
        super.closeInput();
        super.closeOutput();
        if(poller != null) {
            poller.cancelTimers();
            poller = null;
        }
        if(inputStreams != null) {
            inputStreams.removeAllElements();
        }
        if(keepAliveThread != null) {
            keepAliveThread.clearQueue();
        }
        // A session that is still up is handed to owner.conn.hasPending(); an already
        // disconnected one reports true.
        if(!disconnected) {
            return owner.conn.hasPending();
        } else {
            return true;
        }
    }

    protected boolean hasOutput() {
        return true;
    }

    /** Downstream data can be read while the gateway session is up. */
    protected boolean hasInput() {
        return !disconnected;
    }

    protected void onStatus(int i, boolean z) {
        notifyStatus(i, z);
    }

    protected void onConnect() {
        super.onConnect();
        keepAliveThread.start();
    }

    protected void onData(byte abyte0[]) {
    }

    protected void onDisconnect() {
        super.onDisconnect();
        if(inputStreams != null) {
            synchronized(inputStreams) {
                inputStreams.removeAllElements();
            }
        }
        if(poller != null) {
            // Resets the poller's level so it starts from zero after a reconnect.
            poller.pollLevel = 0;
        }
    }

    static ConnectionManager getOwner(HttpGatewayConnection httpgatewayconnection) {
        return httpgatewayconnection.owner;
    }

}
