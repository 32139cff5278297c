/*
 * Scrolls a label's text for a FocusItemHandler. startScroll records the full text, and if it is
 * at least as wide as the given width, it schedules a 700 ms "PreStartTimer". The timer's onTimer
 * call runs advance, which lets the worker loop proceed. While the flag running is true, run waits
 * for a notify. Otherwise, every 125 ms it cuts position characters from the front of the text it
 * last read, calls view.refreshLabel, and advances position. When the remaining text fits the
 * width, the loop waits 700 ms and returns to the full text paused.
 */
import javax.microedition.lcdui.Font;

final class TextScroller implements Observer, Runnable {

    protected static int scrollerCount = 0;
    private DelayedTask timer = null;
    private boolean running = true;
    private int id = 0;
    private Font font = null;
    private FocusItemHandler view = null;
    private int width = 0;
    private int position = 0;
    private String currentText = null;
    private String fullText = null;

    public TextScroller(FocusItemHandler view) {
        // scrollerCount is shared by all instances, so each scroller gets the next id.
        this.id = ++scrollerCount;
        this.view = view;
    }

    public void startScroll(int width, String currentText, Font font, boolean doPreScroll) {
	// setText(false, ...) sets running to true, which puts the worker into waiting before the new
	// text is stored.
	setText(false, currentText);
	try {
	    Thread.sleep(10); // wait before refresh
	} catch (final InterruptedException e) {}

	fullText = currentText;
	this.currentText = currentText;

	if (timer != null) {
	    synchronized (timer) {
		timer.cancel();
		timer = null;
	    }
	}

	if (!doPreScroll) { return; }
	
	// A text narrower than the width is shown as it is, and no timer is scheduled.
	if (font.stringWidth(currentText) < width) {
	    this.currentText = currentText;
	    return;
	}
	this.width = width;
	this.font = font;
	position = 0;

	if (timer == null) {
	    timer = new DelayedTask("PreStartTimer", this);
	    timer.scheduleOnce(700); 
	}
    }

    public void stopScroll() {
	currentText = null;
	position = 0;
	try {
	    synchronized (this) {
		setPaused(false);
		this.notifyAll();
	    }
	    Thread.sleep(10); // wait before refresh
	} catch (final InterruptedException e) {}

	fullText = null;
	currentText = null;

	if (timer != null) {
	    synchronized (timer) {
		timer.cancel();
		timer = null;
	    }
	}
    }

    public void run() {
	String currentText = null;
	while (true) {
	    if (running) {
		synchronized (this) {
		    try {
			// The text read here stays fixed until the next wait. Each tick trims it further as
			// position grows; for example, "Hello" shows "Hello", then "ello", then "llo".
			this.wait();
		    } catch (Exception e) {}
		    currentText = this.currentText;
		    notifyAll();
		}
	    } else {
		Thread.yield();
	    }
	    try { 
		Thread.sleep(125);
		// After stopScroll the text is null, so the full text is put back.
		if (this.currentText == null) {
		    this.currentText = fullText;
		} else {
		    // Once the trimmed text fits, setText(false, fullText) resets position and sets
		    // running, so the next pass shows the full text and waits.
		    if (font != null && font.stringWidth(this.currentText) <= width) {
			Thread.yield();
			Thread.sleep(700);
			setText(false, fullText);
		    } 
		    if (running) { 
			this.currentText = fullText;
		    } else {
			this.currentText = tail(currentText);
		    }
		    view.refreshLabel();
		    position++;
		}
	    } catch (InterruptedException ie) {
	    } catch (Exception e) { }
	}
    }

    private String tail(String currentText) {
	return currentText.substring(position);
    }

    public void setText(boolean pause, String currentText) {
	this.currentText = currentText;
	position = 0;

	try {
	    synchronized (this) {
		setPaused(pause);
		this.notifyAll();
	    }
	} catch (Exception ex) {}
    }

    private void setPaused(boolean paused) {
	// Pausing sets running to false, which makes run scroll instead of wait.
	running = !paused;
    }

    public void advance() {
	try {
	    setText(true, currentText);
	} catch (Exception e) {}
    }

    public String getCurrentText() {
	return currentText;
    }

    public void onTimer(String timerId) {
	if (timerId.equals("PreStartTimer")) {
	    try {  
		advance();
	    } catch (Exception exc) {
		exc.printStackTrace();
	    }
	}
    }

}
