/*
 * Shows a form title that is either plain or scrolling. setText(true, text) triples the text,
 * wakes the worker thread launched by start, and schedules a 10-second DelayedTask, whose onTimer
 * call switches back to the plain title. While scrolling, the worker sets the title every 200 ms
 * to a 40-character window of the tripled text, moving one character per tick. The field scrolling
 * holds the opposite of its name: it is true while the plain title is shown, and that makes the
 * worker wait.
 */
import javax.microedition.lcdui.Form;

public class LabelTicker implements Observer, Runnable {

    private int tickerId = 0;
    private DelayedTask timer = null;
    private boolean scrolling = true;
    private Form form = null;
    private String plainTitle = null;
    private String unused = null;
    private int offset = 0;
    private String scrollText = null;

    public LabelTicker(Form form) {
	this.form = form;
	scrollText = TextFormatter.format("minifring", FringMidlet.getTitleFont());
	plainTitle = "minifring";
    }

    public String getName() {
	// tickerId is never changed, so the name is always "LabelTicker_0".
	return "LabelTicker_" + tickerId;
    }

    public void start() {
	(new Thread(this, getName())).start();
	form.setTitle("minifring");
    }

    public void run() {
	String scrollText = null;

	while (true) {
	    if (scrolling) {
		synchronized (this) {
		    try {
			// While the plain title is shown, the worker blocks until setText notifies it. While
			// scrolling, it loops without waiting and re-reads the text on each pass.
			wait();
		    } catch (Exception e) {
		    }
		    scrollText = this.scrollText;
		}
	    } else {
		Thread.yield();
		// A text set while scrolling replaces the one scrolling now.
		scrollText = this.scrollText;
	    }

	    try {
		Thread.sleep(200 /* ms */);
		// The offset wraps to 0 after passing half of the tripled text. For example, a
		// 40-character text gives 120 characters and a reset at offset 60. A window needs offset
		// plus 40 characters; if there are fewer, the exception is swallowed and the title and
		// offset stay as they are for that tick.
		if (offset + 1 > scrollText.length() / 2) {
		    offset = 0;
		}
		if (scrolling) {
		    form.setTitle(plainTitle);
		} else {
		    form.setTitle(visibleText(scrollText));
		}
		offset++;
	    } catch (InterruptedException ie) {
	    } catch (Exception e) {

	    }
	}

    }

    private String visibleText(String scrollText) {
	return scrollText.substring(offset, offset + 40);
    }

    private void buildText(String targetText) {
	scrollText = targetText + targetText + targetText;
    }

    public void setText(boolean scrolling, String targetText) {
	// The raw text is stored first. Only the scrolling path replaces it with the tripled text,
	// under the lock and before notifyAll.
	scrollText = targetText;
	offset = 0;

	try {

	    this.scrolling = !scrolling;

	    if (scrolling) {
		synchronized (this) {
		    if (timer != null) {
			timer.cancel();
			timer = null;
		    }
		    timer = new DelayedTask("ScrollingTimer", this);
		    timer.scheduleOnce(10 * 1000);

		    buildText(targetText);
		
		    notifyAll();
		}
	    } else {
		form.setTitle(plainTitle);
		timer.cancel();
		timer = null;
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Ten seconds after scrolling starts, this returns the form to the plain title.
     */
    public void onTimer(String timerId) {
	if (timerId.equals("ScrollingTimer")) {
	    try {  
		setText(false, null);
	    } catch (Exception exc) {}
	}
    }

}
