/*
 * Builds the client's protocol messages and writes them through ConnectionManager. Each command is
 * a reusable byte array whose tag bytes are set once in the constructor. Each call then fills in
 * the length or flag bytes and sends the array either as a plain socket write (sendRaw) or as a
 * header plus body frame (sendPacket). Secured traffic goes through CipherSession: login stores
 * the credentials that startHandshake later uses, sendCredentials answers the server's seed, and
 * sendSecured pads and encrypts a body and appends a 32-byte trailer. Audio is sent separately by
 * writeFrame, which numbers each frame. release nulls the buffers and the link, so the object must
 * not be used afterwards.
 */
import java.io.IOException;

class CommWriter {

    /**
     * Layout: tag, a size byte with the top bit set, then a 16-bit sequence and a 16-bit frame
     * counter, each low byte first. writeFrame rewrites it for every frame.
     */
    private byte[] frameHeader = new byte[6];
    private byte[] openCommand = new byte[2];
    private byte[] sendCommand = new byte[6];
    private byte[] titleCommand = new byte[5];
    private byte[] displayCommand = new byte[3];
    private byte[] pingCommand = new byte[1];
    private byte[] handshakeCommand = new byte[2];
    private byte[] registerCommand = new byte[2];
    private byte[] modeCommand = new byte[3];
    private byte[] soundCommand = new byte[2];
    private byte[] userCommand = new byte[2];
    private byte[] dataCommand = new byte[3];
    private byte[] serviceCommand = new byte[8];
    private byte[] platformCommand = new byte[4];
    private byte[] secureHeader = new byte[4];
    private byte[] secureFooter = new byte[6];
    private ConnectionManager link = null;
    private String userName = null;
    private String password = null;
    /**
     * Stays -1 until setMode records the last level it sent.
     */
    byte serviceMode = -1;
    
    private CipherSession session = null;
    /**
     * sequence grows by 2 per audio frame and frameCounter by 1. Both are set to -1 by release.
     */
    private int sequence = 0;
    private int frameCounter = 0;

    CommWriter(ConnectionManager link) {
	this.link = link;
	session = this.link.getCipher();
	serviceCommand[0] = 'C';
	dataCommand[0] = 'X';
	pingCommand[0] = 'W';
	sendCommand[0] = 'U';
	titleCommand[0] = 'I';
	displayCommand[0] = 'i';
	displayCommand[1] = 'a';
	handshakeCommand[0] = 'F';
	handshakeCommand[1] = 0;
	registerCommand[0] = 'M';
	registerCommand[1] = 'T';
	modeCommand[0] = 'K';
	modeCommand[1] = 0;
	soundCommand[0] = 'F';
	openCommand[0] = 'O';
	openCommand[1] = 2;
	userCommand[0] = 'G';
	userCommand[1] = 0;
	frameHeader[0] = 'A';
	frameHeader[1] = (byte)0x80;
	frameHeader[1] |= 0x1b;
	frameHeader[2] = 0;
	frameHeader[3] = 0;
	frameHeader[4] = 0;
	frameHeader[5] = 0;
	platformCommand[0] = 'c';
	platformCommand[1] = 'D';
	secureHeader[0] = 'm';
	secureHeader[1] = 'T';
	secureFooter[0] = 'm';
	secureFooter[1] = 'L';
    }

    /**
     * writeToSock gets 1 for a raw-only write (only the keep-alive uses it) and 0 otherwise.
     * Because the method is synchronized, it cannot overlap other synchronized sends on this
     * object.
     */
    private synchronized void sendRaw(byte[] data, boolean rawOnly) throws IOException {
	if (rawOnly) {
	    link.writeToSock(data, 1);
	} else {
	    link.writeToSock(data, 0);
	}
    }

    private synchronized void sendPacket(byte[] header, byte[] data) throws IOException {
	link.writeFrame(header, data);
    }

    /* 
     * Sent to kick off the authentication for the server session.
     */
    public synchronized void startHandshake() {
	// The header is 'Z','H' followed by the body length, low byte first in byte 2. For example, a
	// 300-byte body gives 0x2C then 0x01.
	byte[] pkt = new byte[4];
	byte[] pkt2 = session.buildHandshake(userName, password);
	pkt[0] = 'Z';
	pkt[1] = 'H';
	pkt[3] = (byte)((pkt2.length >> 8) & 0xFF);
	pkt[2] = (byte)((pkt2.length) & 0xFF);
	try {
	    sendPacket(pkt, pkt2);
	    return;
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:startHandshake:", e);
	    link.setHandlerMode(37);
	    link.closeSockets();
	    throw new RuntimeException("CommWriter:startHandshake: ex: " + e.getMessage());
	}
    }

