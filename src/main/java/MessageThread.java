/**
* MessageThread pairs a worker thread with a simple message queue and
* hands every queued message to handleMessage while it runs.
*/
public abstract class MessageThread extends Thread {

    private MessageQueue m_MsgQueue = null;
    private boolean m_bRunning = false;

    public MessageThread(String name) {
        super(name);
        m_bRunning = true;
        m_MsgQueue = new MessageQueue();
    }

    /**
     * Clears the run flag, waits 10 ms, then interrupts, so a thread blocked in pop wakes with
     * InterruptedException and leaves the loop.
     */
    public void stopThread() {
        m_bRunning = false;
        try {
            Thread.sleep(10);
        }
        catch (Exception e) {
        }
        interrupt();
    }

    public abstract void handleMessage(Object msg);

    public void post(Object msg) {
        m_MsgQueue.push(msg);
    }

    public void postInt(int iMsg) {
        // The int is boxed as an Integer, which is what handleMessage then receives.
        m_MsgQueue.push(new Integer(iMsg));
    }

    public void run() {
        
        Object msg = null;
        // A null from pop is skipped, and exceptions from handleMessage are swallowed so one
        // failing message does not end the loop.
        while (m_bRunning) {
            try {
                Object msgToHandle = m_MsgQueue.pop();
                if (msgToHandle != null) {
                    handleMessage(msgToHandle);
                }
            }
            catch (InterruptedException iex) {
            }
            catch (Exception ex) {
            }
        }
    }

    public void clearQueue() {
        m_MsgQueue.clear();
    }

}
