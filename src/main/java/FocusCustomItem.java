/*
 * A focusable list row that takes one slot in a LineLayout and passes drawing, content and key
 * handling to a FocusItemHandler. attach must run before the item is sized, painted, coloured or
 * given keys, because those calls use the handler and layout that attach sets up. A key press goes
 * through onItemKey to the handler, then the page is told it is in the foreground. UP and DOWN
 * traversal scroll the chat screen's current window, and LEFT and RIGHT switch tabs. Pointer
 * events are passed to ScrollController's static drag methods while holding a lock on the chat
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

final class FocusCustomItem extends CustomItem implements ItemSource, ItemKeyHandler {
   private FocusItemHandler view = null;
   private Font font = null;
   private Font smallFont = null;
   private TabbedForm page = null;
   private LineLayout model = null;
   /**
    * Stays -1 until attach stores the slot returned by appendItem; shiftIndex moves it when rows
    * before it are added or removed.
    */
   private int itemIndex = -1;
   private boolean highlighted = false;
   private long timestamp = 0L;

   FocusCustomItem(String label, TabbedForm page) {
      super(label);
      this.page = page;
      // The field initializer leaves font null, so this branch runs on every construction and
      // picks up the current bold and small fonts.
      if(this.font == null) {
         this.font = FringMidlet.getBoldFont();
         this.smallFont = FringMidlet.getSmallFont();
      }

   }

   /**
    * The layout is stored before appendItem runs, and the handler is created afterwards, so the
    * handler attaches to a layout that already holds this item.
    */
   public void attach(LineLayout layout) {
      this.setLayout(FringMidlet.getFocusItemLayout());
      this.model = layout;
      this.itemIndex = this.model.appendItem(this);
      this.view = new FocusItemHandler(this);
      this.view.attach(this.page, this.model, this.font, this.smallFont);
   }

   public int getMinContentHeight() {
      return FringMidlet.getRowHeight();
   }

   public int getMinContentWidth() {
      // The width comes from the layout, so this fails until attach has set model.
      return this.model.getItemWidth();
   }

   protected int getPrefContentHeight(int width) {
      return this.getMinContentHeight();
   }

   protected int getPrefContentWidth(int height) {
      return this.getMinContentWidth();
   }

   public void setColors(int background, int foreground) {
      this.view.setColors(background, foreground);
   }

   protected void paint(Graphics graphics, int width, int height) {
      // The handler does the drawing; it gets the global item width and the layout's item width as
      // well as the height.
      int offset = FringMidlet.getItemWidth();
      this.view.paintContent(graphics, offset, height, this.getMinContentWidth());
   }

   public void requestRepaint() {
      this.repaint();
   }

   public int setContent(Image icon, String title, String text, String detail, Image statusIcon, Image extraIcon, boolean selected) {
      this.view.setContent(icon, title, text, detail, statusIcon, extraIcon, selected);
      this.repaint();
      // The return value is always 0; the repaint makes the new content show at once.
      return 0;
   }

   /**
    * DOWN and UP scroll the current window through scrollRowDown and scrollRowUp. RIGHT and LEFT
    * switch tabs. Returning true keeps focus on this item.
    */
   protected boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
      if(direction == Canvas.DOWN) {
         UiManager.getInstance().getChatScreen().getCurrentScreen().scrollRowDown();
         UiManager.getInstance().getChatScreen().getCurrentScreen().repaint();
      } else if(direction == Canvas.UP) {
         UiManager.getInstance().getChatScreen().getCurrentScreen().scrollRowUp();
         UiManager.getInstance().getChatScreen().getCurrentScreen().repaint();
      } else if(direction == Canvas.RIGHT) {
         this.page.moveToTab(true);
      } else if(direction == Canvas.LEFT) {
         this.page.moveToTab(false);
      }

      return true;
   }

   protected void traverseOut() {
      this.view.onBlur();
   }

   /**
    * Keys are ignored while the page's keysIgnored flag is set.
    */
   public void keyReleased(int keyCode) {
      if(this.page.isKeysIgnored()) {
         return;
      }

      this.view.handleKey(keyCode);
   }

   protected void pointerPressed(int x, int y) {
      // Each pointer call locks the chat screen, so the drag state is not changed while other code
      // synchronized on that screen is running.
      synchronized(UiManager.getInstance().getChatScreen()) {
         ScrollController.beginDrag(x, y, this.getMinContentHeight(), this);
      }
   }

   protected void pointerDragged(int x, int y) {
      synchronized(UiManager.getInstance().getChatScreen()) {
         ScrollController.endDrag(x, y);
      }
   }

   protected void pointerReleased(int x, int y) {
      synchronized(UiManager.getInstance().getChatScreen()) {
         ScrollController.onDrag(x, y);
      }
   }

   protected void keyPressed(int keyCode) {
      try {
         // The item argument is null and the game action is -1 here, but onItemKey works out the
         // game action from the key code itself. Errors are logged with the key code rather than
         // thrown back to the platform.
         this.onItemKey(null, keyCode, -1);
         this.page.onForeground();
      } catch (Exception err) {
         ErrorLog.logError(new StringBuffer().append("FocusCustomItem:keyPressed(").append(keyCode).append("): Error:").toString(), err);
      }

   }

   /**
    * Synchronized on this item, so two key events are handled one at a time. The handler runs
    * first, then the CustomItem default for the key.
    */
   public synchronized void onItemKey(Item item, int keyCode, int gameAction) {
      if(this.page.isKeysIgnored()) {
         return;
      }

      this.view.handleCommand(this, keyCode, this.getGameAction(keyCode));
      super.keyPressed(keyCode);
   }

   public int getItemIndex() {
      return this.itemIndex;
   }

   public void shiftIndex(int delta) {
      this.itemIndex += delta;
   }

   public boolean isFocused() {
      return this.view.isActive();
   }

   public void activate() {
      RepaintScheduler.getInstance().setItem(this);
   }

   public int scrollRowUp() {
      return this.page.getCurrentScreen().scrollRowUp();
   }

   public int scrollRowDown() {
      return this.page.getCurrentScreen().scrollRowDown();
   }

   /**
    * x and y are not used. The layout's focus index is reported to the page as the current tab,
    * and then focus is refreshed.
    */
   public void setBounds(int x, int y) {
      this.page.onTabChanged(this.model.getFocusIndex());
      this.page.refreshFocus();
   }

   public void scrollToTop() {
      // Passes the current time to the repaint scheduler together with this item.
      RepaintScheduler.getInstance().updateTime(System.currentTimeMillis(), this);
   }

   public void setPosition(int width, int height) {
      this.view.setViewSize(width, height);
   }

   /**
    * Stores the highlight flag and the time, widening the int time to long, then sets the content
    * as setContent does; like setContent, it returns 0.
    */
   public int setContentTimed(Image icon, String title, String text, String detail, Image statusIcon, Image extraIcon, boolean selected, boolean highlighted, int time) {
      this.highlighted = highlighted;
      this.timestamp = time;
      return this.setContent(icon, title, text, detail, statusIcon, extraIcon, selected);
   }
}
