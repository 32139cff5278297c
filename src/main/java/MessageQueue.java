import java.util.Vector;

/**
* Simple thread safe First-In-First-Out queue implementation. This class also
* provides a facility to block on a <code>pop()</code> operation should the queue
* be empty and continue once a <code>push</code> is done.
*
*/
public class MessageQueue {

    private Vector items;
    private boolean qCleared = false;

    public MessageQueue() {
        items = new Vector();
    }

    /**
     * Appends at the tail while pop takes index 0, which gives first-in-first-out order. notifyAll
     * wakes every blocked pop.
     */
    public synchronized void push(Object item) {

        // get the queue's lock and push an item into it
        items.addElement(item);
        // tell any waiting threads to wake up.
        notifyAll();
    }

    public synchronized Object pop() throws InterruptedException {

        // if there are no items, we wait for a push() to tell us
        // we can continue since a new item is now available.
        while (items.size() == 0 && !qCleared) {
            wait();
        }
        // after clear(), a wake-up on an empty queue returns null
        Object item = null;
        // Every pop resets qCleared, so only the first pop after clear can return null.
        if(!qCleared || items.size() != 0){
            item = items.firstElement();
            items.removeElementAt(0);
        }
        qCleared = false;
        return item;
    }

    /**
     * Does not wake waiting pops; they stay blocked until the next push.
     */
    public synchronized void clear() {

        qCleared = true;
        // get the queue's lock and remove all items
        items.removeAllElements();
    }
}
