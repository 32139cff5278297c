/*
 * Shows a scrolling list under a one-line heading, filled either from a parsed frame by
 * loadContent or from a contact entry's lines by setPage. Each row is kept twice at the same
 * index: rows holds the text cut to fit the width, and labels holds the full text. topIndex and
 * bottomIndex bound the inclusive slice that layoutItem draws. moveSelection and the scroll
 * methods keep that slice in step with the focus row, whose visible slots are numbered from 1.
 * When the selection moves, addCommands swaps the chat screen's commands for the menu group of the
 * selected row.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ListMediaWindow extends AbstractListWindow {
   protected final UiManager context = FringMidlet.getUiManager();
   private CommandListener commandListener = null;
   private Vector rows = null;
   private Vector labels = null;
   private Font textFont;
   Vector commands = new Vector();
   protected ContactEntry2 currentPage = null;
   private ContactEntry2 page = null;
   protected String title = null;
   protected long sessionId = -1L;
   protected int selectedRow = -1;
   protected RecordStore recordStore = null;
   private String pageText = null;
   private int visibleCount = 0;
   private Font boldFont = null;
   private int topIndex = 0;
   private int bottomIndex = 1;
   private int rowHeight = -1;

   public ListMediaWindow(CommandListener commandListener) {
      super(FringMidlet.getUiManager().getChatScreen());
      this.commandListener = commandListener;
      this.rows = new Vector();
      this.labels = new Vector();
      this.boldFont = FringMidlet.getBoldFont();
      if(this.textFont == null) {
         this.textFont = FringMidlet.getSmallFont();
      }

      this.rowHeight = FringMidlet.getRowHeight();
      // One row is held back for the heading that layoutItem draws first; for example, a 200-pixel
      // area with 20-pixel rows gives 200/20 - 1 = 9 rows.
      this.visibleCount = this.getContentHeight() / this.rowHeight - 1;
   }

   public Vector getLabels() {
      return this.labels;
   }

   public int getContentHeight() {
      return FringMidlet.getContentHeight();
   }

   public int getContentWidth() {
      return FringMidlet.getContentWidth();
   }

   /**
    * Moves the selection one row, either shifting the visible window or moving focus within it.
    * Moving down, a focus on the last visible slot shifts the window; for example, with 9 visible
    * of 20 rows, top 0 and slot 9, topIndex becomes 1 and bottomIndex becomes 9. Moving up from
    * slot 1 with rows above the window shifts the window up and leaves focus on slot 1.
    */
   private void moveSelection(boolean down) {
      if(down) {
         // The lowest slot that can hold a row: the smaller of visibleCount and the row count,
         // minus one.
         int lastVisible = this.visibleCount - 1 > this.rows.size() - 1?this.rows.size() - 1:this.visibleCount - 1;
         // The absolute index of the selected row is topIndex plus the slot minus one; only when
         // it is not already the last row can the selection move down without wrapping.
         if(this.topIndex + (this.getFocusRow() - 1) != this.rows.size() - 1 && !this.rows.isEmpty()) {
            if(this.getFocusRow() - 1 == lastVisible) {
               ++this.topIndex;
               // bottomIndex stays visibleCount - 1 rows below topIndex while the window still
               // fits, and otherwise stops at the last row.
               this.bottomIndex = this.topIndex + this.visibleCount < this.rows.size()?this.topIndex + this.visibleCount - 1:this.rows.size() - 1;
            } else {
               this.scrollStep(true);
            }
         } else {
            // wrap around to the first row
            this.topIndex = 0;
            this.bottomIndex = this.topIndex + this.visibleCount < this.rows.size()?this.topIndex + this.visibleCount - 1:this.rows.size() - 1;
            this.scrollTo(1);
         }
      } else if(this.getFocusRow() == 1 && this.topIndex == 0 && !this.rows.isEmpty()) {
         // wrap around to the last row
         this.topIndex = this.visibleCount < this.rows.size()?this.rows.size() - this.visibleCount:0;
         this.bottomIndex = this.rows.size() - 1;
         // Focus goes to the last visible slot, which is visibleCount, or the row count when the
         // list is shorter.
         this.scrollTo(this.visibleCount < this.rows.size()?this.visibleCount:this.rows.size());
      } else if(this.getFocusRow() > 1) {
         this.scrollStep(false);
      } else {
         --this.topIndex;
         --this.bottomIndex;
      }

   }

   /**
    * Adds the heading line, then one line per visible row with the shortened text and the full
    * label. If the window bounds pass the end of the vectors, the index exception ends the loop
    * and the height so far is returned. The height is rowHeight times the number of lines added,
    * counting the heading.
    */
   public int layoutItem(LineLayout layout, int x, int y) {
      int height = 0;

      try {
         height += this.rowHeight;
         layout.addTextLine(null, null, this.pageText, this.pageText, false, false, 0);

         for(int index = this.topIndex; index <= this.bottomIndex; ++index) {
            IconEntry row = (IconEntry)this.rows.elementAt(index);
            IconEntry label = (IconEntry)this.labels.elementAt(index);
            layout.addTextLine(row.icon, null, row.name, label.name, true, false, 0);
            height += this.rowHeight;
         }
      } catch (IndexOutOfBoundsException ignored) {
      }

      return height;
   }

   public void onHighlight(int keyCode) {
      int action = this.mapGameAction(keyCode);
      // Holds only when the list has exactly one row and focus is on it; focus is then set to slot
      // 1 again before the key is handled.
      if(this.getFocusRow() == this.rows.size() && this.getFocusRow() - 1 == 0) {
         this.scrollTo(1);
      }

      switch(action) {
      case Canvas.UP:
      case Canvas.DOWN:
         this.moveSelection(action == Canvas.DOWN);
         // Converts the slot to an absolute row index; for example, topIndex 3 and slot 2 give row
         // 4.
         this.addCommands(this.getFocusRow() - 1 + this.topIndex);
         break;
      default:
         break;
      }

      this.repaint();
   }

   /**
    * Returns the highlighted background colour, or 0 if the lookup throws.
    */
   public int getBackgroundColor() {
      try {
         return this.context.getHighlightedBackgroundColor();
      } catch (Exception err) {
         System.out.println("ListItemMediaWindow:getBackGroundColor ERROR " + err + ", " + err.getMessage());
         err.printStackTrace();
         return 0;
      }
   }

   /**
    * Returns the highlighted foreground colour, or 0 if the lookup throws.
    */
   public int getForegroundColor() {
      try {
         return this.context.getHighlightedForegroundColor();
      } catch (Exception err) {
         System.out.println("ListItemMediaWindow:getForeGroundColor ERROR " + err + ", " + err.getMessage());
         err.printStackTrace();
         return 0;
      }
   }

   /**
    * Both vectors are rebuilt from the frame. Type 2 frames give rows with text only, type 3
    * frames give rows with icons, and any other type leaves the list empty. Entries are read from
    * last to first, and addRow inserts at the front, so the final order matches the frame's order.
    * Any failure is printed, and the list may then be left partly filled.
    */
   public void loadContent(FrameParser frame, String text) {
      try {
         ContactEntry2 target = this.context.getChatScreen().getContactList().findContact(text);
         this.rows.removeAllElements();
         this.labels.removeAllElements();
         this.rows = new Vector();
         this.labels = new Vector();
         switch(frame.type) {
         case 2: {
            ItemList list = (ItemList)frame.codec;

            for(int index = list.items.size(); index > 0; --index) {
               ServiceTable item = (ServiceTable)list.items.elementAt(index - 1);
               String label = ((EncodedString)item.header.body).value;
               this.addRow(label, null);
            }
            break;
         }
         case 3: {
            Object label = null;
            ItemList2 list = (ItemList2)frame.codec;

            for(int index = list.items.size(); index > 0; --index) {
               ItemParser entry = (ItemParser)list.items.elementAt(index - 1);
               String imageData = ((TypedString)entry.key.body).text;
               // The entry's key string carries encoded image data; its bytes are decoded by
               // Image.createImage and the result is scaled to icon size.
               Image icon = ImageResources.scaleIcon(Image.createImage(imageData.getBytes(), 0, imageData.getBytes().length));
               String name = ((EncodedString)entry.value.body).value;
               this.addRow(name, icon);
            }
            break;
         }
         default:
            break;
         }

         target.index = 2;
         this.resetScroll();
      } catch (Exception err) {
         System.out.println("ListItemMediaWindow:init: ERROR: " + err + ", " + err.getMessage());
         err.printStackTrace();
      }
   }

   /**
    * addRow inserts at the front, so rows appear in reverse order of page.lines. Slot 1 is selected
    * afterwards.
    */
   public void setPage(ContactEntry2 page) {
      this.clearRows();
      Vector children = page.lines;
      int focusIndex = page.sortIndex;
      this.page = page;
      // The heading is the page's display name, cut to fit the content width.
      this.pageText = TextFormatter.fitToWidth(this.page.displayName, this.getContentWidth());

      Enumeration iterator = children.elements();
      while(iterator.hasMoreElements()) {
         IconEntry child = (IconEntry)iterator.nextElement();
         this.addRow(child.name, child.icon);
      }

      // After the rows are loaded the window starts at the top, with focus on the first visible
      // slot.
      this.resetScroll();
      this.scrollTo(1);
   }

   private void resetScroll() {
      this.topIndex = 0;
      // With 4 rows and 9 visible, bottomIndex becomes 3; with no rows it becomes -1, so
      // layoutItem draws only the heading.
      this.bottomIndex = this.topIndex + this.visibleCount < this.rows.size()?this.topIndex + this.visibleCount - 1:this.rows.size() - 1;
   }

   /**
    * Removes every command this window added from the chat screen and forgets it, so the next
    * addCommands starts from an empty set; errors are ignored.
    */
   public void clearCommands() {
      try {
         Enumeration iterator = this.commands.elements();

         while(iterator.hasMoreElements()) {
            Command command = (Command)iterator.nextElement();
            this.context.getChatScreen().removeCommand(command);
         }

         if(this.commands.size() > 0) {
            this.commands.removeAllElements();
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * index is an absolute row index. The old commands are cleared first, so only the selected
    * row's group is ever shown. When no page is set, the getGroup call throws and the catch leaves
    * the screen with no row commands.
    */
   public void addCommands(int index) {
      try {
         this.clearCommands();
         if(this.page == null) {
         }

         Vector menuItems = this.page.items.getGroup(index);
         if(menuItems != null) {
            Enumeration iterator = menuItems.elements();

            while(iterator.hasMoreElements()) {
               Command command = ((MenuItem)iterator.nextElement()).command;
               // placeholder commands are never shown
               if(command.getLabel().compareTo("DummyCommandName") != 0) {
                  this.context.getChatScreen().addCommand(command);
                  this.commands.addElement(command);
               }
            }
         }
      } catch (Exception ignored) {
      }
   }

   public int getLastIndex() {
      // The slot minus one, taken within the visible window rather than as an absolute row index.
      return this.getFocusRow() - 1;
   }

   /**
    * rows gets the shortened text and labels gets the full text, each with the same icon. Both are
    * inserted at index 0, so a row added later appears above the ones added before it.
    */
   public void addRow(String text, Image icon) {
      String source = text;
      IconEntry row = new IconEntry(this);
      IconEntry label = new IconEntry(this);
      int indent = FringMidlet.getMargin();
      int width = this.getContentWidth();
      int start = 0;
      int end = source.length();
      String shortened = null;

      try {
         // cut the text back to the last word that still fits into the row
         while(true) {
            String part = source.substring(start, end);
            if(this.textFont.stringWidth(part) + indent <= width) {
               break;
            }

            // Looks for the last space in the current piece; a space past position 1 cuts the
            // piece back to that word, and otherwise one char is dropped. For example, a too-wide
            // "hello world" is tried again as "hello".
            int space = part.lastIndexOf(32, end - start);
            if(space > 1) {
               end = start + space;
               continue;
            }

            --end;
         }

         // If the cutting throws, shortened stays null and so does the visible text of the row.
         shortened = source.substring(start, end);
      } catch (Exception ignored) {
      }

      row.name = shortened;
      row.icon = icon;
      label.name = text;
      label.icon = icon;
      this.rows.insertElementAt(row, 0);
      this.labels.insertElementAt(label, 0);
   }

   void clearRows() {
      if(this.rows != null) {
         this.rows.removeAllElements();
         this.labels.removeAllElements();
      }

   }

   public ContentWindow asScreen() {
      return this;
   }

   public void setIndex(int index) {
   }

   public int getIndex() {
      return 0;
   }

   public void onActivate(TitledForm form) {
   }

   /**
    * Both bounds move together with no range check; the caller must keep them inside the row
    * count, and the return value is always 0.
    */
   public int scrollRowDown() {
      ++this.topIndex;
      ++this.bottomIndex;
      return 0;
   }

   public int scrollRowUp() {
      --this.topIndex;
      --this.bottomIndex;
      return 0;
   }
}
