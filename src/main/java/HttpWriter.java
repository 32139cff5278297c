/*
 * Runs as the sender thread for an HttpGatewayConnection, batching the packets queued on its
 * outputQueue. Each pass locks the queue, joins every packet whose first byte is 0 into one array
 * without those token bytes, empties the queue and then calls sendData outside the lock. It then
 * waits on the queue, so producers must notify outputQueue after adding packets.
 */
import java.io.IOException;
import java.util.Enumeration;

public class HttpWriter extends Thread{
  //********************************************************************
  private final HttpGatewayConnection connection;
  //********************************************************************

  protected HttpWriter(HttpGatewayConnection connection) {
    this.connection = connection;
  }

  //**************************************************
  public void clearQueue()
  //**************************************************
  {
    // Locks the same queue that the run loop drains, so a clear cannot interleave with building a
    // batch.
    synchronized(connection.outputQueue){
      connection.outputQueue.removeAllElements();
    }
  }

  //**************************************************
  public synchronized void run()
 //**************************************************
    {
      int offset;
      byte[] partial;
      boolean sendHeader = false;
      byte[] data = null;

        // Waiting only when the queue is empty means that packets queued before the thread started
        // are sent without needing a notify.
        try
        {
          // wait for the first packet to be queued, unless one already is.
          synchronized(connection.outputQueue)
            { if (connection.outputQueue.size() == 0) connection.outputQueue.wait(); }
        }catch(Exception exc)
          {
            ErrorLog.logError("HttpWriter:run: wait run first time,", exc);
          }

          // Send all queued output data.
          while (true)
          {
            System.out.println("HTTPWriter "+ System.currentTimeMillis());
            sendHeader = false;
            offset   = 0;
            data     = null;
            try
            {
              synchronized(connection.outputQueue)
                {
                  Enumeration enm = connection.outputQueue.elements();

                  while (enm.hasMoreElements())
                  {
                    partial = (byte[])enm.nextElement();

                    // the first byte is the token; 0 marks data to send
                    if (partial[0] == 0)
                    {
                      sendHeader = true;

                      if (data == null)
                      {
                        // On the first matching packet offset is still 0, so the array is just
                        // that packet minus its token byte.
                        data = new byte[partial.length - 1 + offset];
                      }
                      else
                      {
                        // Later packets grow the array by copying: packets of 5 and 3 bytes give
                        // arrays of 4 and then 6, with offset 4 before the second copy.
                        byte[] tmp = data;
                        data = new byte[partial.length - 1 + tmp.length];
                        System.arraycopy(tmp, 0, data, 0, tmp.length);
                      }
                      // append the packet without its token byte.
                      System.arraycopy(partial, 1, data, offset, partial.length - 1);

                      offset = offset + partial.length - 1;
                    }
                }
                  // Every element is removed, so packets whose token byte is not 0 are dropped
                  // without being sent.
                  connection.outputQueue.removeAllElements();
                }
            }
            catch(Exception exc)
            {
              ErrorLog.logError("HttpWriter:run: systemArrayCopy,", exc);
            }

            try
            {
              // When the batch has no 0-token packet, data stays null and sendData gets mode 1
              // instead of 0.
              if (sendHeader)
              {
                connection.sendData(data, 0);
              }
              else
              {
                connection.sendData(data, 1);
              }
            }
            catch (IOException exc)
              {
                ErrorLog.logError("HttpWriter:run: error sending,", exc);
                // After a failed send the owner recovers the connection and the loop carries on
                // with the next batch; the failed batch is not requeued.
                HttpGatewayConnection.getOwner(connection).recoverConnection();
              }

            try
            {
              synchronized(connection.outputQueue)
              {
                  if (connection.outputQueue.size() == 0)
                      connection.outputQueue.wait();
              }
            }
            catch(Exception exc)
              {
                ErrorLog.logError("HttpWriter:run: error waiting,", exc);
              }
          }
    }
}
