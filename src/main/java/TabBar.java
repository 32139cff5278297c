/*
 * A form item that draws the tab strip through TabBarPainter. It turns key, traversal and pointer
 * input into tab changes on the host or into row scrolling on the current chat screen. Its size
 * comes from FringMidlet, except that it shrinks to a height of 1 while the app is focused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public final class TabBar extends CustomItem implements ItemSource, LifecycleCallback {
  private TabBarPainter model;
  private boolean traversed;
  private int lastKey;
  private final TabBar2 app;

  protected TabBar(TabBar2 app) {
    super(null);
    this.app = app;
    this.model = null;
    this.traversed = false;
    this.model = new TabBarPainter(app);
  }

  protected int getMinContentHeight() {
    if (this.app.focused) {
      return 1;
    }
    return FringMidlet.getTabBarHeight();
  }

  protected int getMinContentWidth() {
    return FringMidlet.getTabBarWidth();
  }

  protected int getPrefContentHeight(int width) {
    return this.getMinContentHeight();
  }

  protected int getPrefContentWidth(int height) {
    return this.getMinContentWidth();
  }

  /**
   * The width given by the form is replaced with the tab bar width before painting.
   */
  protected void paint(Graphics g, int w, int h) {
    w = FringMidlet.getTabBarWidth();
    this.model.paint(g, w, h);
  }

  /**
   * Up and down scroll the current screen by one row; left and right move to the previous or next
   * tab. Only the first traversal claims the whole visible area and returns true. Later calls
   * return false, because this class never clears traversed.
   */
  protected boolean traverse(int dir, int vw, int vh, int[] visRect_inout) {
    if (dir == Canvas.DOWN) {
      UiManager.getInstance().getChatScreen().getCurrentScreen().scrollRowDown();
    } else if (dir == Canvas.UP) {
      UiManager.getInstance().getChatScreen().getCurrentScreen().scrollRowUp();
    } else if (dir == Canvas.RIGHT) {
      this.app.host.moveToTab(true);
    } else if (dir == Canvas.LEFT) {
      this.app.host.moveToTab(false);
    }
    if (!this.traversed) {
      this.traversed = true;
      visRect_inout[0] = 0;
      visRect_inout[1] = 0;
      visRect_inout[2] = vw;
      visRect_inout[3] = vh;
      return true;
    }
    return false;
  }

  /**
   * Calls the superclass showNotify, so this class's showNotify and its updateAverageColor do not
   * run here.
   */
  protected void traverseOut() {
    super.showNotify();
  }

  protected void keyReleased(int keyCode) {
    this.model.handleKeyReleased(keyCode);
  }

  protected void keyPressed(int keyCode) {
    System.out.println(new StringBuffer().append("TabBar.keypressed - ").append(keyCode).toString());
    this.lastKey = keyCode;
    this.model.handlePointer(keyCode, this.getGameAction(keyCode));
  }

  protected void pointerReleased(int x, int y) {
    // For current indexes 2 to 41, focus moves to the view on touch devices and to the host's
    // focus item otherwise.
    if (this.app.getCurrentIndex() >= 2 && this.app.getCurrentIndex() < 42) {
      if (FringMidlet.isTouchEnabled()) {
        FringMidlet.display.setCurrentItem(this.app.view);
      } else {
        FringMidlet.display.setCurrentItem(this.app.host.getFocusItem());
      }
    }
  }

  /**
   * Ignored when selectedCount is 1. A press left of tabsEnd goes one tab back, and one at or
   * beyond tabsWidth goes one tab forward.
   */
  protected void pointerPressed(int x, int y) {
    if (this.app.selectedCount == 1) return;
    if (x < this.model.tabsEnd) {
      this.app.host.moveToTab(false);
    } else if (x >= this.model.tabsWidth) {
      this.app.host.moveToTab(true);
    } else {
      // map the x position to the tab under the pointer
      int count = this.model.tabIndexes.length;
      // Each tab gets an equal share of spareSpace. With tabsEnd 10, spareSpace 120 and 4 tabs, x
      // = 75 gives (75 - 10) / 30 = 2, so tabIndexes[2] is chosen.
      int tabWidth = this.model.spareSpace / count;
      int page = (x - this.model.tabsEnd) / tabWidth;
      int idx = this.model.tabIndexes[page];
      // Selecting the tab that is already current does nothing.
      if (idx != this.app.currentIndex) {
        this.app.host.setActiveTab(idx, false, true);
      }
    }
  }

  public void onLeave() {
    this.invalidate();
  }

  protected void showNotify() {
    this.app.updateAverageColor();
  }

  public void onEnter() {
    this.repaint();
  }

  public void scrollToTop() {
  }

  public void activate() {
  }

  public void setPosition(int width, int height) {
  }

  public void setBounds(int width, int height) {
  }

  public int scrollRowDown() {
    return 0;
  }

    public int scrollRowUp() {
	return 0;
    }

}