    /**
     * Sends a single 0x00 byte.
     */
    public synchronized void sendKeepAlive() throws IOException {
	byte[] i = new byte[1];
	i[0] = 0;

	try {
	    sendRaw(i, true);
	    return;
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:sendKeepAlive:", e);
	    throw new IOException("CommWriter:sendKeepAlive: ERROR: " + e + ","
				  + e.getMessage());
	}
    }

    /**
     * Only a pair where both values are non-null replaces the stored credentials. Passing null
     * keeps the ones stored by an earlier call for startHandshake.
     */
    public boolean login(String userName, String password) {

	byte[] i;
	String t;

	try {

	    if (userName != null && password != null) {
		this.userName = userName;
		this.password = password;
	    }

	    t = ByteUtils.extractDigits(FringMidlet.getImei());
	    t = "Hello world" + t;

	    i = new byte[27];

	    try {
		// The string is copied into the 27-byte buffer from index 0. If it is longer than 27
		// bytes, arraycopy throws and copies nothing, and the failure is only logged. With a
		// 15-digit IMEI the text is 26 characters. Indices 0–10 are then overwritten below, so the
		// digits stay at 11–25, and byte 26 takes the platform flag.
		System.arraycopy(t.getBytes(), 0, i, 0, t.length());
	    } catch (Exception e) {
		ErrorLog.logError("CommWriter:login: ERROR System.arraycopy failure:", e);
	    }
	    i[0] = 1;
	    i[1] = 0;
	    i[2] = 5;
	    i[3] = 2;
	    i[4] = -3;
	    i[5] = -2;
	    // Byte 6 is 0 over TCP, else 5.
	    i[6] = (byte)((link.getMode() == ConnectionManager.TCP_CONNECTION_MODE ? 0 : 5));
	    // The version is written low byte first into bytes 7–10; for example, 0x00010203 becomes
	    // 03 02 01 00.
	    int midletVersion = FringMidlet.getMidletVersion();
	    i[7] = (byte)midletVersion;
	    midletVersion >>= 8;
	    i[8] = (byte)midletVersion;
	    midletVersion >>= 8;
	    i[9] = (byte)midletVersion;
	    midletVersion >>= 8;
	    i[10] = (byte)midletVersion;
	    i[26] = FringMidlet.getPlatformFlag();
	    sendRaw(i, false);
	    return true;
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:login: ERROR,", e);
	    return false;
	}
    }

