/*
 * Shows one contact's text as a scrollable column of wrapped lines under a title label. Text
 * enters through loadContent, setPage or addItem; it is wrapped to the screen width with the small
 * font and appended to items. layoutItem then emits the label and the rows from firstRow onward
 * that fit into visibleRows. Scrolling moves firstRow and repaints, and textEdit holds a title
 * string for other code to read and clear.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class SingleItemTextFieldMediaWindow extends AbstractListWindow {
  private UiManager appContext;
  private boolean pendingRefresh = false;
  /**
   * Holds the wrapped display lines, not the original strings.
   */
  private Vector items;
  private int visibleRows;
  private Font textFont;
  /**
   * Index of the first item row shown.
   */
  private int firstRow = 0;
  private int rowHeight;
  private int contentWidth;
  private String textEdit = null;
  ContactEntry2 currentItem;
  private String label;
  public boolean dirty = false;

  public SingleItemTextFieldMediaWindow() {
    super(UiManager.getInstance().getChatScreen());
    System.out.println("SingleItemTextFieldMediaWindow:SingleItemTextFieldMediaWindow 1111111111111111111111");
    this.appContext = UiManager.getInstance();
    this.items = new Vector();
    // Margin plus 4; getContentHeight subtracts this value from the screen content height.
    this.contentWidth = FringMidlet.getMargin() + 4;
  }

  void clearItems() {
    if (this.items != null) {
      this.items.removeAllElements();
    }
  }

  /**
   * Only frame type 1 adds text. Any exception is ignored, and item.index is then left unset.
   */
  public void loadContent(FrameParser frame, String siteUrl) {
    this.prepareMetrics();
    try {
      ContactEntry2 item = this.appContext.getChatScreen().getContactList().findContact(siteUrl);
      this.currentItem = item;
      switch (frame.type) {
        case 1: {
          this.addItem(((EncodedString)((ServiceTable)frame.codec).header.body).value, true);
        }
      }
      item.index = 1;
    }
    catch (Exception e) {
    }
  }

  /**
   * Must run before lines are added, because addItem wraps with textFont and textFont is assigned
   * only here. visibleRows is the whole number of rows that fit the content height, e.g. 180 / 20
   * = 9.
   */
  private void prepareMetrics() {
    if (this.textFont == null) {
      this.textFont = FringMidlet.getSmallFont();
    }
    this.rowHeight = FringMidlet.getRowHeight();
    this.visibleRows = this.getContentHeight() / this.rowHeight;
  }

  /**
   * Replaces all lines; a failure on one element stops the rest and is ignored.
   */
  private void addItems(Vector elements) {
    this.clearItems();
    try {
      Enumeration elemEnum = elements.elements();
      while (elemEnum.hasMoreElements()) {
        String item = (String)elemEnum.nextElement();
        this.addItem(item, true);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * The label is fitted to the width before the metrics are prepared and the lines loaded.
   */
  public void setPage(ContactEntry2 item) {
    Vector vec = item.lines;
    this.currentItem = item;
    this.label = TextFormatter.fitToWidth(this.currentItem.displayName, this.getContentWidth());
    this.prepareMetrics();
    this.addItems(vec);
  }

  public int getBackgroundColor() {
    try {
      return this.appContext.getBackgroundColor();
    }
    catch (Exception e) {
      return 0;
    }
  }

  public int getForegroundColor() {
    try {
      return this.appContext.getForegroundColor();
    }
    catch (Exception e) {
      return 0;
    }
  }

  public ContentWindow asScreen() {
    return this;
  }

  public int getLastIndex() {
    return 0;
  }

  public int getContentHeight() {
    return FringMidlet.getContentHeight() - this.contentWidth;
  }

  public int getContentWidth() {
    return FringMidlet.getScreenWidth();
  }

  public Vector getLabels() {
    return this.items;
  }

  /**
   * Each call appends the wrapped lines and repaints; addWordwise has no effect on the result.
   */
  public void addItem(String item, boolean addWordwise) {
    TextFormatter.appendLines(TextFormatter.wrapText(item, null, this.getContentWidth(), null, this.textFont), this.items, false);
    this.refreshLayout();
    if (!addWordwise) return;
  }

  public void refreshLayout() {
    this.repaint();
  }

  /**
   * Ignores the y and index it is given. It adds the label, then the rows from firstRow up to the
   * smaller of firstRow + visibleRows and the item count, and returns the height used. With
   * rowHeight 20, visibleRows 5, 12 items and firstRow 3, rows 3 to 7 are added and 120 is
   * returned. Any exception gives 0.
   */
  public int layoutItem(LineLayout layout, int y, int index) {
    try {
      String word;
      y = 0;
      int endRow = this.firstRow + this.visibleRows;
      if (endRow > this.items.size()) {
        endRow = this.items.size();
      }
      layout.addTextLine(null, null, this.label, this.label, false, false, 0);
      y = this.rowHeight;
      int row = this.firstRow;
      while (row < endRow) {
        String leftcol = null;
        word = (String)this.items.elementAt(row);
        layout.addTextLine(null, leftcol, word, word, false, false, 0);
        ++row;
        y += this.rowHeight;
      }
      return y;
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * Stops once the last row is on screen; with 12 items and 5 visible rows, firstRow tops out at
   * 7.
   */
  public void scrollDown() {
    if (this.firstRow + this.visibleRows >= this.items.size()) {
      return;
    }
    ++this.firstRow;
    this.repaint();
  }

  public void scrollUp() {
    if (this.firstRow == 0) {
      return;
    }
    --this.firstRow;
    this.repaint();
  }

  public void setPendingRefresh(boolean refresh) {
    this.pendingRefresh = refresh;
  }

  /**
   * Only keyCode -1 with UP and keyCode -2 with DOWN scroll. Left, right, keyCodes -3, -4 and -11,
   * and keys with no game action are ignored; any other key sets pendingRefresh.
   */
  public void onHighlight(int keyCode) {
    int action = this.mapGameAction(keyCode);
    if (keyCode == -1 && action == Canvas.UP) {
      this.scrollUp();
      return;
    }
    if (keyCode == -2 && action == Canvas.DOWN) {
      this.scrollDown();
      return;
    }
    if (keyCode == -3 || action == Canvas.LEFT || keyCode == -4 || action == Canvas.RIGHT || keyCode == -11 || action == 0) return;
    this.setPendingRefresh(true);
  }

  public void setTitle(String title) {
    // An empty title is ignored and the previous one is kept.
    if (!"".equals(title)) {
      this.textEdit = title;
    }
  }

  public String getTextEdit() {
    System.out.println(new StringBuffer().append("SingleItemTextFieldMediaWindow:getTextEdit iTextEdit=").append(this.textEdit).toString());
    return this.textEdit;
  }

  public void clearTextEdit() {
    System.out.println("SingleItemTextFieldMediaWindow:clearTextEdit");
    this.textEdit = null;
  }

  public void clearCommands() {
  }

  public int getIndex() {
    return 0;
  }

  public void setIndex(int p) {
  }

  public void onActivate(TitledForm form) {
  }

  /**
   * Moves firstRow by one without the range checks or the repaint of scrollDown and scrollUp; both
   * methods always return 0.
   */
  public int scrollRowDown() {
    ++this.firstRow;
    return 0;
  }

  public int scrollRowUp() {
    --this.firstRow;
    return 0;
  }
}
