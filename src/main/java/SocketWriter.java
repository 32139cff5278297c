/**
 * Paces ToneData messages to the AudioPlayer. The thread starts in the constructor and ends after
 * an end marker.
 */
class SocketWriter extends MessageThread
{
	private static int sStatNo = 0;
	private byte[] pending = null;
	byte[] spareBuffer = new byte[0];
	byte[] idleBuffer = new byte[0];  //idle byte stream
	private AudioPlayer connection;

	/**
	 * Pacing period: each message waits for its slot, 620 ms after the previous one.
	 */
	private long intervalMs = 620;
	private long nextSendTime;

	public SocketWriter(AudioPlayer conn)
	{
		// Each writer gets a numbered thread name from a shared counter.
		super("SocketWriter_" + (++sStatNo));
		connection = conn;
		start();
	}

    static Object pauseLock;
    private static boolean paused = false;

    public static boolean setPaused(boolean pause) {
        // Returns whether the flag actually changed.
        boolean result = (paused != pause);
        paused = pause;
        return result;
    }

    public static boolean isPaused() {
        return paused;
    }


	void writeBuffer(byte[] buffer, int offset, int bufferLength) {
        boolean flush = false;
		// Bytes left over from the last call go in front of the new data: 40 pending plus 200 new
		// gives one 240-byte buffer starting at offset 0.
		if ( pending != null && pending.length > 0 )
		{
			byte[] tmpBuffer = new byte[ bufferLength - offset + pending.length ];
			try {
				System.arraycopy(pending, 0, tmpBuffer, 0, pending.length);
				System.arraycopy(buffer, offset, tmpBuffer, pending.length, bufferLength - offset);
				buffer = tmpBuffer;
				offset = 0;
				bufferLength = buffer.length;
				pending = null;
			} catch ( Exception e ) { }
		}

        // Flush buffer if at end of tone
        if ((buffer.length == ToneData.endMarker.length)
            && (buffer[0] == ToneData.endMarker[0])
            && (buffer[1] == ToneData.endMarker[1]))
        {
			// An end marker flushes the player and resets pacing, so the next message waits half
			// an interval.
			connection.flush();
			nextSendTime=0;
        }
		else if ((buffer.length == ToneData.startToneMarker.length)
			&& (buffer[0] == ToneData.startToneMarker[0])
			&& (buffer[1] == ToneData.startToneMarker[1]))
		{
			// A start-tone marker is replaced by the idle stream.
			buffer = idleBuffer;
			offset = 0;
			bufferLength = idleBuffer.length;
		}
		else if ( !connection.isConnected() && (buffer.length == ToneData.endToneMarker.length)
			&& (buffer[0] == ToneData.endToneMarker[0])
			&& (buffer[1] == ToneData.endToneMarker[1]))
		{
			// While disconnected, an end-tone marker is replaced by the idle stream, and a flush
			// follows the write.
			buffer = idleBuffer;
			offset = 0;
			bufferLength = idleBuffer.length;
			flush = true;
		}


        int charsWrote = 0;

        if (FringMidlet.debugEnabled) {
            // In debug mode, an unpaused writer waits on pauseLock for a notify and then marks
            // itself paused.
            synchronized(pauseLock)
            {
                if (!paused)
                {
                    try
                    {
                        pauseLock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    paused = true;
                }
            }
        }
        try
        {
            int position = offset;
            // Walk the buffer in 32-byte chunks, writing at least 256 bytes at a time
            while (bufferLength > position)
            {
                // Full 32-byte chunks are counted until the next one would reach 256 bytes: with
                // offset 0, at position 224 the first 224 bytes are written.
                if (position + 32 < bufferLength)
                {
                    position += 32;
                    try
                    {
                        if (buffer[position - 32] != 0x3c)
                            for (int i = 0; i < buffer.length; i++)
                            {
                            }
                    }
                    catch (Exception e)
                    {}
                    if (position - offset + 32 >= 256)
                    {
                        connection.writeData(buffer, offset, position - offset);
                        offset = position;
                    }
                    continue;
                }
                // A tail of exactly 32 bytes is taken in. A shorter tail leaves position
                // unchanged, so those bytes are not sent in this pass.
                if (position + 32 == bufferLength)
                {
                    position += 32;
                }
                if (position - offset > 0)
                {
                    // Only the chunk starting at position - 32 is checked; the span before it is sent.
                    if (buffer[position - 32] != 0x3c)
                    {
                        // last chunk does not start with '<': skip it
                        if (position - 32 > offset)
                            connection.writeData(buffer, offset, position - 32 - offset);
                        offset = position;
                    }
                    else
                    {
                        // A final chunk starting with 0x3c is written together with everything
                        // before it.
                        charsWrote = position - offset;
                        connection.writeData(buffer, offset, charsWrote);
                        offset = position;
                    }
                }
                break;
            }

            // If there are any remaining bytes, save them off for when there is more to come.
            if ((bufferLength - offset > 0) && (bufferLength > 32))
            {
                pending = new byte[ bufferLength - offset ];
                if (buffer[position] != 0x3c) { }
                try {
                    System.arraycopy(buffer, offset, pending, 0, pending.length);
                } catch (Exception ex)
                {
                }
            }

            if (flush)
            {
                connection.flush();
            }
        }
        catch (Exception e)
        {
        }

	}

	/*
		Stream Control
			- Paces messages at a fixed interval
	*/
	public void handleMessage(Object msg) {

        try
        {
			// After a reset to 0, the writer waits half an interval (310 ms) and starts the
			// schedule from now. Otherwise the next slot is one interval later, and a slot already
			// passed sends at once without sleeping.
			if ( nextSendTime == 0 )
			{
				Thread.sleep( intervalMs / 2 );
				nextSendTime = System.currentTimeMillis();
			}
			else
			{
				nextSendTime += intervalMs;
				long now = System.currentTimeMillis();
				if ( (nextSendTime - now) > 0 )
				{
					Thread.sleep( nextSendTime - now );
				}
			}
        }
        catch (InterruptedException ex)
        {
        }

		ToneData data = (ToneData) msg;

		// frequency and duration are passed to writeBuffer as the offset and length.
		writeBuffer(data.data, data.frequency, data.duration);
		// An end marker ends the recording, and this writer with it.
		String marker = new String(data.data);
		if (marker.equals(new String(ToneData.endMarker)) || marker.equals(new String(ToneData.endToneMarker))) {
			stopThread();
		}
	}
}