    /**
     * Encrypts the data and appends the security trailer. Sends the packet when
     * sendDirectly is set, otherwise returns it without its 4-byte header.
     */
    private byte[] sendSecured(byte[] data, boolean sendDirectly) {
	byte[] pkt = null;
	// securedLen rounds the length up to a multiple of 8 and pLength up to a multiple of 4. For
	// example, 13 bytes gives 16 and 16, and 10 bytes gives 16 and 12.
	int securedLen = data.length;
	securedLen /= 8;
	securedLen *= 8;

	if ((data.length % 8) > 0) {
	    securedLen += 8;
	}

	int pLength = data.length;
	pLength /= 4;
	pLength *= 4;
	if ((data.length % 4) > 0) {
	    pLength += 4;
	}

	// The counter is bumped before encryption, and its low byte goes into the trailer.
	session.sendCounter++;
	byte[] pSecBuff = new byte[32];
	byte[] processed = new byte[securedLen + pSecBuff.length];
	System.arraycopy(data, 0, processed, 0, data.length);
	pkt = new byte[4 + securedLen + pSecBuff.length];
	// The copy is encrypted in place using the 4-byte-aligned length, and only the first
	// securedLen bytes are placed after the header.
	session.processBlocks(true, pLength, processed);
	System.arraycopy(processed, 0, pkt, 4, securedLen);
	pkt[0] = 'Z';
	pkt[1] = 'S';
	// Byte 2 holds the low byte of the length that follows the 4-byte header, and byte 3 holds the
	// high byte of the total length.
	pkt[2] = (byte)((pkt.length - 4) & 0xFF);
	pkt[3] = (byte)((pkt.length >> 8) & 0xFF);
	// The 32-byte trailer carries the session id, the low byte of the send counter, the low byte
	// of the padded length and the word 0x01010101. Every other trailer byte stays zero.
	ByteUtils.writeByte(pSecBuff, 3, (byte)(session.sessionId & 0xFF));
	ByteUtils.writeByte(pSecBuff, 2, (byte)((session.sessionId >> 8) & 0xFF));
	ByteUtils.writeByte(pSecBuff, 4, (byte)(session.sendCounter & 0xFF));
	ByteUtils.writeByte(pSecBuff, 8, (byte)(pLength & 0xFF));
	ByteUtils.writeInt(pSecBuff, 12, 0x01010101);
	try {
	    System.arraycopy(pSecBuff, 0, pkt, 4 + securedLen, pSecBuff.length);
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:sendSecured: ERROR - System.arraycopy(secInfo, 0, pSecBuff, REGISTER_SYNC_HEADER_SIZE + REGISTER_LEN_HEADER_SIZE + alignedData.length, secInfo.length)", e);
	}
	try {
	    if (sendDirectly) {
		sendRaw(pkt, false);
		return null;
	    } else {
		byte[] retValue = new byte[pkt.length - 4];
		System.arraycopy(pkt, 4, retValue, 0, pkt.length - 4);
		return retValue;
	    }
	} catch (IOException e) {
	    ErrorLog.logError("CommWriter:sendSecured:", e);
	    link.setHandlerMode(37);
	    link.closeSockets();
	    return null;
	}
    }

    /**
     * Sends a ping.
     * @return 0 if the handler is not open, 1 on success, 2 on a failed send
     */
    public synchronized int ping() {
	// Handler mode 100 is set before the 'W' byte is written. If the send fails and the handler
	// has closed in the meantime, the result is 0 rather than 2.
	if (!link.isHandlerOpen()) {
	    return 0;
	}
	try {
	    link.setHandlerMode(100, false);
	    sendRaw(pingCommand, false);

	    return 1;
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:ping:", e);
	    if (!link.isHandlerOpen()) {
		return 0;
	    } else {
		return 2;
	    }
	}
    }

    public synchronized void sendSubscribe(String userName, byte command) {
	try {
	    // The name length plus one is written from offset 1, and the command goes into the last
	    // byte, index 5.
	    ByteUtils.writeInt(sendCommand, 1, userName.length() + 1);
	    sendCommand[5] = command;
	    sendPacket(sendCommand, userName.getBytes());
	    link.setHandlerMode(2, true);
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:sendSubsCom:", e);
	}
    }

    public synchronized void unregisterService(String serviceName) {
	// Byte 5 is 2 here, while registerService uses 1. The name is copied from offset 6, over the
	// last two header bytes, which leaves two zero bytes after it in the 8-plus-name buffer.
	ByteUtils.writeInt(serviceCommand, 1, serviceName.length() + 1);
	serviceCommand[2] = 0;
	serviceCommand[3] = 0;
	serviceCommand[4] = 0;
	serviceCommand[5] = 2;
	try {
	    byte[] ptr = serviceName.getBytes();
	    byte[] data = new byte[serviceCommand.length + ptr.length];
	    System.arraycopy(serviceCommand, 0, data, 0, serviceCommand.length);
	    System.arraycopy(ptr, 0, data, serviceCommand.length - 2, ptr.length);
	    sendSecured(data, true);
	    link.setHandlerMode(2, true);
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:unregisterService:", e);
	}
    }

    public synchronized void registerService(String serviceName) {
	// The buffer holds 6 header bytes plus the name, so the name follows byte 5 directly. For
	// example, "svc" gives 4 as the length and a 9-byte body. An empty name makes the 8-byte
	// header copy overflow the 6-byte buffer, which is logged and nothing is sent.
	ByteUtils.writeInt(serviceCommand, 1, (byte)serviceName.length() + 1);
	ByteUtils.writeByte(serviceCommand, 2, (byte)(((serviceName.length() + 1) >> 8) & 0xFF));
	serviceCommand[3] = 0;
	serviceCommand[4] = 0;
	serviceCommand[5] = 1;
	try {
	    byte[] ptr = serviceName.getBytes();
	    byte[] data = new byte[serviceCommand.length - 2 + ptr.length];
	    System.arraycopy(serviceCommand, 0, data, 0, serviceCommand.length);
	    System.arraycopy(ptr, 0, data, serviceCommand.length - 2, ptr.length);
	    sendSecured(data, true);
	    link.setHandlerMode(2, true);
	} catch (Exception e) {
	    ErrorLog.logError("CommWriter:registerService:", e);
	}
    }

