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
     * Created and started by prepareIo; setActive(false) and disconnectExit dereference it, so
     * they need prepareIo to have run first.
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

    private void notifyStatus(int level, boolean keepAlive) {
        // The second argument is always false here; keepAlive only decides whether a keep-alive
        // goes out as well.
        poller.requestLevel(level, false);
        if(keepAlive) {
            owner.sendKeepAlive();
        }
    }

    /**
     * Fetches the gateway host and builds the URL that opens a session on it.
     */
    protected String requestGatewayAddress() {
        // This IMEI and version suffix ends both the lookup URL and the returned connect URL.
        String versionSuffix = owner.getImeiAndVersion("&protocolVersion=");
        String lookupUrl = (new StringBuffer()).append(owner.getBaseUrl()).append(
                "skypePTT/template/genGetHttpGatewayA11.xml?imeiPar=").append(versionSuffix).toString();
        String reply = owner.httpRequest(lookupUrl, true, 5);
        if(reply == null) {
            return null;
        }
        String host = owner.extractValue(reply, "httpgw=", "\"");
        if(host == null) {
            return null;
        }
        String connectUrl = (new StringBuffer()).append("http://").append(host).append(
                "/getHttpGatewayConnect.xml?imei=").toString();
        // gatewayUrl is set only once a host was found, so a failed lookup leaves the previous
        // value in place.
        gatewayUrl = (new StringBuffer()).append("http://").append(host).toString();
        return (new StringBuffer()).append(connectUrl).append(versionSuffix).toString();
    }

    /**
     * Establishes a session with the assigned gateway.
     */
    protected boolean connect() {
        try {
            // Any failure, including an unparsable status or session id, ends in false and leaves
            // disconnected unchanged.
            String reply = owner.httpRequest(requestGatewayAddress(), true, 5);
            if(reply == null) {
                return false;
            }
            String status = owner.extractValue(reply, "status=", "\"");
            if(status == null) {
                return false;
            }
            String session = owner.extractValue(reply, "sessionid=", "\"");
            if(session == null) {
                return false;
            }
            // The status is read as hex and must be exactly 1; the session id is read as decimal.
            if(Integer.parseInt(status, 16) != 1) {
                return false;
            }
            sessionId = Integer.parseInt(session);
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
    protected boolean prepareIo() {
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
    protected void writeBytes(byte data[], int layer) {
        synchronized(outputQueue) {
            // Prefixes the layer as one byte, e.g. a 3-byte payload on layer 2 becomes the 4 bytes
            // [2, b0, b1, b2].
            byte entry[] = new byte[1 + data.length];
            entry[0] = (byte)layer;
            System.arraycopy(data, 0, entry, 1, data.length);
            outputQueue.addElement(entry);
            // Wakes every thread waiting on outputQueue.
            outputQueue.notifyAll();
        }
    }

    protected synchronized void sendData(byte data[], int mode) throws IOException {
        sending = true;
        try{
            if(data == null) {
                // A null payload goes to postChunk, which sends the keep-alive GET in mode 1.
                postChunk(data, mode);
            } else {
                // Data goes out in 550-byte chunks: 1200 bytes gives two full chunks and a
                // 100-byte tail, exactly 550 gives one chunk, and anything shorter is sent whole.
                int chunks = data.length / 550;
                if(chunks > 0) {
                    int tail = data.length - 550 * chunks;
                    byte chunk[] = new byte[550];
                    for(int index = 0; index < chunks; index++) {
                        System.arraycopy(data, index * 550, chunk, 0, 550);
                        postChunk(chunk, mode);
                    }

                    if(tail != 0) {
                        byte rest[] = new byte[tail];
                        System.arraycopy(data, data.length - tail, rest, 0, tail);
                        postChunk(rest, mode);
                    }
                } else {
                    postChunk(data, mode);
                }
            }
        }
        catch(IOException ex){
            // sending is cleared before rethrowing so callers do not see a stale in-progress flag.
            sending = false;
            throw ex;
        }
        sending = false;
    }

    private void postChunk(byte chunk[], int mode) throws IOException {
        // All gateway requests share owner.httpLock, so only one HTTP exchange runs at a time.
        synchronized(owner.httpLock) {
            int failures = 0;
            boolean accepted = false;
            sending = true;
            if(chunk != null || mode == 1) {
                // Loops until a response is accepted; each non-200 reply or empty body counts as a
                // failure, and the 11th failure throws.
                while (true) {
                    HttpConnection httpconnection = null;
                    InputStream inputstream = null;
                    OutputStream outputstream = null;
                    int status = -1;
                    // Mode 0 POSTs the chunk; mode 1 sends a keep-alive GET and discards the
                    // chunk.
                    if(mode == 0) {
                        httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append(gatewayUrl).append("/postHttpGatewayData.xml?sessionId=").append(sessionId).toString());
                        httpconnection.setRequestMethod("POST");
                        httpconnection.setRequestProperty("Content-Type", "multipart/form-data");
                        httpconnection.setRequestProperty("Connection", "KeepAlive");
                        // Content-length is the size of this chunk only.
                        httpconnection.setRequestProperty("Content-length", (new StringBuffer()).append("").append(Integer.toString(chunk.length)).toString());
                    } else
                    if(mode == 1) {
                        httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayKeepAlive.xml?sessionId=").append(sessionId).toString());
                        chunk = null;
                    }
                    try {
                        httpconnection.setRequestProperty("Cache-Control", "no-cache");
                        if(chunk != null) {
                            outputstream = httpconnection.openOutputStream();
                            outputstream.write(chunk);
                            outputstream.flush();
                        }
                        try {
                            inputstream = httpconnection.openInputStream();
                        }
                        catch(ConnectionNotFoundException ex) {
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
                            catch(Exception exception) { }
                            throw new IOException((new StringBuffer()).append("COMhTTT writeToSockLimitedLen writeToSockLimitedLen m_is ERROR ex:").append(ex).toString());
                        }
                        int responseCode = httpconnection.getResponseCode();
                        if(responseCode == 200) {
                            String contentType = httpconnection.getHeaderField("Content-Type");
                            // A multipart reply carries downstream data, so its stream is queued
                            // for readBytes and not closed here.
                            if(contentType.startsWith("multipart")) {
                                addInputStream(inputstream);
                                // The connection stays open until its stream has been read.
                                httpconnection = null;
                                accepted = true;
                                owner.notifyState(79, null);
                            } else {
                                String reply = owner.readStream(inputstream);
                                if(reply != null) {
                                    String statusText = owner.extractValue(reply, "status=", "\"");
                                    if(statusText == null) {
                                        throw new IOException("COMhTTT ERROR Status not found");
                                    }
                                    status = Integer.parseInt(statusText);
                                    // Only status 5 or 7 counts as accepted; any other value
                                    // throws at once without retrying.
                                    if(status == 5 || status == 7) {
                                        accepted = true;
                                    } else {
                                        throw new IOException((new StringBuffer()).append("COMhTTT ERROR wrong Status=").append(status).toString());
                                    }
                                } else {
                                    failures++;
                                    closeStreams(inputstream, outputstream);
                                    if(failures > 10) {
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
                            failures++;
                            closeStreams(inputstream, outputstream);
                            if(failures > 10) {
                                sending = false;
                                throw new IOException((new StringBuffer()).append("COMhTTT writeToSockLimitedLen ERROR HTTP connecion bad response=").append(responseCode).append(" http413ErroCountr=").append(failures).toString());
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
                        if(accepted) {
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
        catch(Exception exception) { }
        outputstream = null;
    }

    /**
     * Sends header followed by body as one layer-0 entry.
     */
    protected void writeFrame(byte header[], byte body[]) {
        sending = true;
        byte frame[] = new byte[header.length + body.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        writeBytes(frame, 0);
        sending = false;
    }

    protected int readBytes(byte buffer[], int offset, int length) {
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
            int count = inStream.read(buffer, offset, length);
            if(count != -1) {
                return count;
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
            InputStream stream;
            synchronized(inputStreams) {
                if(inputStreams.size() == 0) {
                    // Waits only once, so if the queue is still empty on wake-up, firstElement
                    // throws and null is returned; an interrupt also yields null.
                    inputStreams.wait();
                }
                stream = (InputStream) inputStreams.firstElement();
                inputStreams.removeElementAt(0);
            }
            return stream;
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

    protected String getRequestPrefix() {
        return (new StringBuffer()).append(owner.getBaseUrl()).append("skypePTT/template/genGetHttpGatewayA11.xml?imeiPar=").toString();
    }

    protected boolean sendDisconnect() {
        // Only tried once a session exists; it sends a disconnect and retries up to 10 times.
        if(gatewayUrl != null && sessionId != 0) {
            String url = (new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayDisconnect.xml?sessionId=").append(sessionId).toString();
            try {
                int attempts = 0;
                String reply = owner.httpRequest(url, true, 5);
                do {
                    if(attempts >= 10) {
                        break;
                    }
                    attempts++;
                    if(sessionId == 0) {
                        sessionId = 1;
                    }
                    String status;
                    if(reply != null) {
                        status = owner.extractValue(reply, "status=", "\"");
                    } else {
                        // A missing response becomes status 8, which never matches 3, so the loop
                        // simply retries.
                        status = "8";
                    }
                    // Status 3, read as hex, marks the session as acknowledged and returns true.
                    if(status != null && Integer.parseInt(status, 16) == 3) {
                        disconnected = false;
                        return true;
                    }
                    String retryUrl = (new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayDisconnect.xml?sessionId=").append(sessionId).toString();
                    reply = owner.httpRequest(retryUrl, true, 5);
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
            String url = (new StringBuffer()).append(gatewayUrl).append("/getHttpGatewayDisconnect.xml?sessionId=").append(sessionId).toString();
            HttpConnection httpconnection = (HttpConnection)Connector.open(url);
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


    protected boolean closeSession() throws IOException {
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
        // A session that is still up is handed to owner.conn.sendDisconnect(); an already
        // disconnected one reports true.
        if(!disconnected) {
            return owner.conn.sendDisconnect();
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

    protected void onStatus(int level, boolean keepAlive) {
        notifyStatus(level, keepAlive);
    }

    protected void onConnect() {
        super.onConnect();
        keepAliveThread.start();
    }

    protected void onData(byte data[]) {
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

    static ConnectionManager getOwner(HttpGatewayConnection connection) {
        return connection.owner;
    }

}
