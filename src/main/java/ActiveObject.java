/**
 * Forwards every message passed to handleMessage to the listener's handleCommand; each new
 * instance gets a name made of a fixed prefix and a static counter raised on every construction.
 */
class ActiveObject extends MessageThread
{
private static int count = 0;
private ChatClient listener = null;
public ActiveObject(ChatClient listener)
    {
    super("jpcmActiveObj_"+(++count));
    this.listener = listener;
    }
public void handleMessage(Object message)
    {
    listener.handleCommand(message);
    }
}