    public synchronized void sendUserName(String userName) throws IOException {
	// Only the low 8 bits of the name's length are sent.
	userCommand[1] = (byte)userName.length();
	sendPacket(userCommand, userName.getBytes());
	link.setHandlerMode(2, true);
    }

    public synchronized void sendDataName(String dataName) throws IOException {
	// The 16-bit length goes in bytes 1 and 2, low byte first.
	dataCommand[2] = (byte)((dataName.length() >> 8) & 0xFF);
	dataCommand[1] = (byte)(dataName.length() & 0xFF);
	sendPacket(dataCommand, dataName.getBytes()); 
    }

    public synchronized void sendMessage(ContactEntry contact) throws IOException {

	// The length counts the code, peer and text plus one for the ':' separator. For example, code
	// "A", peer "bob" and text "hi" give 7 and the body "Abob:hi".
	ByteUtils.writeInt(titleCommand, 1, contact.code.length() + contact.peer.length() + contact.text.length() + 1);
	String sendmsg = contact.code + contact.peer + ":" +
	    contact.text;
	sendPacket(titleCommand, sendmsg.getBytes());
	link.setHandlerMode(1, false);

    }

    public synchronized void sendTypingIndicator(ContactEntry contact) throws IOException {
	String message = contact.code + contact.peer + ":";
	byte[] flags = new byte[1];
	flags[0] = (byte)(contact.flags & 0xFF);
	
	// The length byte counts the message plus the one flag byte written afterwards. For example,
	// "Abob:" gives 6. Both writes happen inside this synchronized call, so no other synchronized
	// send can fall between them.
	displayCommand[2] = (byte)((message.length() + 1)& 0xFF);
	sendPacket(displayCommand, message.getBytes());
	sendRaw(flags, false);
    }

    /**
     * Sends the open and register commands.
     */
    public synchronized void sendStartup() throws IOException {
	sendRaw(openCommand, false);
	sendRaw(registerCommand, false);
    }
    public synchronized void sendDisplayName(String display) throws IOException {
	// The "D  " prefix reserves bytes 1 and 2. Byte 1 is set to the name length plus seven (the
	// six padding bytes and one more) and byte 2 to 1. The six trailing spaces are then zeroed.
	// For example, "amy" gives 10 in a 12-byte body.
	byte[] displayStr = ("D  " + display + "      ").getBytes();
	displayStr[1] = (byte)(display.length() + 1 + 6);
	displayStr[2] = 1;
	for (int i = 0; i < 6; i++) {
	    displayStr[3 + display.length() + i] = 0;
	}
	sendSecured(displayStr, true);
	sendRaw(registerCommand, false);
    }

    public synchronized void sendHangup() throws IOException {
	byte[] i = new byte[1];
	i[0] = 'H';
	sendRaw(i, false);
    }

    /**
     * Send audio to the handler
     * @param data byte array of audio data
     * @param position offset of the audio in data
     * @param bytes int length of the audio to send
     * @return always true
     */
    public boolean writeFrame(byte[] data, int position, int bytes) {
	frameHeader[1] = 0;
	frameHeader[1] = (byte)0x80;
	// The size code depends on the number of 32-byte blocks: up to 9 blocks give 20 plus the
	// count, and 10 or more give 40 plus the count minus 10. For example, 160 bytes gives 0x80|25
	// and 320 bytes gives 0x80|40.
	int samples = bytes / 32;
	if (samples > 9) {
	    frameHeader[1] |= (byte)(40 + samples - 10);
	} else {
	    frameHeader[1] |= (byte)(20 + samples);
	}
	sequence += 2;
	frameCounter++;
	// Only the low 16 bits of the sequence and counter are sent, low byte first.
	frameHeader[2] = (byte)(sequence & 0xFF);
	frameHeader[3] = (byte)((sequence >> 8) & 0xFF);
	frameHeader[4] = (byte)(frameCounter & 0xFF);
	frameHeader[5] = (byte)((frameCounter >> 8) & 0xFF);
	byte[] payload = new byte[bytes + frameHeader.length];
	System.arraycopy(frameHeader, 0, payload, 0, frameHeader.length);
	System.arraycopy(data, position, payload, frameHeader.length, bytes);
	link.sendToHandler(payload);
	return true;
    }

