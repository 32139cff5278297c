/*
 * Polls the active tab's text field in its own thread and copies changed text into the active
 * controller's title. The thread waits on this object until watch supplies a field and notifies
 * it, then checks every 300 ms while running stays true. watch(null) clears running, which ends
 * the polling and returns the thread to waiting.
 */
import javax.microedition.lcdui.TextField;

//--------------------------------------------------
public class TextFieldWatcher implements Runnable
//--------------------------------------------------
{
  private String lastText;
  private boolean running;
  private TextField field;
  private int index;
  private final TabbedForm form;

  protected TextFieldWatcher(TabbedForm frm) {
    form = frm;
    index = 0;
    running = true;
    lastText = null;
    field = null;
  }

  public String getDescription() {
    return "TextFieldEditListenr_" + index;
  }

  //****************************************************
  public void run()
  //****************************************************
  {
    while (true)
    {
      //wait until notified
      // and then start
      synchronized (this)
      {
        // Polling starts only after a notify from watch, even though the constructor sets running
        // to true.
        try { this.wait(); } catch (InterruptedException e) {}
      }
      //set running to false to stop
      while (running)
      {
        try
        {
          checkText();
          try {Thread.sleep(300);} catch (InterruptedException e){}
        }
        catch (Exception ex)
        {}
      }
    }
  }

  //****************************************************
  private synchronized void checkText()
  //****************************************************
  {
    // Synchronized with watch, so the field and lastText compared here are the pair that watch set
    // together.
    if (!lastText.equals(field.getString()))
    {
      lastText = field.getString();
      form.activeTab.controller.setTitle(lastText);
    }
  }

  //****************************************************
  public synchronized void watch(TextField field)
  //****************************************************
  {
    if (field == null) {
      running = false;
      return;
    }
    running = true;
    this.field = field;
    lastText = field.getString();
    notifyAll();
  }
}
