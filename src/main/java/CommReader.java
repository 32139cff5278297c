/*
 * Reads framed messages from the connection that ConnectionManager owns and turns them into host
 * callbacks. readLoop reads one opcode byte at a time. It pulls that opcode's header and body
 * through readFully, or through readPayload for long bodies, and passes them to a handler that
 * parses text, URLs, contact messages or encrypted payloads. The handler reports the result
 * through host.notifyState or other host calls. readFully keeps two failure counters across calls
 * and throws after repeated empty or end-of-stream reads; readLoop answers by calling
 * host.recoverConnection and waiting on this object.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

final class CommReader {
  /**
   * Holds the opcode byte; the cases for opcodes 85, 90 and 73 reuse it for their one-byte
   * sub-type, overwriting the opcode already dispatched on.
   */
  protected byte[] opcode = new byte[1];
  protected byte[] flags = new byte[1];
  protected byte[] countBuf = new byte[1];
  protected byte[] textBuf = null;
  protected byte[] extBuf = null;
  /**
   * Fixed-size header buffers reused for every frame; the handlers read each length header little
   * endian.
   */
  protected byte[] sizeBuf4 = new byte[4];
  protected byte[] sizeBuf2 = new byte[2];
  protected byte[] lenBuf4 = new byte[4];
  protected byte[] lenBuf2 = new byte[2];
  protected byte[] crcBuf = new byte[4];
  protected byte[] dataBuf4 = new byte[4];
  protected byte[] typeBuf = new byte[1];
  protected byte[] lengthBuf = null;
  protected byte[] lengthBytes = null;
  protected byte[] payloadBuf = null;
  protected byte[] emptyBuf = null;
  protected byte[] payloadBuf2 = null;
  /**
   * Counts frames of opcode 65 read so far; clear() sets it to -1.
   */
  private int byteCount = 0;
  /**
   * Bytes delivered by readFully calls that filled their buffer; set to 0 each time readLoop
   * starts.
   */
  private int totalRead = 0;
  private ConnectionManager host = null;
  private CipherSession codec = null;
  private boolean running = true;
  /**
   * Consecutive end-of-stream reads in mode 2; readFully throws once it passes 5, and any
   * successful mode 2 read sets it back to 0.
   */
  private int endOfFileCount = 0;
  /**
   * Reads attempted while the handler is disconnected; once it passes 5, readFully throws and sets
   * it back to 0.
   */
  private int noDataCount = 0;

  public CommReader(ConnectionManager host, CipherSession codec) {
    this.host = host;
    this.codec = codec;
  }

  /**
   * readLoop checks this flag only before reading the next opcode, so false takes effect after the
   * frame in progress.
   */
  void setRunning(boolean running) {
    this.running = running;
  }

  /**
   * Runs until running is false, until a read of a frame's header or body returns -1 (the method
   * then returns), or until an opcode 85 frame has been handled. A -1 on the opcode read itself
   * only retries. Unknown opcodes ask the host to reconnect, and the loop goes on.
   */
  void readLoop() {
    int loop = 0;
    this.totalRead = 0;
    // length and crc receive the two 2-byte fields of an opcode 65 frame; their values are not
    // used.
    byte[] length = new byte[2];
    byte[] crc = new byte[2];
    byte[] payload = null;
    // Only opcode 85 clears this, so a URL frame ends the loop after it is handled.
    boolean run = true;
    while(this.running) {
      try {
        int read = this.readFully(this.opcode);
        if(read == -1) {
          continue;
        }
        switch (this.opcode[0]) {
          case 74:
            if (this.readFully(this.dataBuf4) == -1) {
              return;
            } else {
              this.handleD(this.dataBuf4);
            }
            break;
          case 65:
            if (this.readFully(this.flags) == -1) {
              return;
            }
            ++this.byteCount;
            // The payload size is the product of two values that HeaderFields derives from the
            // flags byte, so a zero from either gives an empty payload.
            payload = new byte[HeaderFields.getTypeIndex(this.flags)*HeaderFields.getTypeSize(this.flags)];
            if (this.readFully(length) == -1) {
              return;
            }
            if (this.readFully(crc) == -1) {
              return;
            }
            if (this.readFully(payload) == -1) {
              return;
            }
            this.handleAck(payload);
            break;
          case 85:
            // The byte after opcode 85 is read into opcode and not used; the 4-byte length follows
            // it.
            if (this.readFully(this.opcode) == -1) {
              return;
            }
            if (this.readFully(this.lenBuf4) == -1) {
              return;
            }
            this.handleUrl(this.lenBuf4);
            // If handleUrl throws, this line is skipped and the loop carries on after recovery.
            run = false;
            break;
          case 109:
            if (this.readFully(this.typeBuf) == -1) {
              return;
            }
            // 'T' announces a 2-byte length, 'L' a 4-byte length (little endian)
            if (this.typeBuf[0] == 84) {
              this.lengthBuf = new byte[2];
            } else {
              // Any other type byte abandons the frame and goes back to reading an opcode;
              // continue also skips the run check below.
              if (this.typeBuf[0] != 76) continue;
              this.lengthBuf = new byte[4];
            }
            this.lengthBytes = new byte[this.lengthBuf.length];
            if (this.readFully(this.lengthBytes) == -1) {
              return;
            }
            // Little endian: in the 2-byte form, bytes {0x10, 0x02} give (2 << 8) + 16 = 528.
            int payloadLength = this.lengthBytes.length == 2 ? ((this.lengthBytes[1] & 255) << 8) + (this.lengthBytes[0] & 255) : ((this.lengthBytes[3] & 255) << 24) + ((this.lengthBytes[2] & 255) << 16) + ((this.lengthBytes[1] & 255) << 8) + (this.lengthBytes[0] & 255);
            this.payloadBuf = this.readPayload(payloadLength);
            if (this.payloadBuf == null) {
              return;
            }
            this.decodeMessage(this.payloadBuf);
            break;
          case 82:
            if (this.readFully(this.crcBuf) == -1) {
              return;
            }
            this.handleC(this.crcBuf);
            break;
          case 72:
            // Opcodes 72 and 83 read nothing further from the stream; they call handlers with
            // buffers that this loop never fills.
            this.handleE(this.emptyBuf);
            break;
          case 83:
            this.handleF(this.payloadBuf2);
            break;
          case 84:
            // Unlike the other cases, a failed read here only leaves the switch, so the loop keeps
            // reading.
            if (this.readFully(this.countBuf) == -1) break;
            // The count byte is taken as unsigned, so a text body is 0 to 255 bytes long.
            this.textBuf = new byte[countBuf[0] & 255];
            if (this.readFully(this.textBuf) == -1) {
              break;
            }
            this.handleText(this.textBuf);
            break;
          case 90:
            if (this.readFully(this.opcode) == -1) {
              return;
            }
            if (this.readFully(this.lenBuf2) == -1) {
              return;
            }
            // Little-endian 2-byte length: {5, 0} gives 5.
            int zLen = ((this.lenBuf2[1] & 255) << 8) + (this.lenBuf2[0] & 255);
            this.extBuf = new byte[zLen];
            if (this.readFully(this.extBuf) == -1) {
              return;
            }
            this.handleCode(this.opcode[0], this.extBuf);
            break;
          case 73:
            if (this.readFully(this.opcode) == -1) {
              return;
            }
            if (this.readFully(this.sizeBuf4) == -1) {
              return;
            }
            this.readMessage(this.sizeBuf4);
            break;
          case 105:
            if (this.readFully(this.sizeBuf2) == -1) {
              return;
            }
            this.readTypingIndicator(this.sizeBuf2);
            break;
          default:
            // An unknown opcode consumes no further bytes, so the next iteration reads the
            // following byte as a new opcode.
            this.host.reconnect();
        }
        if(!run) {
          break;
        }
      } catch (Exception e) {
        // host is null only after clear(), so the loop exits instead of trying to recover.
        if(this.host == null) {
          return;
        }
        this.host.recoverConnection();
        Object o = this;
        // Blocks until some thread calls notify on this CommReader; without that call the loop
        // does not resume.
        synchronized (o) {
          try {
            this.wait();
          } catch (InterruptedException ist) {
          }
        }
        Thread.yield();
      }
    }
  }

  /**
   * Starts both failure thresholds over, so the next five failing reads are tolerated again.
   */
  public void reset() {
    this.endOfFileCount = 0;
    this.noDataCount = 0;
  }

  /**
   * Fills obuf completely from host.readFromSock and returns its length. It returns -1 for a null
   * buffer, as after clear(), or when a read gives up. In mode 1 a -1 from the socket is retried
   * without counting; in mode 2 it counts toward endOfFileCount.
   */
  private int readFully(byte[] obuf) throws IOException {
    if (obuf == null) {
      return -1;
    }
    int bytesToRead = obuf.length;
    int n = 0;
    int numReadErrors = 0;
    while (n < bytesToRead) {
      try {
        int rs = -1;
        switch (this.host.getMode()) {
          case 1:
            if (!this.host.isHandlerConnected()) {
              // as in mode 2: the sixth empty read throws, so readLoop waits for the next login
              if (++this.noDataCount > 5) {
                this.noDataCount = 0;
                throw new IOException("CommReader:readSync: GW: handler disconnected - throw IOException");
              }
              return -1;
            }
            rs = this.host.readFromSock(obuf, n, bytesToRead - n);
            if (rs != -1) {
              n += rs;
              break;
            }
            if (n < bytesToRead) break;
            break;
          case 2:
            // Once noDataCount passes 5, mode 2 throws NullPointerException rather than
            // IOException; readLoop catches both as Exception.
            if (!this.host.isHandlerConnected()) {
              ++this.noDataCount;
              if (this.noDataCount > 5) {
                this.noDataCount = 0;
                throw new NullPointerException("CommReader:readSync: TCP: inside while IS NullpointerException ERROR - throw NPE");
              }
              return -1;
            }
            rs = this.host.readFromSock(obuf, n, bytesToRead - n);
            if (rs == -1) {
              ++this.endOfFileCount;
              if (this.endOfFileCount > 5) {
                this.endOfFileCount = 0;
                throw new IOException("CommReader:readSync: TCP: inside while endOfFileCounter ERROR - throw IOException");
              }
              return -1;
            }
            n += rs;
            // A successful read clears both counters, so in mode 2 only consecutive failures reach
            // the thresholds.
            this.endOfFileCount = 0;
            this.noDataCount = 0;
        }
      }
      catch (ArrayIndexOutOfBoundsException aioob) {
        ErrorLog.logError("CommReader:readSync: read AIOOBE rb=" + n + " bytesToRead=" + obuf.length, aioob);
        throw aioob;
      }
      catch (NullPointerException ne) {
        throw ne;
      }
    }
    // Only buffers filled completely are added to totalRead.
    this.totalRead += n;
    return n;
  }

  /**
   * Reads length bytes in chunks of at most 4096, which caps the initial allocations; 10000 is
   * read as 4096, 4096 and 1808. A length of zero gives an empty array, and a failed chunk gives
   * null, which callers treat as the end of input.
   */
  private byte[] readPayload(int length) throws IOException {
    if (length < 0) {
      throw new IOException("CommReader:readPayload: invalid length " + length);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    byte[] chunk = new byte[Math.min(length, 4096)];
    int remaining = length;
    while (remaining > 0) {
      // Shrinks the last chunk so that no byte beyond the declared length is consumed.
      if (chunk.length > remaining) {
        chunk = new byte[remaining];
      }
      if (this.readFully(chunk) == -1) {
        return null;
      }
      out.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return out.toByteArray();
  }

  /**
   * Trims the text, decoded in the default charset, and dispatches on its prefix. The USUB
   * prefixes are tested before plain US, so the first matching branch wins for those messages.
   */
  private void handleText(byte[] byteMsg) {
    String msg = new String(byteMsg).trim();
    if (msg.startsWith("test")) {
      this.host.sendStartHandShake();
    } else if (msg.startsWith("WDR")) {
      this.host.pauseWatchDog();
    } else if (msg.startsWith("GE")) {
      this.host.notifyState(55, null);
      this.host.setHandlerMode(2, true);
    } else if (msg.startsWith("GR")) {
      // The first space (char 32) splits the two fields; a message without one is dropped.
      int index = msg.indexOf(32);
      if (index == -1) {
        return;
      }
      // Byte 2 of the re-encoded text must be non-zero. For "GRxABC why", ageken is "ABC" and
      // reason is "why".
      if (msg.getBytes()[2] == 0) {
        return;
      }
      String ageken = msg.substring(3, index);
      String reason = msg.substring(index + 1);
      Vector v = new Vector();
      v.addElement(ageken);
      v.addElement(reason);
      this.host.notifyState(56, v);
    } else if (msg.startsWith("CS")) {
      if (byteMsg.length < 5) {
        return;
      }
      // CS fields come from the raw bytes: bytes 2 and 3 go to onHangupRequest as they are, byte 4
      // becomes the single reason, and the trimmed text from index 5 on becomes the description.
      int[] reasons = new int[]{(int)byteMsg[4]};
      String descr = null;
      if (msg.length() >= 5) {
        descr = msg.substring(5);
      }
      this.host.onHangupRequest(byteMsg[2], byteMsg[3], reasons, descr);
    } else if (msg.startsWith("USUBAUTH")) {
      this.host.notifyState(57, msg);
    } else if (msg.startsWith("USUBACK")) {
      // Keeps the text after the 7-character prefix in the host's pendingText.
      this.host.pendingText = msg.substring(7);
    } else if (msg.startsWith("USUBNACK")) {
      this.host.setHandlerMode(36);
    } else if (msg.startsWith("TXT")) {
      this.host.notifyState(80, msg);
    } else if (msg.startsWith("SS")) {
      this.host.notifyState(59, byteMsg);
    } else if (msg.startsWith("SD")) {
      this.host.notifyState(58, null);
    } else if (msg.startsWith("SBD")) {
      this.host.notifyState(60, byteMsg);
    } else if (msg.startsWith("US")) {
      int index = msg.indexOf(32);
      if (index == -1) {
        return;
      }
      // For "USaBOB hi", mess is "a", ageken is "BOB" and msg2 is "hi"; they go to the host in the
      // order ageken, msg2, mess.
      String ageken = msg.substring(3, index);
      String msg2 = msg.substring(index + 1);
      Vector v = new Vector();
      String mess = msg.substring(2, 3);
      v.addElement(ageken);
      v.addElement(msg2);
      v.addElement(mess);
      this.host.notifyState(43, v);
    }
  }

  /**
   * Only sub-type 72 is acted on. The first body byte selects hello (4, with the whole body passed
   * on) or finish (5), and any other value is ignored.
   */
  private void handleCode(byte type, byte[] byteData) {
    if (type == 72) {
      switch (byteData[0]) {
        case 4:
          this.host.sendHello(byteData);
          break;
        case 5:
          this.host.sendFinish();
      }
    }
  }

  /**
   * Ack payloads that arrive before login are dropped.
   */
  private void handleAck(byte[] byteData) {
    if (this.host.isLoggedIn()) {
      this.host.notifyState(77, byteData);
    }
  }

  /**
   * Opcodes 82 (handleC), 74 (handleD), 72 (handleE) and 83 (handleF) end in these handlers, which
   * do nothing with the data.
   */
  private void handleC(byte[] byteData) {
  }

  private void handleD(byte[] byteData) {
  }

  private void handleE(byte[] byteData) {
  }

  private void handleF(byte[] byteData) {
  }

  /**
   * The 4-byte little-endian length covers an 8-byte index plus the content, so 8 is subtracted:
   * {32, 0, 0, 0} gives 24 content bytes. The line must contain a ':'. Its first character becomes
   * code, the rest before ':' becomes peer, and the UTF-8 decoded bytes after ':' become text. The
   * id joins index, code and peer.
   */
  private void readMessage(byte[] len) throws IOException {
    int length = (len[len.length - 1] & 255);
    for (int i = len.length - 2; i >= 0; --i) {
      length = (length << 8) + (len[i] & 255);
    }
    length -= 8;
    if (length < 0) {
      throw new IOException("CommReader:readMessage: invalid length " + length);
    }
    byte[] index = new byte[8];
    if (this.readFully(index) == -1) {
      return;
    }
    byte[] content = this.readPayload(length);
    if (content == null) {
      return;
    }
    String line = new String(content);
    // strip trailing line feeds and carriage returns
    while (length > 0 && (content[length - 1] == 10 || (content[length - 1] == 13))) {
      line = line.substring(0, line.length() - 1);
      --length;
    }
    int pos = line.indexOf(58);
    if (pos == -1) {
      return;
    }
    // Content is capped at 512 bytes before the part after ':' is copied.
    if (content.length > 512) {
      byte[] truncated = new byte[512];
      System.arraycopy(content, 0, truncated, 0, truncated.length);
      content = truncated;
    }
    ContactEntry entry = new ContactEntry();
    byte[] data = new byte[content.length - pos - 1];
    System.arraycopy(content, pos + 1, data, 0, data.length);
    StringBuffer buf = Utf8Utils.decodeUtf8(data);
    String text = new String(buf);
    entry.code = line.substring(0, 1);
    entry.peer = line.substring(1, pos);
    entry.text = text;
    String ind = new String(index);
    entry.id = String.valueOf(ind) + entry.code + entry.peer;
    // After the entry is reported, the handler mode is set to 1.
    this.host.notifyState(53, entry);
    this.host.setHandlerMode(1, false);
  }

  /**
   * Uses a 2-byte little-endian length and the same code and peer split as readMessage, taking the
   * last content byte as flags.
   */
  private void readTypingIndicator(byte[] len) throws IOException {
    int length = (len[len.length - 1] & 255);
    for (int i = len.length - 2; i >= 0; --i) {
      length = (length << 8) + (len[i] & 255);
    }
    byte[] content = new byte[length];
    if (this.readFully(content) == -1) {
      return;
    }
    String line = new String(content);
    int pos = line.indexOf(58);
    if (pos == -1) {
      return;
    }
    ContactEntry entry = new ContactEntry();
    entry.code = line.substring(0, 1);
    entry.peer = line.substring(1, pos);
    entry.flags = content[content.length - 1];
  }

  /**
   * The 4-byte little-endian length gives the URL size. A URL without ':' throws; readLoop handles
   * this as a connection failure, and the loop keeps going.
   */
  private void handleUrl(byte[] len) throws IOException {
    int length = (len[len.length - 1] & 255);
    for (int i = len.length - 2; i >= 0; --i) {
      length = (length << 8) + (len[i] & 255);
    }
    byte[] content = this.readPayload(length);
    if (content == null) {
      return;
    }
    String url = new String(content);
    int pos = url.indexOf(58);
    if (pos == -1) {
      throw new IOException("CommReader:handleUCom: No ':' at URL");
    }
    this.host.notifyState(70, url);
  }

  /**
   * The decrypted bytes become a String in the default charset before they go to the host.
   */
  private void decodeMessage(byte[] encoded) {
    String message = new String(this.decodeIncomMessage(encoded));
    this.host.notifyState(76, message);
  }

  /**
   * processBlocks receives false, the block length and a copy of everything but the last 32 bytes,
   * and that copy is returned. Any exception is logged and gives null.
   */
  private byte[] decodeIncomMessage(byte[] encoded) {
    try {
      // the last 32 bytes are not part of the encrypted block
      int len = encoded.length - 32;
      byte[] block = new byte[len];
      System.arraycopy(encoded, 0, block, 0, block.length);
      len = block.length;
      this.codec.processBlocks(false, len, block);
      return block;
    }
    catch (Exception e) {
      ErrorLog.logError("CommReader:decodeIncomMessage:",e);
      return null;
    }
  }

  /**
   * Tears down the reader. Afterwards readFully returns -1 for the null buffers, a failure in
   * readLoop returns because host is null, and running is false so the loop stops at its next
   * check. All counters are set to -1.
   */
  void clear() {
    this.flags = null;
    this.opcode = null;
    this.emptyBuf = null;
    this.sizeBuf2 = null;
    this.sizeBuf4 = null;
    this.dataBuf4 = null;
    this.payloadBuf = null;
    this.lengthBytes = null;
    this.lengthBuf = null;
    this.typeBuf = null;
    this.crcBuf = null;
    this.payloadBuf2 = null;
    this.textBuf = null;
    this.countBuf = null;
    this.lenBuf4 = null;
    this.extBuf = null;
    this.lenBuf2 = null;
    this.host = null;
    this.codec = null;
    this.byteCount = -1;
    this.endOfFileCount = -1;
    this.noDataCount = -1;
    this.totalRead = -1;
    this.running = false;
  }
}