    void sendCredentials(byte[] serverSeed) throws IOException {
	byte[] pkt = new byte[4];
	byte[] data = session.verifyResponse(serverSeed);
	// A null response means verifyResponse rejected the credentials, so state 67 is reported and
	// the sockets are closed without throwing.
	if (data != null) {
	    pkt[0] = 'Z';
	    pkt[1] = 'H';
	    pkt[3] = (byte)((data.length >> 8) & 0xFF);
	    pkt[2] = (byte)((data.length) & 0xFF);
	    synchronized (this) {
		sendPacket(pkt, data);
	    }
	} else {
	    link.notifyState(67, "Wrong Credentials");
	    link.closeSockets();
	}
    }

    void requestInfo() throws IOException {
	byte[] data = session.buildGoodbye();
	// The goodbye bytes and the 'F',0 command go out together under the lock, so they stay
	// adjacent.
	synchronized (this) {
	    sendRaw(data, false);
	    sendRaw(handshakeCommand, false);
	}
    }

    public synchronized void setSound(boolean doSound) throws IOException {
	if (doSound) {
	    soundCommand[1] = 1;
	} else {
	    soundCommand[1] = 0;
	}
	sendRaw(soundCommand, false);
    }

    public synchronized void setMode(byte level) throws IOException {
	modeCommand[2] = level;
	sendRaw(modeCommand, false);
	// serviceMode changes only if the write did not throw.
	serviceMode = level;
    }

    public synchronized void sendPlatformName() throws IOException {
	String platformName = System.getProperty("microedition.platform");
	platformCommand[3] = (byte)((platformName.length() >> 8) & 0xFF);
	platformCommand[2] = (byte)((platformName.length()) & 0xFF);
	sendPacket(platformCommand, platformName.getBytes());
    }

    public void sendStatus() throws IOException {
	byte[] i = new byte[5];
	i[0] = 'c';
	i[1] = 'W';
	i[2] = 1;
	i[3] = 0;
	i[4] = FringMidlet.getStatusFlag();
	
	// A status flag of 0xFF means nothing is sent.
	if (i[4] == (byte)0xFF) { return; }

	sendRaw(i, false);
    }

    public synchronized void sendData(String data) throws IOException {
	// The secured body comes back without its 4-byte header. A 4-byte 'm','T' header with a 16-bit
	// length is used below 0xFFFF, and a 6-byte 'm','L' header with a 32-bit length otherwise. For
	// example, an 8-byte string becomes 8 plus 32 = 40 bytes, sent as 'm','T',40,0.
	byte[] tmp = sendSecured(data.getBytes(), false);

	byte[] pkts = secureHeader;
	if (tmp.length < 0x000000000000FFFF) {
	    pkts = secureHeader;
	} else {
	    pkts = secureFooter;
	}
	byte[] pktn = new byte[pkts.length];
	pktn[0] = pkts[0];
	pktn[1] = pkts[1];
	pktn[2] = (byte)(tmp.length & 0xFF);
	pktn[3] = (byte)((tmp.length >> 8) & 0xFF);
	if (tmp.length >= 0x000000000000FFFF) {
	    pktn[4] = (byte)((tmp.length >> 16) & 0xFF);
	    pktn[5] = (byte)((tmp.length >> 24) & 0xFF);
	}
	sendPacket(pktn, tmp);
    }

    void release() {
	handshakeCommand = null;
	openCommand = null;
	frameHeader = null;
	link = null;
	session = null;
	platformCommand = null;
	dataCommand = null;
	titleCommand = null;
	displayCommand = null;
	secureHeader = null;
	secureFooter = null;
	password = null;
	pingCommand = null;
	modeCommand = null;
	userCommand = null;
	serviceCommand = null;
	soundCommand = null;
	sendCommand = null;
	registerCommand = null;
	userName = null;
	frameCounter = -1;
	sequence = -1;
    }

}
