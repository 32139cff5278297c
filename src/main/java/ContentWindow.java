/*
 * Base for a screen shown inside a tabbed container. Subclasses supply the size, colours, index
 * and item layout, and this class drives the shared container through redraws, focus scrolling and
 * item commands. A redraw resizes, resets, lays out and flushes the container's lines in that
 * order, and runs only when this window is the current screen. Scrolling moves focus one step at a
 * time until the target line is reached or a step makes no progress. The private canvas is used
 * only to map key codes to game actions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public abstract class ContentWindow implements ItemCommandListener {

    private TabbedForm tabContainer = null;

    private Canvas canvas = null;
    private Font font = null;


    public ContentWindow(TabbedForm tabs) {
        tabContainer = tabs;
        canvas = new SizeAwareCanvas(); 
        font = FringMidlet.getNormalFont();
    }

    public abstract int getContentHeight();

    public abstract int getContentWidth();

    public abstract int getBackgroundColor();

    public abstract int getForegroundColor();

    public abstract void setIndex(int abs);

    public abstract int getIndex();

    public abstract void onActivate(TitledForm form);

    protected abstract  int layoutItem(LineLayout layout, int tabX, int tabY);


    public abstract int scrollRowDown();

    public abstract int scrollRowUp();

    public void onHighlight(int index)
    {

    }

    protected final synchronized void repaint() {
        try {
            // If its not the current screen dont bother
            if (!tabContainer.isCurrentScreen(this))
                return;
            tabContainer.resizeLines(this);
            tabContainer.resetLines();
            tabContainer.layoutScreen(this, getContentWidth(), getContentHeight());
            tabContainer.flushLines();
        } catch (Exception e) {
            ErrorLog.logError("ContentWindow:repaint: Error,", e);
        }
    }

    public final int getLineCount() {
        // Counts whole lines only: a 100-pixel content height with a 16-pixel font gives 6, and
        // the 4-pixel rest is dropped.
        return getContentHeight() / FringMidlet.getNormalFontHeight();
    }

    public int getFocusRow() {
        return tabContainer.getFocusLine();
    }

    public void scrollTo(int index) {
        // Stops once moveFocus reports no progress, so an unreachable index ends the loop.
        boolean progress = true;
        while (getFocusRow() != index && progress) {
            progress = scrollStep(getFocusRow() < index);
        }
    }

    public void scrollToStart() {
        while (tabContainer.getFocusLine() > 0)
            scrollStep(false);
    }


    public boolean scrollStep(boolean down) {
        return tabContainer.moveFocus(down);
    }


    void moveTab(int tabs, int min) {
        try {
            int displayLines = 0;
            // When this window has more lines than the container's layout, the target is offset by
            // the screen index that resizeLines returns. Otherwise focus moves to min first and
            // the lines are resized afterwards.
            if (getLineCount() > tabContainer.getLayoutLineCount()) {
                /* Scroll relative to this screen's index */
                int screenIndex = 0;
                synchronized (this) {
                    screenIndex = tabContainer.resizeLines(this);
                }
                scrollTo(min + screenIndex);
            } else {
                scrollTo(min);
                synchronized (this) {
                    tabContainer.resizeLines(this);
                }
            }
        } catch (Exception e) {
            ErrorLog.logError("ContentWindow:moveTab: error,", e);
        }
    }


    /**
     * Errors from the container's handler are logged and swallowed, so a failing command never
     * propagates to the item.
     */
    public void commandAction(Command command, Item item) {
        try {
            tabContainer.onItemCommand(command, item, this);
        } catch (Exception e) {
            ErrorLog.logError("ContentWindow:commandAction: error exectuting command action,", e);
        }
    }

    public void setTitle(String s)
    {
        
    }

    public int mapGameAction(int keyCode)
    {
        return canvas.getGameAction(keyCode);

    }
}
