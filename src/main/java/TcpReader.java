/*
 * Reads bytes from a TcpHandler's input stream on its own thread into a fixed buffer and hands
 * them out one at a time through readByte. While running is set, each pass reads whatever the
 * stream returns into the free tail of the buffer. When nothing arrives it waits from 100 up to
 * 500 ms, and it halves the wait after data. Each pass ends by notifying waiters on the reader, on
 * the stream and on the config lock. readPos and writePos are shared with readByte under the
 * reader's lock. After a read failure, readByte throws for as long as lastError stays set.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

class TcpReader extends Thread
{
private byte[] buffer = null;
private int readPos = 0;
private int writePos = 0;
private boolean running = false;
private IOException lastError = null;
final private TcpHandler connection;
protected TcpReader(TcpHandler parent)
    {
    this.connection = parent;
    buffer = new byte[5998];
    readPos = 0;
    writePos = 0;
    running = false;
    lastError = null;
    setPriority(Thread.MAX_PRIORITY);
    }
/**
 * Call this only once per instance, because Thread.start throws on a second call.
 */
protected void startReading()
    {
    this.running = true;
    this.start();
    }
/**
 * This only clears the flag; the loop ends at its next check, which may come after a read that is
 * still blocking.
 */
protected void stopReading()
    {
    this.running = false;
    }
public void run()
    {
    int maxSleepTime = 500;
    int minSleepTime = 100;
    int aByte = -1;
    int sleepTime = 100;
    while (running)
        {
        try
            {
            if (connection.isConnected() && lastError == null)
                {
                aByte = -1;
                // When every buffered byte has been consumed, both positions go back to 0 so the
                // next read can use the whole buffer.
                if (readPos == writePos)
                    resetBuffer();
                // Locks are taken in the order stream, then reader. readByte takes only the reader
                // lock, which the pauses below release by waiting on it.
                synchronized (connection.inStream)
                    {
                    synchronized (this)
                        {
                        // The read fills the space after writePos while both locks are held, so
                        // readByte waits until the read returns.
                        int numRead = connection.inStream.read(buffer, writePos, (buffer.length-writePos));
                        // Results of -1 and 0 both wait on the reader's lock, which lets readByte
                        // run meanwhile, and then double sleepTime up to the cap: 100, 200, 400,
                        // 500.
                        switch (numRead)
                            {
                            case -1:
                                try
                                    {
                                    this.wait(sleepTime);
                                    }
                                catch(InterruptedException ie)
                                    {
                                    ErrorLog.logError("TcpHandler:Reader:run: -1, sleep interrupted", ie);
                                    }
                                sleepTime = (sleepTime * 2 > maxSleepTime) ? maxSleepTime : sleepTime * 2;
                                break;
                            case 0:
                                try
                                    {
                                    this.wait(sleepTime);
                                    }
                                catch(InterruptedException ie)
                                    {
                                    ErrorLog.logError("TcpHandler:Reader:run: 0 sleep interrupted,", ie);
                                    }
                                sleepTime = (sleepTime * 2 > maxSleepTime) ? maxSleepTime : sleepTime * 2;
                                break;
                            default:
                                if (numRead > 0) // this is the normal case
                                    {
                                    // After data the wait is halved toward 100 ms, for example
                                    // from 400 to 200. When fewer than 65 free bytes remain, the
                                    // unread bytes are moved to the front.
                                    sleepTime = (sleepTime / 2 < minSleepTime) ? minSleepTime : sleepTime / 2;
                                    writePos += numRead;
                                    if (writePos+64 >= buffer.length)
                                        compactBuffer();
                                    }
                                else
                                    {
                                    try
                                        {
                                        this.wait(100);
                                        }
                                    catch(InterruptedException ie)
                                        {
                                        ErrorLog.logError("TcpHandler:Reader:run: -- sleep interrupted,", ie);
                                        }
                                    }
                            }
                        this.notifyAll();
                        }
                    // only notify the client that we have data to read
                    // if reading was successful
                    connection.inStream.notifyAll();
                    }
                }
            }
        catch(InterruptedIOException iioe2)
            {
            // An interrupted read ends the loop at once, and the buffer is then dropped.
            break;
            }
        catch(IOException ioe)
            {
            ErrorLog.logError("TcpHandler:Reader:run: read failed,", ioe);
            // The stored error makes later passes skip reading and makes readByte throw.
            lastError = ioe;
            continue;
            }
        // Every pass that ends without an exception also wakes waiters on the handler config's
        // lock, when that lock exists.
        if (TcpHandler.getConfig(this.connection).lock != null)
            {
            synchronized(TcpHandler.getConfig(this.connection).lock)
                {
                TcpHandler.getConfig(this.connection).lock.notifyAll();
                }
            }
        }
    buffer = null;
    lastError = null;
    }
private synchronized void compactBuffer()
    {
    // If nothing has been consumed yet there is no room to gain, so only a message is printed and
    // the buffer stays full.
    if (readPos <= 0)
        {
        System.out.println("TcpHandler:Reader:bufferFull: buffer is full!");
        return;
        }
    int newPos = 0;
    // This moves the unread bytes to the front. For example, readPos 100 and writePos 5950 copy
    // 5850 bytes and leave writePos at 5850 and readPos at 0.
    for (newPos = 0; newPos < buffer.length && readPos < writePos; newPos++)
        {
        buffer[newPos] = buffer[readPos];
        readPos++;
        }
    writePos = newPos;
    readPos = 0;
    }
private synchronized void resetBuffer()
    {
    writePos = 0;
    readPos = 0;
    }
protected synchronized int readByte() throws IOException
    {
    // A stored read error is reported on every call until run clears it on exit.
    if (lastError != null)
        throw new IOException("TcpHandler:Reader:read: Error reading: "+lastError+","+lastError.getMessage());
    int aByte = -1;
    // A result of -1 means no buffered data yet, not the end of the stream.
    if (readPos >= writePos)
        {
        // re-check under the lock before reporting that no data is available
        synchronized(this)
            {
            if (readPos >= writePos)
                return aByte;
            }
        }
    // Masking gives 0 to 255, so a data byte can never be mistaken for the -1 no-data result.
    aByte = buffer[readPos] & 0xff;
    readPos++;
    return aByte;
    }
}
